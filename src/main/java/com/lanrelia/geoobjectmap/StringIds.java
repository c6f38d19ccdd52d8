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

    public static final int activityStartFailedMessage = R.string.activity_start_failed_message;
    public static final int cameraOption = R.string.camera_option;
    public static final int commentOperationTitle = R.string.comment_operation_title;
    public static final int deleteComment = R.string.block_comment;
    public static final int syncCommentToGroup = R.string.report_comment;
    public static final int errorCommentDownloadFailed = R.string.error_comment_download_failed;
    public static final int errorConnection = R.string.errorConnectionFailed;
    public static final int errorMessage = R.string.text_error;
    public static final int galleryOption = R.string.gallery_option;
    public static final int operationCanceled = R.string.messageCanceled;
    public static final int pictureFolderName = R.string.picture_folder_name;
    public static final int reportCommentMessage = R.string.report_comment_message;
    public static final int reportCommentNegativeButton = R.string.cancel;
    public static final int reportCommentPositiveButton = R.string.report_comment_positive_button;
    public static final int reportCommentTitle = R.string.report_comment_title;
    public static final int resLowerK0 = R.string.block_comment_title;
    public static final int resUpperU = R.string.block_comment_message;
    public static final int resUpperY2 = R.string.block_comment_positive;
    public static final int resLowerY1 = R.string.cancel;
    public static final int resUpperR2 = R.string.block_comment_failed;
    public static final int selectPictureSourceTitle = R.string.select_picture_source_title;
    public static final int storagePermissionRequiredMessage = R.string.storage_permission_required;
    public static final int unnamedGeoObject = R.string.unnamed_geo_object;
}
