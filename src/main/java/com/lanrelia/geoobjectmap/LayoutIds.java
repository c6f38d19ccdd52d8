/*
 * Gives other names to layout resource ids, so code can reach the layouts through this class.
 */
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
    public static final int activityTimeline = R.layout.activity_timeline;
    /**
     * Points to the same layout as listFooterForCommentId, so the timeline and the comment list
     * share one footer.
     */
    public static final int timelineFooter = R.layout.list_footer_for_comment;
    public static final int STAMP_LIST = R.layout.my_stamp_list;
    public static final int STAMP_LIST_FOOTER = R.layout.view_list_footer_for_rectangle_ad;
    public static final int STAMP_LIST_ITEM = R.layout.my_stamp_list_item;

    public static final int textInput = R.layout.text_input;
    public static final int fragmentPicturePost = R.layout.fragment_picture_post;
}
