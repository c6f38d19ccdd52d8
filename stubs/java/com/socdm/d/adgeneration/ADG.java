// Stand-in for the ADG banner view (outside code that cannot be had here): an empty view that only
// remembers its location id, frame size and whether it was started.
package com.socdm.d.adgeneration;

import android.content.Context;
import android.view.View;

public class ADG extends View {

    public enum AdFrameSize {
        SP,
        RECT
    }

    private boolean started;
    private String locationId;
    private AdFrameSize adFrameSize;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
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
}
