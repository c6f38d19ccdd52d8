/*
 * Converts dp to whole pixels by the screen density; for example, 10.3 dp at density 1.5 is 15.45,
 * which rounds to 15 px.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;

public abstract class DensityUtil
{
    public static int dpToPx(final Context context, final float dp)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
