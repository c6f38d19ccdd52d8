/*
 * Holds color resource ids from R.color as constants for other code to use.
 */
package com.lanrelia.geoobjectmap;

public abstract class ColorIds {

    public static final int firstId =
    R.color.green;

    public static final int secondId =
    R.color.gray_aa;

    public static final int thirdId =
    R.color.gray_dd;

    public static final int fourthId =
    R.color.holo_blue_light;

    public ColorIds() {
        super();
    }
    public static final int activeButtonTextColorId = R.color.active_button_text;
    public static final int inactiveButtonTextColorId = R.color.inactive_button_text;
    /**
     * likeButtonColorId and likedTint hold the same resource, R.color.liked_tint, so changing that
     * color affects both.
     */
    public static final int likeButtonColorId = R.color.liked_tint;
    public static final int likedTint = R.color.liked_tint;
    public static final int geoObjectNameText = R.color.geo_object_name_text;
}
