package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for layout resource IDs.
 */
public abstract class LayoutIds {

    public static final int layoutTipForGeoObject = R.layout.activity_tip_for_geo_object;

}
