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
    public static final int locationListTitle = R.string.location_list_title;
    public static final int emptyLocationListMessage = R.string.empty_location_list_message;
    public static final int positiveButtonLabel = R.string.ok;
    public static final int launchDialogClose = R.string.launch_dialog_close;
    public static final int launchDialogJump = R.string.launch_dialog_jump;

}
