/*
 * Gives string resource ids stable field names, so the rest of the app refers to R.string values
 * through this class. Each field is a plain alias copied from R.string. Some resources appear
 * under two names, so editing one resource's text changes the wording everywhere either name is
 * used. Some fields share a resource but have a different field name; changing a resource here
 * does not rename any layout or resource entry.
 */
package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for string resource IDs.
 */
public abstract class StringIds {

    /**
     * ok and positiveButtonLabel both point at R.string.ok, so changing the OK text changes every
     * positive button that uses either name.
     */
    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int copyToClipboard = R.string.copyToClipboard;
    public static final int webPageLoadErrorMessage = R.string.webPageLoadErrorMessage;
    /**
     * These four aliases resolve to ad unit id strings kept as resources; only the resource
     * changes when a unit id changes, not this file.
     */
    public static final int admobUnitIdMyStampListRectangle = R.string.admob_unit_id_my_stamp_list_rectangle;
    public static final int admobUnitIdCommentListRectangle = R.string.admob_unit_id_comment_list_rectangle;
    public static final int admobUnitIdRankingBanner = R.string.admob_unit_id_ranking_banner;
    public static final int admobAdUnitIdForTimeline = R.string.admob_unit_id_timeline;
    public static final int searchDurationTitle = R.string.search_duration_title;
    public static final int priceRangeError = R.string.price_range_error;
    public static final int featureStateYes = R.string.feature_state_yes;
    public static final int featureStateNo = R.string.feature_state_no;
    public static final int locationListTitle = R.string.location_list_title;
    public static final int emptyLocationListMessage = R.string.empty_location_list_message;
    /**
     * Same resource as ok.
     */
    public static final int positiveButtonLabel = R.string.ok;
    public static final int launchDialogClose = R.string.launch_dialog_close;
    public static final int launchDialogJump = R.string.launch_dialog_jump;

    public static final int activityStartFailedMessage = R.string.activity_start_failed_message;
    public static final int cameraOption = R.string.camera_option;
    public static final int commentOperationTitle = R.string.comment_operation_title;
    public static final int blockComment = R.string.block_comment;
    public static final int reportComment = R.string.report_comment;
    public static final int errorCommentDownloadFailed = R.string.error_comment_download_failed;
    /**
     * Same resource as connectionFailedMessage below.
     */
    public static final int errorConnection = R.string.errorConnectionFailed;
    public static final int errorMessage = R.string.text_error;
    public static final int galleryOption = R.string.gallery_option;
    public static final int operationCanceled = R.string.messageCanceled;
    public static final int pictureFolderName = R.string.picture_folder_name;
    public static final int reportCommentMessage = R.string.report_comment_message;
    /**
     * Same resource as cancel, so the report dialog's negative button reads exactly like every
     * other cancel button.
     */
    public static final int reportCommentNegativeButton = R.string.cancel;
    public static final int reportCommentPositiveButton = R.string.report_comment_positive_button;
    public static final int reportCommentTitle = R.string.report_comment_title;
    public static final int blockCommentTitle = R.string.block_comment_title;
    public static final int blockCommentMessage = R.string.block_comment_message;
    public static final int blockCommentPositive = R.string.block_comment_positive;
    public static final int blockCommentFailed = R.string.block_comment_failed;
    public static final int selectPictureSourceTitle = R.string.select_picture_source_title;
    public static final int storagePermissionRequiredMessage = R.string.storage_permission_required;
    public static final int unnamedGeoObject = R.string.unnamed_geo_object;
    public static final int errorRequestFailed = R.string.request_failed;
    public static final int clipCopyDescription = R.string.text_save_to_clipboard_for_comment;
    /**
     * This title uses progressMessage, while downloadingProgressTitle uses loading; the two
     * progress titles can differ.
     */
    public static final int progressDialogTitle = R.string.progressMessage;
    /**
     * Same resource as downloadingProgressMessage.
     */
    public static final int downloadingGeoObjectMessage = R.string.downloading_place;
    public static final int systemMaintenanceMessage = R.string.text_system_maintenance;
    /**
     * Same resource as geoObjectNotFoundMessage.
     */
    public static final int errorGeoObjectNotFound = R.string.that_geo_object_already_removed_from_map;
    /**
     * Same resource as downloadFailedMessage.
     */
    public static final int errorGeoObjectDownloadFailed = R.string.text_failed_to_download_plz_retry;
    public static final int reportCommentSucceeded = R.string.text_successful_message;
    public static final int errorReportCommentFailed = R.string.report_comment_failed;
    public static final int rankingScreenTitle = R.string.ranking_title;
    public static final int rankingPositionFormat = R.string.ranking_position_format;
    public static final int downloadingProgressTitle = R.string.loading;
    public static final int downloadingProgressMessage = R.string.downloading_place;
    public static final int geoObjectNotFoundMessage = R.string.that_geo_object_already_removed_from_map;
    public static final int downloadFailedMessage = R.string.text_failed_to_download_plz_retry;
    public static final int connectionFailedMessage = R.string.errorConnectionFailed;

    /**
     * Separate from errorConnection: this names its own resource, network_unavailable, rather than
     * errorConnectionFailed.
     */
    public static final int networkUnavailable = R.string.network_unavailable;
}
