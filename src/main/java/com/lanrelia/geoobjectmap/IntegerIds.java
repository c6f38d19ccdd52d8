/*
 * Gives short names to integer resource ids. Each field holds an id, not the number itself, so the
 * value must be read through Resources.getInteger.
 */
package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for integer resource IDs.
 */
public abstract class IntegerIds {

    public static final int defaultDurationIndex = R.integer.default_duration_index;
    public static final int defaultDurationIndexType1 = R.integer.default_duration_index_type1;
    public static final int defaultDurationIndexType2 = R.integer.default_duration_index_type2;

    public static final int addressMaxLength = R.integer.address_max_length;
    public static final int PHONE_NUMBER_MAX_LENGTH = R.integer.phone_number_max_length;
}
