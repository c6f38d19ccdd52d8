/*
 * Supplies the base ad configuration with a fixed medium-rectangle layout: the RECT frame, the
 * AdMob MEDIUM_RECTANGLE size whatever the activity or frame, and unit and slot ids read from
 * string and integer resources. NoTextRectangleAdConfig extends this class and overrides each of
 * these values.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

public class RectangleAdConfig extends BaseAdConfig
{
    @Override
    protected ADG.AdFrameSize getFrameSize()
    {
        return ADG.AdFrameSize.RECT;
    }

    @Override
    protected String getAdUnitId(final Context context)
    {
        return context.getString(AppStrings.rectangleAdUnitId);
    }

    @Override
    protected AdSize getAdSize(final Activity activity, final RelativeLayout adFrame)
    {
        // The activity and frame are not used, so every rectangle placement gets the same size.
        return AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected String getFallbackAdUnitId(final Context context)
    {
        return context.getString(AppStrings.rectangleFallbackAdUnitId);
    }

    @Override
    protected String getFirstSlotId(final Context context)
    {
        // The integer resource is returned as decimal text, e.g. 4321 gives "4321"; the second and
        // third slot ids follow the same pattern.
        return String.valueOf(context.getResources().getInteger(AppIntegers.rectangleFirstSlotId));
    }

    @Override
    protected String getSecondSlotId(final Context context)
    {
        return String.valueOf(context.getResources().getInteger(AppIntegers.rectangleSecondSlotId));
    }

    @Override
    protected String getThirdSlotId(final Context context)
    {
        return String.valueOf(context.getResources().getInteger(AppIntegers.rectangleThirdSlotId));
    }
}
