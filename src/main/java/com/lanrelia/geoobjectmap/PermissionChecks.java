/*
 * Picks, once when the class loads, the runtime permissions the app requests on the running
 * Android version, and offers checks against them. The list always holds coarse and fine location,
 * adds notification posting from Android 13 (API 33), and adds external storage writing below
 * Android 10 (API 29). hasAllPermissions walks that list, while the location and storage checks
 * test fixed permissions directly.
 */
package com.lanrelia.geoobjectmap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public abstract class PermissionChecks
{
    /**
     * Filled by the static block below before any method can read it; the order is coarse
     * location, fine location, then the version-specific extra if there is one.
     */
    public static String[] permissions;
    static
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // Android 13
            permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS };
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // Android 11
            permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // Android 10
            permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
        }
        else{
            // Android 9 or earlier
            permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
    }

    public static boolean hasAllPermissions(final Context context)
    {
        // Stops at the first permission that is not granted; an empty array would give true.
        for(String permission: permissions){
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }

        return true;
    }

    public static boolean hasLocationPermissions(final Context context)
    {
        boolean coarse = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean fine = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Both must be granted, so a grant of coarse (approximate) location alone returns false.
        return coarse && fine;
    }

    public static boolean hasStoragePermissions(final Context context)
    {
        // From Android 10 (API 29) up, all three branches return true without asking the system,
        // which matches the permissions array carrying no storage permission on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // Android 13
            return true;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // Android 11
            return true;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // Android 10
            return true;
        }
        else{
            boolean hasWritePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            // Requires both read and write, although the permissions array requests only write on
            // these versions.
            boolean hasReadPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            return hasWritePermission && hasReadPermission;
        }
    }
}
