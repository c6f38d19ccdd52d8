package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

/**
 * Ad config for the SP frame size. The ADG location id and the three slot ids are all null here.
 */
public class SpBannerAdConfig2 extends AdLoader {
    @Override
    protected String getAdUnitId(Context context) {
        return null;
    }

    @Override
    protected ADG.AdFrameSize getFrameSize() {
        return ADG.AdFrameSize.SP;
    }

    @Override
    protected AdSize getAdSize(Activity activity, RelativeLayout layout) {
        // When isAdaptiveBannerEnabled is true, an anchored adaptive banner as wide as the screen is used.
        // Otherwise the fixed BANNER size is used.
        if (((BaseMapApplication)activity.getApplication()).isAdaptiveBannerEnabled()) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Converts pixels to dp, e.g. 1080 px at density 2.625 gives 411.
            int width = (int)(outMetrics.widthPixels / outMetrics.density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), width);
        }
        else {
            return AdSize.BANNER;
        }
    }

    @Override
    protected String getFallbackAdUnitId(Context context) {
        return context.getString(StringIds.admobUnitIdRankingBanner);
    }

    @Override
    protected String getFirstSlotId(Context context) {
        return null;
    }

    @Override
    protected String getSecondSlotId(Context context) {
        return null;
    }

    @Override
    protected String getThirdSlotId(Context context) {
        return null;
    }
}
