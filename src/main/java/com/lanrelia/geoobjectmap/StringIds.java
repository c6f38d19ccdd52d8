package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for string resource IDs.
 */
public abstract class StringIds {

    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;
    public static final int copyToClipboard = R.string.copyToClipboard;
    public static final int webPageLoadErrorMessage = R.string.webPageLoadErrorMessage;

}
