/*
 * Fills a card-style detail panel for one bath facility from a SentoInfo record. onCreate loads
 * the localized texts and the price formatter once. onCreateView inflates the card and keeps the
 * image and five text views in fields. setGeoObject then writes the title, opening hours, adult
 * and child prices, the rating line and a count into those views, so it depends on both earlier
 * steps having run. A null record puts dashes in every text view.
 */
package com.lannotro.sento_onsen_map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrelia.geoobjectmap.CardLikeDetailFragment;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.PriceFormatter2;
import com.lanrelia.geoobjectmap.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SentoDetailFragment extends CardLikeDetailFragment {

    //フィールド
    private ImageView topImage;
    private TextView titleView;
    private TextView businessHourView;
    private TextView priceView;
    private TextView reputationView;
    private TextView likesView;

    /**
     * Last record drawn without a NullPointerException; it is set to null after a null record or
     * after a draw that threw.
     */
    private MapItemData currentObject;

    /**
     * Read once in onCreate. The all-day label replaces both hour slots, the next-day prefix goes
     * before closing hours of 25 or more, and the suffix follows the total in the rating line.
     */
    private String text24Hours;
    private String nextDayPrefix;
    protected String reviewCountSuffix;

    private PriceFormatter2 formatter;

    public SentoDetailFragment() {
    }

    @Override
    public MapItemData getGeoObject() {
        return currentObject;
    }

    @Override
    public void setGeoObject(MapItemData obj) {
        // A NullPointerException anywhere in the draw, such as one from calling this before
        // onCreateView has bound the views, leaves currentObject null instead of escaping. Views
        // written before the throw keep their new text.
        try {
            if (obj == null) {
                loadThumbnail(null, topImage);
                titleView.setText("---");
                businessHourView.setText("---");
                priceView.setText("---");
                reputationView.setText("---");
                likesView.setText("---");
            } else {
                // A non-null record must be a SentoInfo; any other MapItemData subclass throws
                // ClassCastException, which the catch below does not handle.
                SentoInfo target = (SentoInfo) obj;
                loadThumbnail(target.photos, topImage);

                if (TextUtils.isEmpty(target.description)) {
                    titleView.setText("---");
                } else {
                    titleView.setText(target.description);
                }

                StringBuilder businessHours = new StringBuilder();
                // The all-day flag wins, so both slots are ignored whenever it is set, even if
                // they hold times.
                if (target.open24Hours) {
                    businessHours.append(text24Hours);
                } else {
                    // A slot is shown only when both its start and its end are non-empty; a slot
                    // with only one of them is dropped.
                    if (!TextUtils.isEmpty(target.openFrom1) && !TextUtils.isEmpty(target.openTo1)) {
                        //ここに２４時以上の時間表示に対応

                        String strOpenTo = target.openTo1;

                        // Closing times from 25:00 on are shown as next-day times. For example,
                        // "26:30" parses to [26, 30] and is shown as nextDayPrefix followed by
                        // formatTime(2, 30). A 24:xx value stays as written.
                        int[] hourMinute = TimeUtils.parseTime(strOpenTo);
                        if (hourMinute[0] >= 25) {
                            strOpenTo = nextDayPrefix + TimeUtils.formatTime(hourMinute[0] - 24, hourMinute[1]);
                        }

                        businessHours.append(target.openFrom1 + " ~ " + strOpenTo);
                    }

                    // The newline goes in only when the first slot already wrote something, so a
                    // lone second slot starts without a blank line.
                    if (!TextUtils.isEmpty(target.openFrom2) && !TextUtils.isEmpty(target.openTo2)) {
                        if (businessHours.length() > 0) {
                            businessHours.append("\n");
                        }

                        //ここに２４時以上の時間表示に対応

                        String strOpenTo = target.openTo2;

                        // Same next-day rewrite as the first slot: "25:00" becomes the prefix
                        // followed by formatTime(1, 0).
                        int[] hourMinute = TimeUtils.parseTime(strOpenTo);
                        if (hourMinute[0] >= 25) {
                            strOpenTo = nextDayPrefix + TimeUtils.formatTime(hourMinute[0] - 24, hourMinute[1]);
                        }

                        businessHours.append(target.openFrom2 + " ~ " + strOpenTo);
                    }
                }

                if (businessHours.length() == 0) {
                    businessHours.append("---");
                }
                businessHourView.setText(businessHours.toString());

                StringBuilder priceText = new StringBuilder();

                // Each price line is the localized label followed by the raw text run through
                // formatYenFromString. The child line gets a newline only after an adult line, and
                // dashes appear when both prices are empty.
                if (!TextUtils.isEmpty(target.priceAdult)) {
                    priceText.append(getString(R.string.price_adult_colon) + formatter.formatYenFromString(target.priceAdult));
                }

                if (!TextUtils.isEmpty(target.priceChild)) {
                    if (priceText.length() > 0) {
                        priceText.append("\n");
                    }
                    priceText.append(getString(R.string.price_child_colon) + formatter.formatYenFromString(target.priceChild));
                }

                if (priceText.length() == 0) {
                    priceText.append("---");
                }

                priceView.setText(priceText.toString());

                // Rounded half up to two places, so 3.456 shows as 3.46. With a getTotalCount() of
                // 12, the line reads "3.46   / 12" followed by the suffix.
                BigDecimal score = new BigDecimal(target.altitude);
                reputationView.setText(score.setScale(2, RoundingMode.HALF_UP).toString() +
                        "   / " + target.getTotalCount() + reviewCountSuffix);

                likesView.setText(String.valueOf(target.sortOrder));
            }

            currentObject = obj;
        } catch (NullPointerException exc) {
            currentObject = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved once here rather than on each draw, so setGeoObject must not run before
        // onCreate.
        text24Hours = getString(R.string.businesss_hour_24);
        nextDayPrefix = getString(R.string.yoku);

        reviewCountSuffix = getString(R.string.ken);

        formatter = new PriceFormatter2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sento_card_like_detail, container, false);

        topImage = (ImageView) rootView.findViewById(R.id.fragment_cardLikeDetail_imageView_top);
        titleView = (TextView) rootView.findViewById(R.id.fragment_cardLikeDetail_textView_title);
        businessHourView = (TextView) rootView.findViewById(R.id.fragment_cardLikeDetail_textView_businessHour);
        priceView = (TextView) rootView.findViewById(R.id.fragment_cardLikeDetail_textView_price);
        reputationView = (TextView) rootView.findViewById(R.id.fragment_cardLikeDetail_textView_reputationAvg);
        likesView = (TextView) rootView.findViewById(R.id.fragment_cardLikeDetail_textView_numOfLikes);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
