/*
 * Opens the detail screen with the same extras the map sends, then checks two things. The header
 * must show the fixture place's fields, and the favourite button must add and then remove the
 * place in the favourites database. A local backend is started on port 8765 and stopped in
 * finally, so a failed assertion does not leave the port taken for later tests. The place comes
 * from EditScreenTest.place("1"), so every expected text follows that fixture. The features grid
 * is searched by stateOf, which returns a SelectableItem's state or fails with the feature's name.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.SelectableItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The app's detail screen opened as the map opens it: the place's header and the favourite button. */
@RunWith(RobolectricTestRunner.class)
public class SentoInfoActivityTest {

    @Test
    public void showsThePlaceFromTheMapsIntentAndTheFavouriteButtonWritesTheFavourites() throws Exception {
        HttpServer server = backend.Server.startWhenFree(8765);
        try {
            MapItemData.SerializableMapItemData geoInfo = EditScreenTest.place("1");
            // The cast to String is needed because putExtra has many overloads and a bare null
            // would be ambiguous. With the cast, the key is present but holds null.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SentoInfoActivity.class)
                    .putExtra("geo_info", geoInfo).putExtra("ad_name", (String) null)
                    .putExtra("interstitial_trigger", 1).putExtra("interstitial_interval", 4)
                    .putExtra("is_show_view_on_map_button", true);
            SentoInfoActivity activity = Robolectric.buildActivity(SentoInfoActivity.class, intent).setup().get();
            // Idling the main looper runs the work the screen posted during setup, before any view
            // is read.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("梅の湯", text(activity, com.lanrelia.geoobjectmap.R.id.main_text));
            assertEquals("東京都台東区浅草", text(activity, R.id.view_list_header_comment_textAddress));
            assertEquals("03-0000-0001", text(activity, R.id.view_list_header_comment_textPhoneNumer));
            // The fixture's closing time lies past midnight, so the header labels it as next day.
            assertEquals("15:00 ~ next day 01:00", text(activity, R.id.view_list_header_comment_textBusinessHour));
            assertEquals("火曜日", text(activity, R.id.view_list_header_comment_textHoliday));
            assertEquals("No cards", text(activity, R.id.view_list_header_comment_textCreditCard));
            assertEquals("Old wooden sento with a Mt. Fuji mural.", text(activity, R.id.view_list_header_comment_textOtherMemo));
            assertTrue(text(activity, R.id.view_list_header_comment_textPrice).startsWith("Adults: "));
            GridView features = activity.findViewById(R.id.view_list_header_comment_gridView_placeThreeState);
            // In the three-state grid, the fixture's sauna entry must have state 1 and its
            // accommodations entry state -1.
            assertEquals(1, stateOf(features, activity.getString(R.string.sauna)));
            assertEquals(-1, stateOf(features, activity.getString(R.string.accommodations)));

            // The place is checked by coordinate id "1", the same id that was given to
            // EditScreenTest.place.
            FavoriteDatabaseHelper favorites = FavoriteDatabaseHelper.getInstance(activity);
            TextView favourite = activity.findViewById(R.id.view_listHeader_comment_Button_SentoFavorite);
            assertEquals("Add to favourites", favourite.getText().toString());
            // Each click toggles the favourite. The first click stores the place and relabels the
            // button, and the second removes the place and restores the label. Idling after each
            // click lets the write and the relabel finish before the checks run.
            favourite.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(favorites.existsByCoordinateId("1"));
            assertEquals("Remove from favourites", favourite.getText().toString());
            favourite.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(favorites.existsByCoordinateId("1"));
        } finally {
            // stop(0) closes the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    private static int stateOf(GridView grid, String name) {
        // This is a linear search over the grid's adapter, comparing each SelectableItem's name
        // with the localised string.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SelectableItem item = (SelectableItem) grid.getAdapter().getItem(i);
            if (name.equals(item.name)) return item.state;
        }
        // Throwing with the feature's name makes a missing entry fail the test with a clear
        // message instead of returning some default state.
        throw new AssertionError(name);
    }


    private static String text(SentoInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
