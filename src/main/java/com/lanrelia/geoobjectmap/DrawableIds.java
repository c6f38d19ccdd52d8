package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for drawable resource IDs.
 */
public abstract class DrawableIds {

    public static final int LOADING = R.drawable.image_loading;
    /** Decoded with BitmapFactory, so it must be a bitmap. */
    public static final int placeholder = R.drawable.image_not_found;
    public static final int progressFrame = R.drawable.image_loading;
    public static final int pinIcon = R.drawable.pin_default;
    public static final int stampIcon = R.drawable.ic_menu_stamp;
    public static final int imageLoadError = R.drawable.image_not_found;
    public static final int imageLoading = R.drawable.image_loading;

}
