package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for drawable resource IDs.
 */
public abstract class DrawableIds {

    public static final int LOADING = R.drawable.image_loading;
    /** Decoded with BitmapFactory, so it must be a bitmap. */
    public static final int placeholder = R.drawable.image_not_found;
    public static final int activeButtonBackgroundId = R.drawable.btn_active;
    public static final int inactiveButtonBackgroundId = R.drawable.btn_inactive;
    public static final int commentMark1 = R.drawable.reputation_1;
    public static final int commentMark2 = R.drawable.reputation_2;
    public static final int commentMark3 = R.drawable.reputation_3;
    public static final int commentMark4 = R.drawable.reputation_4;
    public static final int commentMark5 = R.drawable.reputation_5;
    public static final int reputation1 = R.drawable.reputation_1;
    public static final int reputation2 = R.drawable.reputation_2;
    public static final int reputation3 = R.drawable.reputation_3;
    public static final int reputation4 = R.drawable.reputation_4;
    public static final int reputation5 = R.drawable.reputation_5;
    public static final int defaultCommentIcon = R.drawable.no_user_icon;
    public static final int noUserIcon = R.drawable.no_user_icon;
    public static final int deleteIcon = R.drawable.ic_delete;
    public static final int imageLoadError = R.drawable.image_not_found;
    public static final int imageLoading = R.drawable.image_loading;
    public static final int imageLoadingAnimationDrawableId = R.drawable.image_loading;
    public static final int pictureLoading = R.drawable.image_loading;
    public static final int stampedDrawableId = R.drawable.ic_stamped;
    public static final int stampedImageId = R.drawable.ic_stamped;
    public static final int unstampedDrawableId = R.drawable.ic_unstamped;
    public static final int unstampedImageId = R.drawable.ic_unstamped;
    public static final int tipForPinFeatureDrawableId = R.drawable.ic_tip;
}
