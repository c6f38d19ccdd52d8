// Stand-in for the ADG banner view (outside code that cannot be had here): remembers its location id, frame size
// and whether it was started, and stands as a plain grey box of its frame size (dp) where the ad would show.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class ADG extends View {

    public enum AdFrameSize {
        SP(320, 50),
        RECT(300, 250);

        final int width;
        final int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private boolean started;
    private String locationId;
    private AdFrameSize adFrameSize;

    public ADG(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
        requestLayout();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void pause() {
        started = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adFrameSize == null ? 0 : Math.round(adFrameSize.width * density);
        int height = adFrameSize == null ? 0 : Math.round(adFrameSize.height * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
