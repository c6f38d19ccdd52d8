/*
 * Shows one bath's details in a scrolling header, builds the share text, keeps a favorite flag and
 * drives an embedded WebView whose container is resized to fit its page. geoInfo is cast to
 * SentoInfo.Builder, and its fields fill the labels, the feature and spring-type grids and the
 * share text. onCreateHeaderView creates the views and a WebViewClient. Each page start or finish
 * in that client flips isRectangleLikeWebViewLoadingPage and calls
 * updateSizeAndStateOfRectangleLikeWebViewGroup, which runs a resize at once and may schedule one
 * more a second later. The favorite button's click listener is replaced on every
 * refreshFavoriteButtonState call, so each click toggles between addToFavorites and
 * removeFromFavorites. Header fields stay null until onCreateHeaderView runs, and the methods that
 * use them return early until then.
 */
package com.lannotro.sento_onsen_map;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrelia.geoobjectmap.ExpandbleHeightGridView;
import com.lanrelia.geoobjectmap.GeoInfoActivity;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.PostFailures;
import com.lanrelia.geoobjectmap.ItemArrayAdapter;
import com.lanrelia.geoobjectmap.PriceFormatter2;
import com.lanrelia.geoobjectmap.SelectableItem;
import com.lanrelia.geoobjectmap.TimeUtils;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class SentoInfoActivity extends GeoInfoActivity {

    /**
     * Outer container of the embedded page; it is hidden (GONE) whenever there is no page to show.
     */
    protected ViewGroup rectangleLikeWebViewRootView;
    /**
     * Frame that directly holds the WebView; its layout height is set in pixels by the resize
     * runnable and includes its own padding.
     */
    protected ViewGroup rectangleLikeWebViewParent;
    protected WebView rectangleLikeWebView;
    protected ImageView rectangleLikeWebViewProgressSpinnerImageView;
    protected Button headerBtnFavorite;
    protected FavoriteDatabaseHelper favoriteDatabaseHelper;
    /**
     * Sentinel URL loaded to clear the WebView; the resize logic treats it as having no page,
     * which hides the container.
     */
    public static final String BLANK_PAGE_URL = "about:blank";
    protected ValueAnimator favoriteButtonAnimator;
    /**
     * The one delayed resize runnable still pending on handler, kept so the next resize call can
     * cancel it before posting another.
     */
    protected Runnable lastUpdatingSizeAndStateOfRectangleLikeWebViewGroupRunnable = null;
    /**
     * Set by onPageStarted and cleared by onPageFinished; while it is true the container shows the
     * spinner at a fixed height and no delayed resize is posted.
     */
    protected boolean isRectangleLikeWebViewLoadingPage = false;

    /**
     * 加入收藏
     */
    protected void addToFavorites() {
        // Both fields are copied to locals, so a concurrent onDestroy that nulls the helper cannot
        // cause a null dereference partway through.
        final FavoriteDatabaseHelper localFavoriteDatabaseHelper = favoriteDatabaseHelper;
        final MapItemData.SerializableMapItemData localGeoInfo = geoInfo;
        if (localFavoriteDatabaseHelper == null || localGeoInfo == null)
            return;

        // Inserts only when this bath is not already stored, so calling it twice adds no duplicate
        // row; the button is refreshed with animation either way.
        if (!isFavoriteGeoObject()) {
            try {
                // 儲存至收藏資料庫
                localFavoriteDatabaseHelper.insert(localGeoInfo.name, localGeoInfo.description, localGeoInfo.getLastPhotoUrl());
                // 設定Activity返回結果，需要更新收藏狀態
                setGeoInfoEditedActivityResult(localGeoInfo, true);
            }
            catch (Exception ex) {
                // On a failed insert the activity result is not set; the refresh below still runs
                // and re-reads the real state from the database.
                showSimpleDialogFragment(null, getString(R.string.unknown_error_occurred_please_check_update), null);
            }
        }
        // 更新收藏鈕狀態
        refreshFavoriteButtonState(true);
    }

    @Override
    protected String getWebDetailPageURL() {
        // The cast assumes geoInfo is a SentoInfo.Builder; any other subtype throws
        // ClassCastException here.
        final SentoInfo.Builder geoInfo = (SentoInfo.Builder)this.geoInfo;
        // The returned value is the builder's phone field, which createShareText also tests for
        // null to choose its form.
        return geoInfo.phone;
    }

    @Override
    protected Intent getGeoMapActivityIntent() {
        return new Intent(this, SentoMapActivity.class);
    }

    @Override
    protected Intent getEditActivityIntent() {
        return new Intent(this, EditSentoActivity.class);
    }

    @Override
    protected Intent getEditLatLngActivityIntent() {
        return new Intent(this, EditSentoLatLngActivity.class);
    }

    @Override
    protected MapItemData analyzeGeoObjectXML(InputStream inputStream)
            throws XmlPullParserException, InterruptedException, PostFailures.GeoObjectException {

        MapItemData geoObject;
        try {
            // Zero or several parsed objects both give null, as does a parse exception; other
            // declared exceptions propagate to the caller.
            final List geoObjects = GeoObjectXmlParser.parseGeoObjects(inputStream);
            if (geoObjects.size() == 1) {
                // 只處理一間溫泉
                geoObject = (MapItemData)geoObjects.get(0);
            }
            else {
                geoObject = null;
            }
        }
        catch (PostFailures.GeoObjectParseException ex) {
            geoObject = null;
        }

        return geoObject;
    }

    /**
     * 檢查此溫泉是否已存於收藏資料庫
     */
    protected boolean isFavoriteGeoObject() {
        // Answers false while the helper or geoInfo is null, for example after onDestroy, so the
        // button then shows the add state.
        final FavoriteDatabaseHelper localFavoriteDatabaseHelper = favoriteDatabaseHelper;
        final MapItemData.SerializableMapItemData localGeoInfo = geoInfo;
        if (localFavoriteDatabaseHelper == null || localGeoInfo == null)
            return false;

        boolean result = false;

        // Favorites are keyed by the name field, and a null name always counts as not a favorite.
        if (localGeoInfo.name != null) {
            // 檢查是否已在收藏庫中
            result = localFavoriteDatabaseHelper.existsByCoordinateId(localGeoInfo.name);
        }

        return result;
    }

    @Override
    protected String createShareText() {
        final StringBuilder buffer;
        final SentoInfo.Builder localGeoInfo;

        localGeoInfo = (SentoInfo.Builder)geoInfo;
        // Only a null phone (the web detail page URL) selects the long form. An empty one still takes this
        // branch and yields an empty URL line.
        if (localGeoInfo.phone != null) {
            return getGeoNameWithSquareBrackets() + "\n" + getWebDetailPageURL() + "\n\n" + getAppInfoText();
        }

        buffer = new StringBuilder();
        // The 24-hour flag overrides both time ranges, and neither range is read when it is set.
        if (localGeoInfo.open24Hours) {
            buffer.append(getString(R.string.businesss_hour_24));
        }
        else {
            // A range is shown only when both its start and end are non-empty; a lone start or end
            // is dropped.
            if (!TextUtils.isEmpty(localGeoInfo.openFrom1) && !TextUtils.isEmpty(localGeoInfo.openTo1)) {
                String open1 = localGeoInfo.openTo1;
                final int[] open1Int = TimeUtils.parseTime(open1);
                // End values whose first parsed field is 25 or more are rewritten to the next-day
                // form. For example {26, 0} becomes the yoku string plus formatTime(2, 0), while
                // 24 itself is left as written.
                if (open1Int[0] >= 25) {
                    open1 = getString(R.string.yoku) + TimeUtils.formatTime(open1Int[0] - 24, open1Int[1]);
                }
                buffer.append(localGeoInfo.openFrom1 + "~" + open1);
            }
            // The second range is joined with ", " here, whereas the header joins ranges with a
            // line break and uses " ~ " instead of "~".
            if (!TextUtils.isEmpty(localGeoInfo.openFrom2) && !TextUtils.isEmpty(localGeoInfo.openTo2)) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                String open2 = localGeoInfo.openTo2;
                final int[] open2Int = TimeUtils.parseTime(open2);
                if (open2Int[0] >= 25) {
                    open2 = getString(R.string.yoku) + TimeUtils.formatTime(open2Int[0] - 24, open2Int[1]);
                }
                buffer.append(localGeoInfo.openFrom2 + "~" + open2);
            }
        }
        // Each section falls back to "---" when empty, so its label is never followed by nothing.
        if (buffer.length() == 0) {
            buffer.append("---");
        }
        buffer.insert(0, getString(R.string.business_hour_colon));
        final String businessHour = buffer.toString();

        final PriceFormatter2 priceFormatter = new PriceFormatter2();

        // The same builder is reused for the price section, and businessHour was already copied
        // out by toString.
        buffer.setLength(0);
        if (!TextUtils.isEmpty(localGeoInfo.priceAdult)) {
            // Each price string is passed through PriceFormatter2.formatYenFromString; adult comes
            // first, and a ", " separator is added only when both prices are present.
            buffer.append(getString(R.string.price_adult_colon) + priceFormatter.formatYenFromString(localGeoInfo.priceAdult));
        }
        if (!TextUtils.isEmpty(localGeoInfo.priceChild)) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(getString(R.string.price_child_colon) + priceFormatter.formatYenFromString(localGeoInfo.priceChild));
        }
        if (buffer.length() == 0) {
            buffer.append("---");
        }
        buffer.insert(0, getString(R.string.price_range_colon));
        final String priceRange = buffer.toString();

        final String address;
        if (!TextUtils.isEmpty(localGeoInfo.name3)) {
            address = getString(R.string.address_colon) + localGeoInfo.name3;
        }
        else {
            address = getString(R.string.address_colon) + "---";
        }

        final String phone;
        if (!TextUtils.isEmpty(localGeoInfo.name2)) {
            phone = getString(R.string.phone_number_colon) + localGeoInfo.name2;
        }
        else {
            phone = getString(R.string.phone_number_colon) + "---";
        }

        final String url;
        // Unlike the other fields, an empty accessInfo drops the whole URL line rather than
        // printing "---". That is why the newline is carried inside url.
        if (!TextUtils.isEmpty(localGeoInfo.accessInfo)) {
            url = getString(R.string.url_colon) + localGeoInfo.accessInfo + "\n";
        }
        else {
            url = "";
        }

        final String springType;
        // The joined names of the selected spring types; an empty join is shown as "---".
        String springTypeNames = SelectableItem.joinSelectedNames(localGeoInfo.getTypeSelections(this));
        if (!TextUtils.isEmpty(springTypeNames)) {
            springType = springTypeNames;
        }
        else {
            springType = "---";
        }
        String springTypeText = getString(R.string.spring_type_colon) + springType;


        // Layout: bracketed name, blank line, address, phone, optional URL, hours, prices, spring
        // types and map URL, then two blank lines and the app info text.
        return getGeoNameWithSquareBrackets() + "\n\n"
                + address + "\n"
                + phone + "\n"
                + url
                + businessHour + "\n"
                + priceRange + "\n"
                + springTypeText + "\n"
                + getMapURL() + "\n\n\n"
                + getAppInfoText();
    }

    @Override
    protected View onCreateHeaderView(LayoutInflater inflater) {
        final View headerView;

        // Create view
        headerView = super.onCreateHeaderView(inflater);

        // Find header views
        headerBtnFavorite = (Button)headerView.findViewById(R.id.view_listHeader_comment_Button_SentoFavorite);
        // The favorite button is made visible here, and refreshFavoriteButtonState later sets its
        // text, style and click action.
        headerBtnFavorite.setVisibility(View.VISIBLE);

        // 將收藏按鈕移至貼戳章按鈕前方
        ViewGroup btnFavoriteParent = (LinearLayout)headerBtnFavorite.getParent();
        LinearLayout.LayoutParams btnFavoriteLayoutParams = (LinearLayout.LayoutParams)headerBtnFavorite.getLayoutParams();
        // The button must leave its current parent before addView, because a view with a parent
        // cannot be added to another. Its original layout params are reused so its size stays the
        // same.
        btnFavoriteParent.removeView(headerBtnFavorite);
        ViewGroup btnParent = (LinearLayout)headerBtnStamp.getParent();
        // Inserting at the stamp button's current index shifts the stamp button right, so the
        // favorite button sits just before it.
        btnParent.addView(headerBtnFavorite, btnParent.indexOfChild(headerBtnStamp), btnFavoriteLayoutParams);

        // 裝溫泉長方型網頁(Rectangle like web view)的框框
        rectangleLikeWebViewRootView = (ViewGroup)headerView.findViewById(R.id.view_list_header_comment_linearLayout_rectangleLikeWebViewRoot);
        rectangleLikeWebViewParent = (ViewGroup)headerView.findViewById(R.id.view_list_header_comment_frameLayout_rectangleLikeWebViewParent);
        rectangleLikeWebView = (WebView)headerView.findViewById(R.id.view_list_header_comment_webView_rectangleLikeWebView);
        rectangleLikeWebViewProgressSpinnerImageView = (ImageView)headerView.findViewById(R.id.view_list_header_comment_imageView_progress);
        // The spinner's frame animation runs from here on, but the spinner is shown only while a
        // page loads.
        rectangleLikeWebViewProgressSpinnerImageView.setVisibility(View.GONE);

        // 執行ImageView的Frame animation
        AnimationDrawable frameAnimationOfRectangleWebView = (AnimationDrawable)rectangleLikeWebViewProgressSpinnerImageView.getDrawable();
        frameAnimationOfRectangleWebView.start();

        // 設定長方框WebView
        WebSettings webSettings = rectangleLikeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Set web view assistant
        rectangleLikeWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isRectangleLikeWebViewLoadingPage = true;
                updateSizeAndStateOfRectangleLikeWebViewGroup();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                isRectangleLikeWebViewLoadingPage = false;
                updateSizeAndStateOfRectangleLikeWebViewGroup();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 使用者點擊的連結以外部瀏覽器開啟
                if (view.getHitTestResult().getType() > 0 && url != null) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        // Returning true stops the WebView from loading the URL itself.
                        return true;
                    }
                    catch (Exception ex) {
                    }
                }

                // Also reached when no activity can handle the intent, since that exception is
                // swallowed above; the WebView then loads the URL itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = null;
                if (request != null) {
                    uri = request.getUrl();
                }
                // The request-based overload only converts the request to a URL string and reuses
                // the string-based rule above, so both paths behave the same.
                return shouldOverrideUrlLoading(view, uri != null ? uri.toString() : null);
            }
        });

        // +++++ Update rectangle like web view group's size and state +++++
        updateSizeAndStateOfRectangleLikeWebViewGroup();

        return headerView;
    }

    @Override
    protected void onSetHeaderValues(MapItemData.SerializableMapItemData geoInfo, View headerView) {
        // Super fills the shared header fields first; everything below is specific to this
        // activity and reads the builder's fields.
        super.onSetHeaderValues(geoInfo, headerView);

        final SentoInfo.Builder localGeoInfo = (SentoInfo.Builder)geoInfo;

        // 位置
        TextView textViewAddress = (TextView)headerView.findViewById(R.id.view_list_header_comment_textAddress);
        if (!TextUtils.isEmpty(localGeoInfo.name3)) {
            textViewAddress.setText(localGeoInfo.name3);
        }
        else {
            textViewAddress.setText("---");
        }

        // 電話號碼
        TextView textViewPhoneNumber = (TextView)headerView.findViewById(R.id.view_list_header_comment_textPhoneNumer);
        if (!TextUtils.isEmpty(localGeoInfo.name2)) {
            textViewPhoneNumber.setText(localGeoInfo.name2);
        }
        else {
            textViewPhoneNumber.setText("---");
        }

        // URL/WEB Site
        TextView textViewWebSite = (TextView)headerView.findViewById(R.id.view_list_header_comment_textURL);
        if (!TextUtils.isEmpty(localGeoInfo.accessInfo)) {
            textViewWebSite.setText(localGeoInfo.accessInfo);
        }
        else {
            textViewWebSite.setText("---");
        }

        // 營業時間
        TextView textViewBusinessHour = (TextView)headerView.findViewById(R.id.view_list_header_comment_textBusinessHour);
        StringBuilder buffer = new StringBuilder();
        if (localGeoInfo.open24Hours) {
            buffer.append(getString(R.string.businesss_hour_24));
        }
        else {
            // Same range and next-day rules as createShareText, but ranges are separated by a
            // newline and use " ~ " with spaces.
            if (!TextUtils.isEmpty(localGeoInfo.openFrom1) && !TextUtils.isEmpty(localGeoInfo.openTo1)) {
                String open1 = localGeoInfo.openTo1;
                final int[] open1Int = TimeUtils.parseTime(open1);
                if (open1Int[0] >= 25) {
                    open1 = getString(R.string.yoku) + TimeUtils.formatTime(open1Int[0] - 24, open1Int[1]);
                }
                buffer.append(localGeoInfo.openFrom1 + " ~ " + open1);
            }
            if (!TextUtils.isEmpty(localGeoInfo.openFrom2) && !TextUtils.isEmpty(localGeoInfo.openTo2)) {
                if (buffer.length() > 0) {
                    buffer.append("\n");
                }
                String open2 = localGeoInfo.openTo2;
                final int[] open2Int = TimeUtils.parseTime(open2);
                if (open2Int[0] >= 25) {
                    open2 = getString(R.string.yoku) + TimeUtils.formatTime(open2Int[0] - 24, open2Int[1]);
                }
                buffer.append(localGeoInfo.openFrom2 + " ~ " + open2);
            }
        }
        if (buffer.length() == 0) {
            buffer.append("---");
        }
        textViewBusinessHour.setText(buffer.toString());

        // 入浴料金
        TextView textViewPrice = (TextView) headerView.findViewById(R.id.view_list_header_comment_textPrice);
        final PriceFormatter2 priceFormatter = new PriceFormatter2();
        buffer.setLength(0);
        if (!TextUtils.isEmpty(localGeoInfo.priceAdult)) {
            buffer.append(getString(R.string.price_adult_colon) + priceFormatter.formatYenFromString(localGeoInfo.priceAdult));
        }
        if (!TextUtils.isEmpty(localGeoInfo.priceChild)) {
            if (buffer.length() > 0) {
                buffer.append("\n");
            }
            buffer.append(getString(R.string.price_child_colon) + priceFormatter.formatYenFromString(localGeoInfo.priceChild));
        }
        if (buffer.length() == 0) {
            buffer.append("---");
        }
        textViewPrice.setText(buffer.toString());

        // 定休日
        TextView textViewHoliday = (TextView) headerView.findViewById(R.id.view_list_header_comment_textHoliday);
        // The holiday label shows the builder's address field, and the memo label below shows
        // websiteUrl.
        if (!TextUtils.isEmpty(localGeoInfo.address)) {
            textViewHoliday.setText(localGeoInfo.address);
        }
        else {
            textViewHoliday.setText("---");
        }

        // 可用信用卡
        TextView textViewCreditCard = (TextView) headerView.findViewById(R.id.view_list_header_comment_textCreditCard);
        if (!TextUtils.isEmpty(localGeoInfo.website)) {
            // "NO_CARDS" anywhere in the string replaces the whole list with a fixed message.
            // Otherwise each comma gains two spaces, so "A,B" shows as "A,  B".
            if (localGeoInfo.website.contains("NO_CARDS")) {
                textViewCreditCard.setText(R.string.credit_card_no_cards);
            }
            else {
                // 在逗號後加上空白
                textViewCreditCard.setText(localGeoInfo.website.replaceAll(",", ",  "));
            }
        }
        else {
            textViewCreditCard.setText("---");
        }

        // 其他備註
        TextView textViewOtherMemo = (TextView) headerView.findViewById(R.id.view_list_header_comment_textOtherMemo);
        if (!TextUtils.isEmpty(localGeoInfo.websiteUrl)) {
            textViewOtherMemo.setText(localGeoInfo.websiteUrl);
        }
        else {
            textViewOtherMemo.setText("---");
        }

        // 特色
        ExpandbleHeightGridView gridViewPlaceThreeState = (ExpandbleHeightGridView) headerView.findViewById(R.id.view_list_header_comment_gridView_placeThreeState);
        gridViewPlaceThreeState.setAdapter(new ItemArrayAdapter(this, localGeoInfo.getFeatureSelections(this)));
        // Expanded grids report their full height, so every item shows inside the scrolling
        // header.
        gridViewPlaceThreeState.setExpanded(true);

        // 泉質
        ExpandbleHeightGridView gridViewSpringTypeThreeState = (ExpandbleHeightGridView) headerView.findViewById(R.id.view_list_header_comment_gridView_springTypeThreeState);
        gridViewSpringTypeThreeState.setAdapter(new ItemArrayAdapter(this, localGeoInfo.getTypeSelections(this)));
        gridViewSpringTypeThreeState.setExpanded(true);

        // 溫泉長方型網頁(Rectangle like web view)
        if (rectangleLikeWebView != null) {
            // The embedded page URL comes from nearestStation, and the "http" prefix test accepts
            // both http and https.
            String urlOfRectangleWebView = localGeoInfo.nearestStation;
            if (!TextUtils.isEmpty(urlOfRectangleWebView) && urlOfRectangleWebView.startsWith("http")) {
                // Clear and Load rectangle web view
                rectangleLikeWebView.stopLoading();
                rectangleLikeWebView.loadUrl(urlOfRectangleWebView);
            }
            else {
                // Clear Rectangle like web view
                rectangleLikeWebView.stopLoading();
                // Loading the blank sentinel, rather than leaving the old page, makes the resize
                // logic hide the container.
                rectangleLikeWebView.loadUrl(BLANK_PAGE_URL);
            }
        }

        // 更新收藏按鈕狀態
        refreshFavoriteButtonState(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created here, before any favorite check can run; until then
        // isFavoriteGeoObject answers false.
        favoriteDatabaseHelper = FavoriteDatabaseHelper.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 釋放溫泉長方型網頁(Rectangle like web view)的資源
        final WebView localRectangleLikeWebView = rectangleLikeWebView;
        final ViewGroup localRectangleLikeWebViewParent = rectangleLikeWebViewParent;
        if (localRectangleLikeWebView != null) {
            // The field is nulled right after destroy, so a pending resize runnable or a later
            // onPause sees null and does nothing.
            localRectangleLikeWebView.destroy();
            rectangleLikeWebView = null;
            // 從rectangleLikeWebViewParent移除rectangleLikeWebView
            if (localRectangleLikeWebViewParent != null) {
                // Removing the destroyed WebView from its parent keeps the view tree from holding
                // onto it.
                localRectangleLikeWebViewParent.removeView(localRectangleLikeWebView);
            }
        }

        // 釋放收藏資料庫的參照
        favoriteDatabaseHelper = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The container's width may have changed, so its height is recomputed from the page's new
        // content height.
        super.onConfigurationChanged(newConfig);
        // +++++ Update rectangle like web view group's size and state +++++
        updateSizeAndStateOfRectangleLikeWebViewGroup();
    }

    /**
     * 更新溫泉長方形網頁的外觀狀態
     */
    public void updateSizeAndStateOfRectangleLikeWebViewGroup() {
        // 同步更新顯示狀態和溫度長方型網頁的高度
        final Runnable updateHeightRunnable = new Runnable() {
            @Override
            public void run() {
                final View rectangleLikeWebViewRootView = SentoInfoActivity.this.rectangleLikeWebViewRootView;
                final View rectangleLikeWebViewParent = SentoInfoActivity.this.rectangleLikeWebViewParent;
                final WebView rectangleLikeWebView = SentoInfoActivity.this.rectangleLikeWebView;
                final ImageView rectangleLikeWebViewProgressSpinnerImageView = SentoInfoActivity.this.rectangleLikeWebViewProgressSpinnerImageView;
                if (rectangleLikeWebViewRootView == null || rectangleLikeWebViewParent == null || rectangleLikeWebView == null || rectangleLikeWebViewProgressSpinnerImageView == null) {
                    return;
                }

                final int contentHeight;
                // The order of checks matters: the blank sentinel hides the container even during
                // its own load, and only then does the loading flag force the spinner.
                if (BLANK_PAGE_URL.equals(rectangleLikeWebView.getOriginalUrl())) {
                    // 沒有設定網頁連結
                    contentHeight = 0;
                    rectangleLikeWebViewRootView.setVisibility(View.GONE);
                    rectangleLikeWebViewProgressSpinnerImageView.setVisibility(View.GONE);
                }
                else if (isRectangleLikeWebViewLoadingPage) {
                    // 正在載入頁面
                    contentHeight = 250;
                    rectangleLikeWebViewRootView.setVisibility(View.VISIBLE);
                    rectangleLikeWebViewProgressSpinnerImageView.setVisibility(View.VISIBLE);
                }
                else if (rectangleLikeWebView.getOriginalUrl() == null) {
                    // 沒有設定網頁連結
                    contentHeight = 0;
                    rectangleLikeWebViewRootView.setVisibility(View.GONE);
                    rectangleLikeWebViewProgressSpinnerImageView.setVisibility(View.GONE);
                }
                else {
                    // 已成功載入網頁
                    contentHeight = rectangleLikeWebView.getContentHeight();
                    rectangleLikeWebViewRootView.setVisibility(View.VISIBLE);
                    rectangleLikeWebViewProgressSpinnerImageView.setVisibility(View.GONE);
                }

                // 更新長方型網頁高度
                final int newHeight = Math.round(contentHeight * getResources().getDisplayMetrics().density);
                // 加上上下的padding
                final int paddingTop, paddingBottom;
                paddingTop = rectangleLikeWebViewParent.getPaddingTop();
                paddingBottom = rectangleLikeWebViewParent.getPaddingBottom();
                final ViewGroup.LayoutParams layoutParams = rectangleLikeWebViewParent.getLayoutParams();
                layoutParams.height = newHeight + paddingTop + paddingBottom;
                rectangleLikeWebViewParent.setLayoutParams(layoutParams);
                rectangleLikeWebViewParent.requestLayout();
            }
        };

        // 在UI thread半即時更新外觀狀態
        runOnUiThread(updateHeightRunnable);
        final Handler localHandler = handler;
        if (localHandler != null) {
            // 將前一個排程的Runnable取消
            final Runnable lastRunnable = lastUpdatingSizeAndStateOfRectangleLikeWebViewGroupRunnable;
            if (lastRunnable != null) {
                // Cancelling the previous delayed runnable means repeated calls leave only one
                // resize pending, never a pile of them.
                localHandler.removeCallbacks(lastRunnable);
                lastUpdatingSizeAndStateOfRectangleLikeWebViewGroupRunnable = null;
            }

            final WebView rectangleLikeWebView = this.rectangleLikeWebView;

            // 當正在載入網頁中、沒有設旋網頁連結時不排程更新外觀狀態
            if (isRectangleLikeWebViewLoadingPage
                    || rectangleLikeWebView == null
                    || rectangleLikeWebView.getOriginalUrl() == null
                    || rectangleLikeWebView.getOriginalUrl().equals(BLANK_PAGE_URL)) {
                return;
            }

            // 排程過1秒後再更新一次外觀狀態
            localHandler.postDelayed(updateHeightRunnable, 1000);
            lastUpdatingSizeAndStateOfRectangleLikeWebViewGroupRunnable = updateHeightRunnable;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 暫停溫泉長方型網頁(Rectangle like web view)
        final WebView localRectangleLikeWebView = rectangleLikeWebView;
        if (localRectangleLikeWebView != null) {
            // Pauses the WebView along with the activity; a destroyed WebView has been nulled and
            // is skipped.
            localRectangleLikeWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 更新收藏按鈕狀態
        refreshFavoriteButtonState(false);
        // 繼續溫泉長方型網頁(Rectangle like web view)
        final WebView localRectangleLikeWebView = rectangleLikeWebView;
        if (localRectangleLikeWebView != null) {
            localRectangleLikeWebView.onResume();
        }
    }

    /**
     * 更新收藏按鈕狀態
     */
    protected void refreshFavoriteButtonState(boolean withAnimate) {
        final Button headerBtnFavorite = this.headerBtnFavorite;
        if (headerBtnFavorite == null) {
            return;
        }

        // Each branch swaps the button's text, background, text color and left icon, and sets the
        // click action to the opposite operation.
        if (isFavoriteGeoObject()) {
            // 目前溫泉存於收藏資料時，設定移除收藏的外觀狀態
            headerBtnFavorite.setText(R.string.remove_from_favorites);
            headerBtnFavorite.setBackgroundResource(R.drawable.btn_dark_pale_green_thin_round);
            headerBtnFavorite.setTextColor(getResources().getColor(R.color.text_btn_dark_pale_green_round));
            Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_favorite_white);
            headerBtnFavorite.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);

            // 設定btnFavorite動作，點擊後會將溫泉移除收藏
            headerBtnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromFavorites();
                }
            });
        }
        else {
            headerBtnFavorite.setText(R.string.add_to_favorites);
            headerBtnFavorite.setBackgroundResource(R.drawable.btn_lite_gray_thin_round_stroke);
            headerBtnFavorite.setTextColor(getResources().getColor(R.color.text_btn_lite_gray_round));
            Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_favorite_gray);
            headerBtnFavorite.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);

            // 設定btnFavorite動作，點擊後會將溫泉加入收藏
            headerBtnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToFavorites();
                }
            });
        }
        if (withAnimate) {
            // The listeners capture this button, which is safe because the animator is created
            // once and the button field is set only in onCreateHeaderView.
            final Button b = headerBtnFavorite;
            ValueAnimator valueAnimator = favoriteButtonAnimator;
            if (valueAnimator == null) {
                // The animator is built once and reused: it scales from 1.0 down to 0.85 and back
                // over 700 ms, after a 200 ms delay.
                valueAnimator = ValueAnimator.ofFloat(1.0F, 0.85F, 1.0F);
                valueAnimator.setStartDelay(200);
                valueAnimator.setDuration(700);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float v = ((Float)valueAnimator.getAnimatedValue()).floatValue();
                        b.setScaleX(v);
                        b.setScaleY(v);
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Scale is reset to 1.0 on end and on cancel, so an interrupted pulse
                        // never leaves the button shrunk.
                        b.setScaleX(1.0F);
                        b.setScaleY(1.0F);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        b.setScaleX(1.0F);
                        b.setScaleY(1.0F);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                favoriteButtonAnimator = valueAnimator;
            }
            // end() before start() stops any pulse still running, so a quick second click restarts
            // the animation from the beginning.
            valueAnimator.end();
            valueAnimator.start();
        }
    }

    /**
     * 從收藏資料移除
     */
    protected void removeFromFavorites() {
        final FavoriteDatabaseHelper localFavoriteDatabaseHelper = favoriteDatabaseHelper;
        final MapItemData.SerializableMapItemData localGeoInfo = geoInfo;
        // Unlike addToFavorites, the delete runs without an existence check and the activity
        // result is set afterwards; the refresh then shows the add state.
        if (localFavoriteDatabaseHelper != null && localGeoInfo != null) {
            // 從資料庫移除
            localFavoriteDatabaseHelper.deleteByCoordinateId(localGeoInfo.name);
            // 更新收藏按鈕狀態
            refreshFavoriteButtonState(true);
            // 設定Activity返回結果，需要更新收藏狀態
            setGeoInfoEditedActivityResult(localGeoInfo, true);
        }
    }

    /**
     * 顯示編輯溫泉資訊頁
     */
    @Override
    protected void showEditActivity() {
        final SentoInfo.Builder localGeoInfo = (SentoInfo.Builder)geoInfo;
        // 不可編輯的溫泉只顯示提示
        if (localGeoInfo != null && localGeoInfo.bathCount != 0) {
            // 顯示不可編輯的站點
            uiToast.showToast(R.string.uneditable_geo_object, Toast.LENGTH_SHORT);
            return;
        }
        super.showEditActivity();
    }

    /**
     * 顯示編輯經緯度頁
     */
    @Override
    protected void showEditLatLngActivity() {
        final SentoInfo.Builder localGeoInfo = (SentoInfo.Builder)geoInfo;
        // 不可編輯的溫泉只顯示提示
        if (localGeoInfo != null && localGeoInfo.bathCount != 0) {
            // 顯示不可編輯的站點
            uiToast.showToast(R.string.uneditable_geo_object, Toast.LENGTH_SHORT);
            return;
        }
        super.showEditLatLngActivity();
    }
}
