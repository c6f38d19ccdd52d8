// Stand-in for AdMob's InterstitialAd (outside code that cannot be had here): "loads" at once for any
// non-empty unit id, shows nothing, and reports itself dismissed right after show(). Callbacks run on
// the main thread.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * The load result is posted to the main thread and fails only for a null or empty unit id. show()
 * displays nothing. Unlike AdMob, it posts only onAdDismissedFullScreenContent. The callback is
 * read when that post runs, so one set just after show() still gets it.
 */
public class InterstitialAd {
    private final String adUnitId;
    private volatile FullScreenContentCallback fullScreenContentCallback;
    private volatile int timesShown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    callback.onAdFailedToLoad(new LoadAdError(1, "no ad unit id", "stand-in"));
                } else {
                    callback.onAdLoaded(new InterstitialAd(adUnitId));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        timesShown++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
