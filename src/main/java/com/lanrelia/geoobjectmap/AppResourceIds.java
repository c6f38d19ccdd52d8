package com.lanrelia.geoobjectmap;

/**
 * Resource ids as compile-time constants. They are inlined into callers, so a changed value takes
 * effect only after those callers are recompiled. Each value must match the resource table of the
 * same build, or lookups fail or return another resource.
 */
public abstract class AppResourceIds {

    public final static int res7f110000 = 2131820544;
    public final static int res7f1100e1 = 2131820769;
    public final static int res7f110139 = 2131820857;
    public final static int res7f1101ea = 2131821034;
    public final static int res7f110317 = 2131821335;

    public final static int res7f110001 =   2131820545;
    public final static int res7f1100e2 = 2131820770;
    public final static int res7f11013a = 2131820858;
    public final static int res7f1101ec = 2131821036;

    public final static int res7f110002 = 2131820546;
    public final static int res7f1100e3 = 2131820771;
    public final static int res7f11013b = 2131820859;
    public final static int res7f1101ed = 2131821037;

    public final static int res7f11001f = 2131820575;
    public final static int res7f1100e4 = 2131820772;
    public final static int res7f11013e = 2131820862;
    public final static int res7f1101f0 = 2131821040;

    public final static int res7f110020 = 2131820576;
    public final static int res7f1100e5 = 2131820773;
    public final static int res7f11013f = 2131820863;
    public final static int res7f1101fb = 2131821051;

    public final static int res7f110023 = 2131820579;
    public final static int res7f1100e6 = 2131820774;
    public final static int res7f110143 = 2131820867;
    public final static int res7f110200 = 2131821056;

    public final static int res7f110024 = 2131820580;
    public final static int res7f1100e7 = 2131820775;
    public final static int res7f110145 = 2131820869;
    public final static int res7f110201 = 2131821057;

    public final static int res7f110026 = 2131820582;
    public final static int res7f1100e8 = 2131820776;
    public final static int res7f110146 = 2131820870;
    public final static int res7f110203 = 2131821059;

    public final static int res7f110027 = 2131820583;
    public final static int res7f1100e9 = 2131820777;
    public final static int res7f110148 = 2131820872;
    public final static int res7f11020a = 2131821066;

    public final static int res7f110028 = 2131820584;
    public final static int res7f1100ea = 2131820778;
    public final static int res7f110149 = 2131820873;
    public final static int res7f11020b = 2131821067;

    public final static int res7f110029 = 2131820585;
    public final static int res7f1100eb = 2131820779;
    public final static int res7f11014a = 2131820874;
    public final static int res7f11020c = 2131821068;

    public final static int res7f11002b = 2131820587;
    public final static int res7f1100ec = 2131820780;
    public final static int res7f11014c = 2131820876;
    public final static int res7f11020f = 2131821071;

    public final static int res7f11002c = 2131820588;
    public final static int res7f1100ed = 2131820781;
    public final static int res7f110150 = 2131820880;
    public final static int res7f110211 = 2131821073;

    public final static int res7f1100ee = 2131820782;
    public final static int res7f110152 = 2131820882;
    public final static int res7f110223 = 2131821091;

    public final static int res7f11002e = 2131820590;
    public final static int res7f1100ef = 2131820783;
    public final static int res7f110153 = 2131820883;
    public final static int res7f110224 = 2131821092;

    public final static int res7f11002f = 2131820591;
    public final static int res7f1100f0 = 2131820784;
    public final static int res7f110156 = 2131820886;
    public final static int res7f110225 = 2131821093;

    public final static int res7f110030 = 2131820592;
    public final static int res7f1100f1 = 2131820785;
    public final static int res7f110157 = 2131820887;
    public final static int res7f110229 = 2131821097;

    public final static int res7f110031 = 2131820593;
    public final static int res7f1100f2 = 2131820786;
    public final static int res7f11015b = 2131820891;
    public final static int res7f11022a = 2131821098;

    public final static int res7f110032 = 2131820594;
    public final static int res7f1100f3 = 2131820787;
    public final static int res7f11015c = 2131820892;
    public final static int res7f11022b = 2131821099;

    public final static int res7f110034 = 2131820596;
    public final static int res7f1100f5 = 2131820789;
    public final static int res7f11015d = 2131820893;
    public final static int res7f11022c = 2131821100;

    public final static int res7f110035 = 2131820597;
    public final static int res7f1100f6 = 2131820790;
    public final static int res7f11015e = 2131820894;
    public final static int res7f11022d = 2131821101;

    public final static int res7f110036 = 2131820598;
    public final static int res7f1100f7 = 2131820791;
    public final static int res7f11015f = 2131820895;
    public final static int res7f11022e = 2131821102;

