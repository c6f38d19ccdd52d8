// Stand-in for Firebase Analytics (outside code that cannot be had here): sends nothing; keeps in
// memory whether collection is on and the events logged while it is on. As the real library, it
// starts with collection off when the manifest's meta-data firebase_analytics_collection_enabled
// is false; one instance per application.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SEARCH_TERM = "search_term";
        public static final String AD_PLATFORM = "ad_platform";
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_UNIT_NAME = "ad_unit_name";
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SEARCH = "search";
        public static final String AD_IMPRESSION = "ad_impression";
    }

    /** One logged event, as recorded by the stand-in. */
    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;
    private static Context instanceContext;

    private boolean collectionEnabled = true;
    private final List<LoggedEvent> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instanceContext != app) {
            instance = new FirebaseAnalytics();
            instanceContext = app;
            try {
                ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    instance.collectionEnabled = info.metaData.getBoolean("firebase_analytics_collection_enabled", true);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            loggedEvents.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
        }
    }

    /** Stand-in only, for tests: whether collection is on. */
    public synchronized boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    /** Stand-in only, for tests: the events logged so far. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
