// Stand-in for AdMob's InitializationStatus (outside code that cannot be had here): carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