    public final static int res7f11006d = 2131820653;
    public final static int res7f1100f8 = 2131820792;
    public final static int res7f1101a2 = 2131820962;
    public final static int res7f110230 = 2131821104;

    public final static int res7f11006e = 2131820654;
    public final static int res7f1100f9 = 2131820793;
    public final static int res7f1101a4 = 2131820964;
    public final static int res7f110232 = 2131821106;

    public final static int res7f11006f = 2131820655;
    public final static int res7f1100fa = 2131820794;
    public final static int res7f1101ad = 2131820973;
    public final static int res7f11023f = 2131821119;
    public final static int res7f110072 = 2131820658;

    public final static int res7f1100fb = 2131820795;
    public final static int res7f1101ae = 2131820974;
    public final static int res7f110246 = 2131821126;

    public final static int res7f110084 = 2131820676;
    public final static int res7f1100fc = 2131820796;
    public final static int res7f1101b0 = 2131820976;
    public final static int res7f110248 = 2131821128;

    public final static int res7f110096 =   2131820694;
    public final static int res7f1100fd = 2131820797;
    public final static int res7f1101b1 = 2131820977;
    public final static int res7f110249 = 2131821129;

    public final static int res7f110097 =   2131820695;
    public final static int res7f1100fe = 2131820798;
    public final static int res7f1101b3 = 2131820979;
    public final static int res7f11024a = 2131821130;

    public final static int res7f1100a3 =   2131820707;
    public final static int res7f110100 = 2131820800;
    public final static int res7f1101b7 = 2131820983;
    public final static int res7f11024b = 2131821131;

    public final static int res7f1100a6 =   2131820710;
    public final static int res7f110101 = 2131820801;
    public final static int res7f1101b8 = 2131820984;
    public final static int res7f11024c = 2131821132;

    public final static int res7f1100a7 =   2131820711;
    public final static int res7f110102 = 2131820802;
    public final static int res7f11024d = 2131821133;

    public final static int res7f1100ba =   2131820730;
    public final static int res7f110103 = 2131820803;
    public final static int res7f1101bb = 2131820987;
    public final static int res7f11024e = 2131821134;

    public final static int res7f1100bb =   2131820731;
    public final static int res7f110104 = 2131820804;
    public final static int res7f1101bc = 2131820988;
    public final static int res7f110251 = 2131821137;

    public final static int res7f1100bc =   2131820732;
    public final static int res7f110105 = 2131820805;
    public final static int res7f1101c0 = 2131820992;
    public final static int res7f110252 = 2131821138;

    public final static int res7f1100bd =   2131820733;
    public final static int res7f110106 = 2131820806;
    public final static int res7f1101c1 = 2131820993;
    public final static int res7f110254 = 2131821140;

    public final static int res7f1100be =   2131820734;
    public final static int res7f110108 = 2131820808;
    public final static int res7f1101c2 = 2131820994;
    public final static int res7f110256 = 2131821142;

    public final static int res7f1100c6 =   2131820742;
    public final static int res7f110109 = 2131820809;
    public final static int res7f1101c3 = 2131820995;
    public final static int res7f110257 = 2131821143;

    public final static int res7f1100d1 =   2131820753;
    public final static int res7f11010c = 2131820812;
    public final static int res7f1101cc = 2131821004;
    public final static int res7f11025a = 2131821146;

    public final static int res7f1100d2 =   2131820754;
    public final static int res7f110116 = 2131820822;
    public final static int res7f1101d3 = 2131821011;
    public final static int res7f110300 = 2131821312;

    public final static int res7f1100d4 =   2131820756;
    public final static int res7f110117 = 2131820823;
    public final static int res7f1101d4 = 2131821012;
    public final static int res7f110301 = 2131821313;

    public final static int res7f1100d6 =   2131820758;
    public final static int res7f11011d = 2131820829;
    public final static int res7f1101db = 2131821019;
    public final static int res7f110302 = 2131821314;

    public final static int res7f1100d7 =   2131820759;
    public final static int res7f11011e = 2131820830;
    public final static int res7f1101dc = 2131821020;
    public final static int res7f110304 = 2131821316;

    public final static int res7f1100d8 =   2131820760;
    public final static int res7f110122 = 2131820834;
    public final static int res7f1101dd = 2131821021;
    public final static int res7f110305 = 2131821317;

    public final static int res7f1100d9 =   2131820761;
    public final static int res7f110125 = 2131820837;
    public final static int res7f1101de = 2131821022;
    public final static int res7f110307 = 2131821319;

