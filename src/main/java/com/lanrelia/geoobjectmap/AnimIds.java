/*
 * Holds animation resource ids from R.anim as constants, so other code can refer to these
 * animations by name.
 */
package com.lanrelia.geoobjectmap;

public abstract class AnimIds {

    public static final int firstAttrId =
    R.anim.rotate_360_degree_clockwise;

    public static final int secondAttrId =
    R.anim.rotate_45_degree_clockwise;

    public AnimIds() {
        super();
    }
    public static final int slideInBottomOfDisplayId = R.anim.slide_in_bottom;
    public static final int slideOutBottomOfDisplayId = R.anim.slide_out_bottom;
}
