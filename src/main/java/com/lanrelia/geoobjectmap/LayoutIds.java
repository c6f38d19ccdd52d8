package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for layout resource IDs.
 */
public abstract class LayoutIds {

    public static final int simpleWebViewLayout = R.layout.simple_web_view;
    public static final int PICTURE_VIEW = R.layout.picture_view;
    public static final int layoutTipForGeoObject = R.layout.activity_tip_for_geo_object;
    public static final int item = R.layout.selectable_item;

}
