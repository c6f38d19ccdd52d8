package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for string resource IDs.
 */
public abstract class StringIds {

    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int copyToClipboard = R.string.copyToClipboard;
    public static final int webPageLoadErrorMessage = R.string.webPageLoadErrorMessage;
    public static final int resLowerY2 = R.string.admob_unit_id_my_stamp_list_rectangle;
    public static final int resUpperJ2 = R.string.admob_unit_id_comment_list_rectangle;
    public static final int resLowerG2 = R.string.admob_unit_id_ranking_banner;
    public static final int admobAdUnitIdForTimeline = R.string.admob_unit_id_timeline;
    public static final int searchDurationTitle = R.string.search_duration_title;
    public static final int priceRangeError = R.string.price_range_error;
    public static final int resLowerV1 = R.string.feature_state_yes;
    public static final int resUpperA = R.string.feature_state_no;

}
