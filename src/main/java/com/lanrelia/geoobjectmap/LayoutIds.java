package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for layout resource IDs.
 */
public abstract class LayoutIds {

    public static final int simpleWebViewLayout = R.layout.simple_web_view;
    public static final int PICTURE_VIEW = R.layout.picture_view;
    public static final int layoutTipForGeoObject = R.layout.activity_tip_for_geo_object;
    public static final int item = R.layout.selectable_item;

    public static final int fragmentGeoInfoId = R.layout.fragment_geo_info;
    public static final int geoInfoActivityId = R.layout.activity_geo_info;
    public static final int listFooterForCommentId = R.layout.list_footer_for_comment;
}
