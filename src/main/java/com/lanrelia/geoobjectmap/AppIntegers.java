/*
 * Gives fixed names to integer resource ids for the ad slots; each value is a resource id, so the
 * slot number itself comes from Resources.getInteger.
 */
package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for integer resources: the i-mobile slot ids of the ad places.
 */
public abstract class AppIntegers {

    /**
     * Plain banner places, in order first, second and third.
     */
    public static final int spBannerFirstSlotId = R.integer.imobile_sp_banner_first_slot_id;
    public static final int spBannerSecondSlotId = R.integer.imobile_sp_banner_second_slot_id;
    public static final int spBannerThirdSlotId = R.integer.imobile_sp_banner_third_slot_id;
    /**
     * The same three places at the adaptive banner size.
     */
    public static final int adaptiveSpBannerFirstSlotId = R.integer.imobile_adaptive_sp_banner_first_slot_id;
    public static final int adaptiveSpBannerSecondSlotId = R.integer.imobile_adaptive_sp_banner_second_slot_id;
    public static final int adaptiveSpBannerThirdSlotId = R.integer.imobile_adaptive_sp_banner_third_slot_id;
    /**
     * The three rectangle places.
     */
    public static final int rectangleFirstSlotId = R.integer.imobile_rectangle_first_slot_id;
    public static final int rectangleSecondSlotId = R.integer.imobile_rectangle_second_slot_id;
    public static final int rectangleThirdSlotId = R.integer.imobile_rectangle_third_slot_id;

}
