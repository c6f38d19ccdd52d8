/*
 * Configures the rectangle ad on the favorite list screen for the AdLoader base class. It supplies
 * a medium-rectangle size, the RECT frame size and a fallback unit id read from string resources,
 * and it returns null for the primary unit id and for each of the three slot ids.
 */
package com.lannotro.sento_onsen_map;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;
import com.lanrelia.geoobjectmap.AdLoader;

public class RectangleAdConfig extends AdLoader {

    @Override
    protected String getFallbackAdUnitId(Context context) {
        return context.getString(R.string.sento_favorite_list_activity_rectangle__admob);
    }

    @Override
    protected AdSize getAdSize(Activity activity, RelativeLayout adContainer) {
        return AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected String getAdUnitId(Context context) {
        return null;
    }

    @Override
    protected ADG.AdFrameSize getFrameSize() {
        return ADG.AdFrameSize.RECT;
    }

    @Override
    protected String getFirstSlotId(Context context) {
        return null;
    }

    @Override
    protected String getSecondSlotId(Context context) { return null;}

    @Override
    protected String getThirdSlotId(Context context) { return null;}
}
