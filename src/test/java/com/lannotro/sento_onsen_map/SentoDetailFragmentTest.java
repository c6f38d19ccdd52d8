/*
 * Checks that the place card fragment, once added to a bare host activity, writes one SentoInfo's
 * fields into its text views and passes a tap on its root view to the host. The host implements
 * the card's listener interface and records the sender, so the test can compare that sender with
 * the card itself. The place is set only after commitNow has attached the fragment. The main
 * looper is then idled so that posted view updates are applied before any text is read.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanrelia.geoobjectmap.CardLikeDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map's card of one place (job 22 of the detail area), in a host standing for the map screen. */
@RunWith(RobolectricTestRunner.class)
public class SentoDetailFragmentTest {
    /**
     * Records the last card that reported a click, so the test can check that the tap reached this
     * host. The field stays null until a click arrives.
     */
    public static class CardHost extends FragmentActivity implements CardLikeDetailFragment.CardLikeDetailFragmentListener {
        CardLikeDetailFragment tapped;
        @Override public void onClickCardLikeDetailFragment(CardLikeDetailFragment sender) { tapped = sender; }
    }

    @Test
    public void theCardShowsNameHoursPricesScoreAndLikesAndATapReachesTheHost() {
        CardHost host = Robolectric.buildActivity(CardHost.class).setup().get();
        SentoDetailFragment card = new SentoDetailFragment();
        // commitNow attaches the fragment synchronously, so its views exist before setGeoObject is
        // called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        SentoInfo place = new SentoInfo();
        place.name = "1";
        place.description = "Ume-no-yu";
        place.openFrom1 = "15:00";
        // An end time of 26:30 runs past midnight, and the expected text shows it as 02:30 of the
        // next day.
        place.openTo1 = "26:30";
        place.priceAdult = "520";
        place.altitude = 4.456;
        place.primaryCount = 1;
        place.quinaryCount = 2;
        place.sortOrder = 12;
        card.setGeoObject(place);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ume-no-yu", text(host, R.id.fragment_cardLikeDetail_textView_title));
        assertEquals("15:00 ~ next day 02:30", text(host, R.id.fragment_cardLikeDetail_textView_businessHour));
        assertEquals("Adults: " + new com.lanrelia.geoobjectmap.PriceFormatter2().formatYenFromString("520"), text(host, R.id.fragment_cardLikeDetail_textView_price));
        // The expected text rounds 4.456 to two decimals, giving 4.46, and shows 3 reviews where
        // the two counts set above are 1 and 2.
        assertEquals("4.46   / 3 reviews", text(host, R.id.fragment_cardLikeDetail_textView_reputationAvg));
        // The like count shown comes from sortOrder, which is 12 here.
        assertEquals("12", text(host, R.id.fragment_cardLikeDetail_textView_numOfLikes));
        assertSame(place, card.getGeoObject());

        // Clicking the fragment's root view must hand the card itself, not a copy, to the host's
        // listener.
        card.getView().performClick();
        assertSame(card, host.tapped);
    }

    private static String text(FragmentActivity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }
}
