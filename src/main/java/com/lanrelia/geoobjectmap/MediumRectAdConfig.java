/*
 * Ad settings for a medium-rectangle placement, matching RectAdConfig except for the fallback
 * AdMob unit id, taken from admobUnitIdMyStampListRectangle.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

/**
 * Ad config using the RECT frame and the MEDIUM_RECTANGLE size. The ADG location id and the three
 * slot ids are null.
 */
public class MediumRectAdConfig extends RectAdConfig {


    @Override
    protected String getAdUnitId(Context context) {
        return null;
    }

    @Override
    protected ADG.AdFrameSize getFrameSize() {
        return ADG.AdFrameSize.RECT;
    }

    @Override
    protected AdSize getAdSize(Activity activity, RelativeLayout layout) {
        // A fixed size, independent of the activity and layout arguments.
        return AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected String getFallbackAdUnitId(Context context) {
        // The only override whose value differs from the parent's; the others repeat its return
        // values.
        return context.getString(StringIds.admobUnitIdMyStampListRectangle);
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
