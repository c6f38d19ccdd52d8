package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for color resource IDs.
 */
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

}
