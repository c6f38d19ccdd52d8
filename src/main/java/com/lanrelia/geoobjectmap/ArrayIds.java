/*
 * Gives names to three pairs of array resource ids, one labels array and one values array for each
 * of the default, type 1 and type 2 duration lists.
 */
package com.lanrelia.geoobjectmap;

/**
 * Constant aliases for array resource IDs.
 */
public abstract class ArrayIds {

    public static final int durationLabels = R.array.duration_labels;
    public static final int durationValues = R.array.duration_values;
    public static final int durationLabelsType1 = R.array.duration_labels_type1;
    public static final int durationValuesType1 = R.array.duration_values_type1;
    public static final int durationLabelsType2 = R.array.duration_labels_type2;
    public static final int durationValuesType2 = R.array.duration_values_type2;

}
