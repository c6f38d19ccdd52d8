// Stand-in for the Adjust SDK (outside code that cannot be had here): sends nothing; keeps the
// configuration, offline mode, session state and tracked event tokens in memory.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static AdjustConfig config;
    private static boolean offlineMode;
    private static boolean resumed;
    private static final List<String> trackedEventTokens = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void setOfflineMode(boolean enabled) {
        offlineMode = enabled;
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEventTokens.add(event.eventToken);
    }

    /** Stand-in only, for tests: whether Adjust is offline (sends nothing). */
    public static synchronized boolean isOfflineMode() {
        return offlineMode;
    }

    /** Stand-in only, for tests: the event tokens tracked so far. */
    public static synchronized List<String> getTrackedEventTokens() {
        return new ArrayList<>(trackedEventTokens);
    }
}
