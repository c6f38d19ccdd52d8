package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in account: the user id and access token that AccountLoginActivity writes to the
 * "map_account_system" preferences.
 */
public abstract class SessionStore
{
    private static final String PREFS_NAME = "map_account_system";
    private static final String KEY_USER_ID = "account_user_id";
    private static final String KEY_ACCESS_TOKEN = "account_access_token";

    /**
     * Returns {userId, accessToken}, or null when either is missing (nobody is logged in).
     */
    public static String[] loadUserIdAndAccessToken(final Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
        if (userId == null || accessToken == null)
            return null;
        return new String[] {userId, accessToken};
    }

    /**
     * Written with commit, because callers finish the screen right after on the same thread.
     */
    public static void clearSession(final Context context)
    {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_USER_ID).remove(KEY_ACCESS_TOKEN).commit();
    }
}
