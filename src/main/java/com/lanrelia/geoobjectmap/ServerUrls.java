package com.lanrelia.geoobjectmap;

import android.content.Context;

/**
 * URLs of the account requests. Each is the storage root plus its own path setting, so every
 * request goes to its own endpoint: the replies are JSON and the requests carry no "cmd".
 */
public abstract class ServerUrls
{
    private static String getAccountUrl(final Context context, final int pathResId)
    {
        // As in StoragePaths, storageRootPath must end with a separator.
        return context.getString(AppStrings.storageRootPath) + context.getString(pathResId);
    }

    public static String getLoginUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_login_path);
    }

    /**
     * Registration: AccountRegistrationActivity is its only caller, so this is the register URL.
     */
    public static String getRegisterUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_register_path);
    }

    public static String getPasswordResetUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_password_reset_path);
    }

    public static String getAccountInfoUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_info_path);
    }

    public static String getLogoutUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_logout_path);
    }

    public static String getChangeEmailAddressUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_change_email_address_path);
    }

    public static String getChangePasswordUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_change_password_path);
    }

    public static String getDeleteAccountUrl(final Context context)
    {
        return getAccountUrl(context, R.string.account_delete_path);
    }
}
