/*
 * Narrows the rectangle configuration to a medium-rectangle AdMob size and a fallback unit id read
 * from resources. The main unit id and all three slot ids come back as null. Every method shown in
 * RectangleAdConfig is overridden here.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

public class NoTextRectangleAdConfig extends RectangleAdConfig
{
    @Override
    protected ADG.AdFrameSize getFrameSize()
    {
        return ADG.AdFrameSize.RECT;
    }

    @Override
    protected String getAdUnitId(final Context context)
    {
        // Returns null in place of the parent's rectangle unit id; the frame size and AdMob size
        // are the same values the parent returns.
        return null;
    }

    @Override
    protected AdSize getAdSize(final Activity activity, final RelativeLayout adFrame)
    {
        return AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected String getFallbackAdUnitId(final Context context)
    {
        // The fallback unit id is the only value here read from resources.
        return context.getString(AppStrings.noTextRectangleFallbackAdUnitId);
    }

    @Override
    protected String getFirstSlotId(final Context context)
    {
        return null;
    }

    @Override
    protected String getSecondSlotId(final Context context)
    {
        return null;
    }

    @Override
    protected String getThirdSlotId(final Context context)
    {
        return null;
    }
}
