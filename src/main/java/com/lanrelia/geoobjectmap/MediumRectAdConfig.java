package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

/**
 * Ad config using the RECT frame and the MEDIUM_RECTANGLE size. The ad ID, subtitle, note and hint
 * are null.
 */
public class MediumRectAdConfig extends AdLoader {


    @Override
    protected String getAdId(Context context) {
        return null;
    }

    @Override
    protected ADG.AdFrameSize getAdFrameSize() {
        return ADG.AdFrameSize.RECT;
    }

    @Override
    protected AdSize createAdSize(Activity activity, RelativeLayout layout) {
        // Fixed size that does not depend on the activity or layout.
        return AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected String getLabel(Context context) {
        return context.getString(StringIds.resLowerY2);
    }

    @Override
    protected String getSubtitle(Context context) {
        return null;
    }

    @Override
    protected String getNote(Context context) {
        return null;
    }

    @Override
    protected String getHint(Context context) {
        return null;
    }

}
