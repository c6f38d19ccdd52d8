package com.lanrelia.geoobjectmap;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The screen that moves a place on the map (started by GeoInfoActivity with the extras geo_info,
 * ad_name, interstitial_trigger and interstitial_interval). Only the part its callers use is here:
 * the marker of the place's old position, which EditSentoLatLngActivity restyles. The screen itself
 * belongs to the edit area.
 */
public class EditLatLngActivity extends FragmentActivity {
    protected MarkerOptions createMarkerOptionsForOldMarker(MapItemData.SerializableMapItemData geoInfo) {
        return new MarkerOptions().position(new LatLng(geoInfo.latitude, geoInfo.longitude)).title(geoInfo.description);
    }
}