    public final static int res7f1100da =   2131820762;
    public final static int res7f110129 = 2131820841;
    public final static int res7f1101e1 = 2131821025;
    public final static int res7f11030b = 2131821323;

    public final static int res7f1100db =   2131820763;
    public final static int res7f11012a = 2131820842;
    public final static int res7f1101e2 = 2131821026;
    public final static int res7f11030f = 2131821327;

    public final static int res7f1100dc =   2131820764;
    public final static int res7f11012b = 2131820843;
    public final static int res7f1101e3 = 2131821027;
    public final static int res7f110310 = 2131821328;

    public final static int res7f1100dd =   2131820765;
    public final static int res7f110133 = 2131820851;
    public final static int res7f1101e4 = 2131821028;
    public final static int res7f110312 = 2131821330;

    public final static int res7f1100de =   2131820766;
    public final static int res7f110134 = 2131820852;
    public final static int res7f1101e5 = 2131821029;
    public final static int res7f110313 = 2131821331;

    public final static int res7f1100df =   2131820767;
    public final static int res7f110135 = 2131820853;
    public final static int res7f1101e6 = 2131821030;
    public final static int res7f110314 = 2131821332;

    public final static int res7f1100e0 =   2131820768;
    public final static int res7f110138 = 2131820856;
    public final static int res7f1101e8 = 2131821032;
    public final static int res7f110316 = 2131821334;

    /**
     * Passed to getString in BaseMapApplication.onCreate as the Adjust app token.
     */
    public final static int adjustTokenRes = 2131820589;
    /**
     * Passed to getString as the user-visible name of the "Payment_Notification" channel.
     */
    public final static int paymentChannelNameRes = 2131820985;

