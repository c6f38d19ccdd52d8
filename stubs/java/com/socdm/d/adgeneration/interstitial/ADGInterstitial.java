// Stand-in for the ADG interstitial (outside code that cannot be had here): preload() "receives" an ad
// at once when a location id is set (else NO_AD), show() shows nothing and reports it closed. Listener
// calls run on the main thread.
package com.socdm.d.adgeneration.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.socdm.d.adgeneration.ADGConsts;

public class ADGInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String locationId;
    private ADGInterstitialListener listener;
    private boolean ready;
    private boolean showing;

    public ADGInterstitial(Context context) {
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdListener(ADGInterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(locationId)) {
                    if (listener != null) {
                        listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
                    }
                    return;
                }
                ready = true;
                if (listener != null) {
                    listener.onReceiveAd();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isShow() {
        return showing;
    }

    public void show() {
        if (!ready || showing) {
            return;
        }
        showing = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                showing = false;
                ready = false;
                if (listener != null) {
                    listener.onCloseInterstitial();
                }
            }
        });
    }
}
