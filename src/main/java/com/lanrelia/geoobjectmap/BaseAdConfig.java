package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;

/**
 * Puts the ad view of one network into its container. Subclasses give the sizes and ids of one
 * place on screen: the ADG frame size and location id, the AdMob size and unit id, and three
 * i-mobile slot ids.
 */
public abstract class BaseAdConfig
{
    protected abstract ADG.AdFrameSize getFrameSize();

    /** The ADG location id. */
    protected abstract String getAdUnitId(Context context);

    protected abstract AdSize getAdSize(Activity activity, RelativeLayout adFrame);

    /** The AdMob unit id. */
    protected abstract String getFallbackAdUnitId(Context context);

    protected abstract String getFirstSlotId(Context context);

    protected abstract String getSecondSlotId(Context context);

    protected abstract String getThirdSlotId(Context context);

    /** Adds an ADG view to the container; the caller starts, pauses and stops it. */
    public ADG showAdGenerationBanner(Activity activity, RelativeLayout adFrame)
    {
        ADG adg = new ADG(activity);
        adg.setLocationId(getAdUnitId(activity));
        adg.setAdFrameSize(getFrameSize());
        adFrame.addView(adg);
        return adg;
    }

    /** Adds and loads an AdMob view (nend, whose SDK the app lacks, is served by AdMob too). No unit id, no ad. */
    public void showStandardBanner(Activity activity, RelativeLayout adFrame)
    {
        String unitId = getFallbackAdUnitId(activity);
        if(TextUtils.isEmpty(unitId))
            return;
        AdView adView = new AdView(activity);
        adView.setAdUnitId(unitId);
        adView.setAdSize(getAdSize(activity, adFrame));
        adFrame.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** The i-mobile SDK is not part of the app: its place stays empty. */
    public void showIMobileBanner(Activity activity, RelativeLayout adFrame)
    {
    }
}
