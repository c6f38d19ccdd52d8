package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lannotro.sento_onsen_map.MapScreenTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The filters in the map's drawer: a change marks the map for reload, the panel folds and unfolds. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchFiltersTest {

    @Test
    public void aFilterChangeMarksTheMapForReloadAndItsPanelFoldsAndUnfolds() {
        MapScreenTest.Host host = Robolectric.buildActivity(MapScreenTest.Host.class).setup().get();
        ShadowLooper.idleMainLooper();
        PriceRangeFragment price = (PriceRangeFragment) host.getSupportFragmentManager()
            .findFragmentById(R.id.view_mapSubMenu_fragment_priceRangeSearch);
        View content = price.getView().findViewById(ViewIds.priceOptionContent);
        int open = content.getHeight();
        assertTrue(open > 0);

        price.onHostWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, content.getHeight());

        host.isNeedToReDownload = false;
        price.getView().findViewById(ViewIds.priceOptionCheckBox).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(open, content.getHeight());
        assertTrue(host.isNeedToReDownload);
    }
}