    public final static int errorAccountNotConfirmed = R.string.errorAccountNotConfirmed;
    public final static int errorAppUpdateRequired = R.string.errorAppUpdateRequired;
    public final static int errorConnectionFailed = R.string.errorConnectionFailed;
    public final static int errorDialogTitle = R.string.errorDialogTitle;
    public final static int errorEmailAddressAlreadyRegistered = R.string.errorEmailAddressAlreadyRegistered;
    public final static int errorInsufficientInput = R.string.errorInsufficientInput;
    public final static int errorInvalidAccount = R.string.errorInvalidAccount;
    public final static int errorInvalidEmailAddress = R.string.errorInvalidEmailAddress;
    public final static int errorServerMaintenance = R.string.errorServerMaintenance;
    public final static int errorUnexpected = R.string.errorUnexpected;
    public final static int errorWrongEmailAddressOrPassword = R.string.errorWrongEmailAddressOrPassword;
    public final static int infoDialogTitle = R.string.infoDialogTitle;
    public final static int messageAccountDeleted = R.string.messageAccountDeleted;
    public final static int messageAccountNotFound = R.string.messageAccountNotFound;
    public final static int messageCanceled = R.string.messageCanceled;
    public final static int messageChangeEmailConfirmationSent = R.string.messageChangeEmailConfirmationSent;
    public final static int messageConfirmChangingPassword = R.string.messageConfirmChangingPassword;
    public final static int messageConfirmDeletingAccount = R.string.messageConfirmDeletingAccount;
    public final static int messageLoggedOut = R.string.messageLoggedOut;
    public final static int messagePasswordChangingEmailSent = R.string.messagePasswordChangingEmailSent;
    public final static int messageProcessing = R.string.messageProcessing;
    public final static int messageSessionExpired = R.string.messageSessionExpired;
    public final static int no = R.string.no;
    public final static int ok = R.string.ok;
    public final static int passwordInvalidCharactersError = R.string.passwordInvalidCharactersError;
    public final static int passwordMinLengthError = R.string.passwordMinLengthError;
    public final static int promptInputNewEmailAddress = R.string.promptInputNewEmailAddress;
    public final static int promptInputPassword = R.string.promptInputPassword;
    public final static int registrationSuccessMessage = R.string.registrationSuccessMessage;
    public final static int registrationSuccessTitle = R.string.registrationSuccessTitle;
    public final static int titleAccountDeleted = R.string.titleAccountDeleted;
    public final static int titleConfirmChangingPassword = R.string.titleConfirmChangingPassword;
    public final static int titleConfirmDeletingAccount = R.string.titleConfirmDeletingAccount;
    public final static int titleConfirmationEmailSent = R.string.titleConfirmationEmailSent;
    public final static int titleError = R.string.titleError;
    public final static int titlePasswordChangingEmailSent = R.string.titlePasswordChangingEmailSent;
    public final static int yes = R.string.yes;
    public final static int appUpdateRequiredError = R.string.errorAppUpdateRequired;
    public final static int canceledMessage = R.string.messageCanceled;
    public final static int emailAlreadyRegisteredError = R.string.errorEmailAddressAlreadyRegistered;
    public final static int insufficientInputError = R.string.errorInsufficientInput;
    public final static int invalidAccessError = R.string.errorInvalidAccess;
    public final static int invalidEmailAddressError = R.string.errorInvalidEmailAddress;
    public final static int progressDialogMessage = R.string.progressMessage;
    public final static int serverMaintenanceError = R.string.errorServerMaintenance;
    public final static int unexpectedError = R.string.errorUnexpected;
    public final static int uploadError = R.string.errorConnectionFailed;
    public final static int adSelectionCheck = R.string.ad_selection_check;
    public final static int disableAdsProductId = R.string.sku_id_of_disabling_ads_subscription;
    public final static int DISABLE_ADS_PRO_SUBSCRIPTION_SANDBOX_SKU_IDId = R.string.sku_id_of_disabling_ads_subscription;
    public static final int adgeneInterstitialLocationIdId = R.string.adg_location_id_detail_interstitial;
    public static final int imobileInterstitialIdId = R.string.imobile_detail_interstitial_id;
    public static final int admobInterstitialIdId = R.string.admob_unit_id_detail_interstitial;
    public static final int adjust_token_post_new_comment = R.string.adjust_token_post_new_comment;
    public static final int adjust_token_request_spot_deletion = R.string.adjust_token_request_spot_deletion;
    public static final int appNameId = R.string.app_name;
    public static final int fromGooglePlayeId = R.string.from_google_playe;
    public static final int checkApp = R.string.check_app;
    public static final int commentPostingFailed = R.string.comment_posting_failed;
    public static final int disableAdsOptionNameId = R.string.disable_ads_option_name;
    public static final int disinstallMapNaviId = R.string.disinstall_map_navi;
    public static final int remove_stamp_confirmation_dialogId = R.string.remove_stamp_confirmation_dialog;
    public static final int storagePermissionRequired = R.string.storage_permission_required;
    public static final int textAddLocation2Id = R.string.text_add_location2;
    public static final int textAfterRemoveRequestId = R.string.text_after_remove_request;
    public static final int textAlreadyRequestedRemovingId = R.string.text_already_requested_removing;
    public static final int textBeyondDistanceId = R.string.text_beyond_distance;
    public static final int textBlankTitleId = R.string.text_blank_title;
    public static final int textCheckInId = R.string.text_check_in;
    public static final int textCheckedInId = R.string.text_checked_in;
    public static final int textCommentCountId = R.string.text_comment_count;
    public static final int textErrorId = R.string.text_error;
    public static final int textFailedId = R.string.text_failed;
    public static final int textFailedToDownloadPlzRetryId = R.string.text_failed_to_download_plz_retry;
    public static final int textFailedToPostCommentDueToNetworkId = R.string.text_failed_to_post_comment_due_to_network;
    public static final int textInvalidLocationInformationId = R.string.text_invalid_location_information;
    public static final int textLongClickForTutorialId = R.string.text_long_click_for_tutorial;
    public static final int textNaviCautionId = R.string.text_navi_caution;
    public static final int textNeedLocationPermissionId = R.string.text_need_location_permission;
    public static final int textOnLocation1Id = R.string.text_on_location1;
    public static final int textPostInterruptedId = R.string.text_post_interrupted;
    public static final int textPostingId = R.string.text_posting;
    public static final int textRecommendDisableAdsOptionId = R.string.text_recommend_disable_ads_option;
    public static final int textRemoveFavoriteSpotConfirmId = R.string.text_remove_favorite_spot_confirm;
    public static final int textRemoveRequestConfirmId = R.string.text_remove_request_confirm;
    public static final int textReputationId = R.string.text_reputation;
    public static final int textSaveToClipboardForCommentId = R.string.text_save_to_clipboard_for_comment;
    public static final int textSaveToClipboardForGeoObjectId = R.string.text_save_to_clipboard_for_geo_object;
    public static final int textShareTargetNotFoundId = R.string.text_share_target_not_found;
    public static final int textShortCloseId = R.string.text_short_close;
    public static final int textStampedId = R.string.text_stamped;
    public static final int textStartedToFetchingLocationId = R.string.text_started_to_fetching_location;
    public static final int textSuccessfulMessageId = R.string.text_successful_message;
    public static final int textSystemMaintenanceId = R.string.text_system_maintenance;
    public static final int textToDoCancelId = R.string.text_to_do_cancel;
    public static final int textToStampId = R.string.text_to_stamp;
    public static final int textTryDisableAdsOptionId = R.string.text_try_disable_ads_option;
    public static final int textUrlId = R.string.text_url;
}
