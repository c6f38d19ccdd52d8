// Stand-in for AdMob's OnInitializationCompleteListener (outside code that cannot be had here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
