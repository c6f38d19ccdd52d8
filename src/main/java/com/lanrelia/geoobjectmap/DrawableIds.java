package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for drawable resource IDs.
 */
public abstract class DrawableIds {

    public static final int LOADING = R.drawable.image_loading;
    /** Decoded with BitmapFactory, so it must be a bitmap. */
    public static final int placeholder = R.drawable.image_not_found;

}
