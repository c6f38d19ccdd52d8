/*
 * Configures the SP banner frame with unit ids and slot ids from its own set of resources. Its
 * AdMob size follows the application's adaptive banner switch: when the switch is on, an anchored
 * adaptive banner matched to the current screen width and orientation; when it is off, the fixed
 * BANNER size. The sizing logic matches AdaptiveSpBannerAdConfig, and only the resource ids
 * differ.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

public class SpBannerAdConfig extends BaseAdConfig
{
    @Override
    protected ADG.AdFrameSize getFrameSize()
    {
        return ADG.AdFrameSize.SP;
    }

    @Override
    protected String getAdUnitId(final Context context)
    {
        return context.getString(AppStrings.spBannerAdUnitId);
    }

    @Override
    protected AdSize getAdSize(final Activity activity, final RelativeLayout adFrame)
    {
        // The adaptive banner is used only when isAdaptiveBannerEnabled() is true. Otherwise the fixed
        // 320x50 BANNER is returned.
        if(((BaseMapApplication) activity.getApplication()).isAdaptiveBannerEnabled())
        {
            // AdMobの広告で、画面の幅を取って対応する高さを決める場合
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // The width in dp is the pixel width divided by the density and truncated; e.g. 720 px
            // at density 2.0 gives 360.
            int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth);
        }
        return AdSize.BANNER;
    }

    @Override
    protected String getFallbackAdUnitId(final Context context)
    {
        return context.getString(AppStrings.spBannerFallbackAdUnitId);
    }

    @Override
    protected String getFirstSlotId(final Context context)
    {
        // Slot ids come from integer resources as decimal text, so none of the three is null here.
        return String.valueOf(context.getResources().getInteger(AppIntegers.spBannerFirstSlotId));
    }

    @Override
    protected String getSecondSlotId(final Context context)
    {
        return String.valueOf(context.getResources().getInteger(AppIntegers.spBannerSecondSlotId));
    }

    @Override
    protected String getThirdSlotId(final Context context)
    {
        return String.valueOf(context.getResources().getInteger(AppIntegers.spBannerThirdSlotId));
    }
}
