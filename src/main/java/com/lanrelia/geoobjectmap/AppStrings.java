/*
 * Gives fixed names to string resource ids in four groups: storage path pieces, the asset text
 * dialog, the EULA dialog and the ad ids. Each value is a resource id, so it is either resolved
 * with getString or passed to an API that takes an id.
 */
package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for string resources that hold settings: the parts of the backend's URLs and
 * the ad ids.
 */
public abstract class AppStrings {

    public static final int storageRootPath = R.string.storage_root_path;
    public static final int appFolderName = R.string.app_folder_name;
    public static final int dataDirName = R.string.data_dir_name;
    public static final int dataSubDirName = R.string.data_sub_dir_name;
    public static final int cacheDirName = R.string.cache_dir_name;
    public static final int cacheSubDirName = R.string.cache_sub_dir_name;
    public static final int thumbnailDirName = R.string.thumbnail_dir_name;

    public static final int assetTextFileName = R.string.asset_text_file_name;
    public static final int assetTextDialogTitle = R.string.asset_text_dialog_title;
    public static final int positiveButtonText = R.string.asset_text_close;

    /**
     * EULADialogFragment passes these ids straight to AlertDialog.Builder, which resolves them
     * itself.
     */
    public static final int eulaTitle = R.string.eula_title;
    public static final int eulaText = R.string.eula_text;
    public static final int eulaAgreeButton = R.string.eula_agree;
    public static final int eulaCloseButton = R.string.eula_close;
    /**
     * Each ad place pairs a primary id with a fallback id: in BaseAdConfig the primary is the ADG
     * location id and the fallback is the AdMob unit id.
     */
    public static final int spBannerAdUnitId = R.string.adg_location_id_sp_banner;
    public static final int spBannerFallbackAdUnitId = R.string.admob_unit_id_sp_banner;
    public static final int adaptiveSpBannerAdUnitId = R.string.adg_location_id_adaptive_sp_banner;
    public static final int adaptiveSpBannerFallbackAdUnitId = R.string.admob_unit_id_adaptive_sp_banner;
    public static final int rectangleAdUnitId = R.string.adg_location_id_rectangle;
    public static final int rectangleFallbackAdUnitId = R.string.admob_unit_id_rectangle;
    /**
     * The rectangle without text has only a fallback id here.
     */
    public static final int noTextRectangleFallbackAdUnitId = R.string.admob_unit_id_no_text_rectangle;

}
