/*
 * Both tests run the map screen host from MapScreenTest and reach the filter fragments through the
 * container ids they sit in. The first test compares the price panel's height after layout, after
 * the host window gains focus and after its checkbox is clicked. The second picks a time in the
 * business-hour dialog and then reads the request fields the map activity builds for a bounding
 * box.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.lannotro.sento_onsen_map.MapScreenTest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The filters in the map's drawer: a change marks the map for reload, the panel folds and unfolds,
 * a picked visit time goes into the map's request.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSearchFiltersTest {

    @Test
    public void aFilterChangeMarksTheMapForReloadAndItsPanelFoldsAndUnfolds() {
        MapScreenTest.Host host = Robolectric.buildActivity(MapScreenTest.Host.class).setup().get();
        ShadowLooper.idleMainLooper();
        PriceRangeFragment price = (PriceRangeFragment) host.getSupportFragmentManager()
            .findFragmentById(R.id.view_mapSubMenu_fragment_priceRangeSearch);
        View content = price.getView().findViewById(ViewIds.priceOptionContent);
        // Height of the open panel after the first layout, kept to compare once it unfolds again.
        int open = content.getHeight();
        assertTrue(open > 0);

        // Gaining window focus is when the panel folds while its option is off.
        price.onHostWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, content.getHeight());

        // Cleared first, so a true value afterwards can only come from the click.
        host.isNeedToReDownload = false;
        price.getView().findViewById(ViewIds.priceOptionCheckBox).performClick();
        // Advances 400 ms of main-looper time so the unfolding finishes before the height is
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(open, content.getHeight());
        assertTrue(host.isNeedToReDownload);
    }

    @Test
    public void theVisitTimePickedInTheDialogGoesIntoTheMapsRequest() throws Exception {
        MapScreenTest.Host host = Robolectric.buildActivity(MapScreenTest.Host.class).setup().get();
        ShadowLooper.idleMainLooper();
        View filter = host.getSupportFragmentManager()
            .findFragmentById(R.id.view_mapSubMenu_fragment_businessHourSearch).getView();
        // The option must be on, or the filter adds no fields to the request.
        filter.findViewById(ViewIds.timeOptionCheckBox).performClick();
        // The start-time button shows the time dialog under the tag "BusinessHourSearchViewParts",
        // which is used to find it below.
        filter.findViewById(ViewIds.startTimeButton).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) host.getSupportFragmentManager()
            .findFragmentByTag("BusinessHourSearchViewParts")).getDialog();
        // 23:30 makes the default stay run past midnight.
        dialog.updateTime(23, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Any bounds will do: only the filter fields and the command are checked.
        MapBounds bounds = new MapBounds();
        bounds.south = 35.5;
        bounds.north = 35.8;
        bounds.west = 139.5;
        bounds.east = 139.9;
        Map<String, String> sent = new HashMap<String, String>();
        for (BasicNameValuePair pair : ((GeoMapActivity) host).getPostListOfGetGeoObjects(bounds)) {
            sent.put(pair.getName(), pair.getValue());
        }
        // The stay first offered is three hours; the end hour does not wrap at midnight.
        assertEquals("23:30", sent.get("bh_start"));
        // Worked example: start hour 23 plus 3 is hour 26, so the end is "26:30" and not "02:30".
        assertEquals("26:30", sent.get("bh_end"));
        assertEquals("get_objects", sent.get("cmd"));
    }
}
