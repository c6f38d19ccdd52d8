package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for menu resource IDs.
 */
public abstract class MenuIds {

    public static final int geoInfoActivityMenuId = R.menu.geo_info_activity;

}
