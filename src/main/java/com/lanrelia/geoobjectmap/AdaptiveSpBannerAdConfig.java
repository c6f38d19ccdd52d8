/*
 * Supplies the SP banner frame, the AdMob unit ids and the three slot ids that the base ad
 * configuration asks for, reading each from string and integer resources through the passed
 * Context. The AdMob size is worked out on every call from the application's adaptive banner
 * switch, so a change of that switch shows up the next time the size is requested.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

/**
 * SP-frame banner whose AdMob size depends on the adaptive banner switch. Slot ids come from
 * integer resources.
 */
public class AdaptiveSpBannerAdConfig extends BaseAdConfig
{
    @Override
    protected ADG.AdFrameSize getFrameSize()
    {
        return ADG.AdFrameSize.SP;
    }

    @Override
    protected String getAdUnitId(final Context context)
    {
        return context.getString(AppStrings.adaptiveSpBannerAdUnitId);
    }

    @Override
    protected AdSize getAdSize(final Activity activity, final RelativeLayout adFrame)
    {
        // The adaptive size is used only when isAdaptiveBannerEnabled() is true. Otherwise the fixed BANNER
        // size is returned.
        if(((BaseMapApplication) activity.getApplication()).isAdaptiveBannerEnabled())
        {
            // AdMobの広告で、画面の幅を取って対応する高さを決める場合
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Converts the screen width from pixels to density-independent pixels and truncates
            // toward zero; e.g. 1080 px at density 2.625 gives 411, the width unit the anchored
            // adaptive size expects.
            int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth);
        }
        return AdSize.BANNER;
    }

    @Override
    protected String getFallbackAdUnitId(final Context context)
    {
        return context.getString(AppStrings.adaptiveSpBannerFallbackAdUnitId);
    }

    @Override
    protected String getFirstSlotId(final Context context)
    {
        // The integer resource is returned as its decimal text, e.g. 12345 becomes "12345", so
        // this slot id is never null; the second and third slot ids follow the same pattern.
        return String.valueOf(context.getResources().getInteger(AppIntegers.adaptiveSpBannerFirstSlotId));
    }

    @Override
    protected String getSecondSlotId(final Context context)
    {
        return String.valueOf(context.getResources().getInteger(AppIntegers.adaptiveSpBannerSecondSlotId));
    }

    @Override
    protected String getThirdSlotId(final Context context)
    {
        return String.valueOf(context.getResources().getInteger(AppIntegers.adaptiveSpBannerThirdSlotId));
    }
}
