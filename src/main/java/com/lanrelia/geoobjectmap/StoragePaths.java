/*
 * Builds app storage paths by joining string resources: the root path, the app folder name, then
 * two directory names separated by "/". The thumbnail path extends the cache path with one more
 * directory.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;

public abstract class StoragePaths
{
    public static String getAppFolderName(final Context context)
    {
        return context.getString(AppStrings.appFolderName);
    }

    public static String getDataPath(final Context context)
    {
        // No "/" is inserted between the root path and the folder name, so the root resource must
        // itself end with a separator.
        return context.getString(AppStrings.storageRootPath) + getAppFolderName(context) + "/" + context.getString(AppStrings.dataDirName) + "/" + context.getString(AppStrings.dataSubDirName);
    }

    public static String getCachePath(final Context context)
    {
        return context.getString(AppStrings.storageRootPath) + getAppFolderName(context) + "/" + context.getString(AppStrings.cacheDirName) + "/" + context.getString(AppStrings.cacheSubDirName);
    }

    public static String getThumbnailCachePath(final Context context)
    {
        // Uses the same prefix as getCachePath, followed by "/" and the thumbnail directory name.
        return context.getString(AppStrings.storageRootPath) + getAppFolderName(context) + "/" + context.getString(AppStrings.cacheDirName) + "/" + context.getString(AppStrings.cacheSubDirName) + "/" + context.getString(AppStrings.thumbnailDirName);
    }
}
