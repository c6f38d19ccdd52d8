/*
 * Base application class that runs startup work once per process and keeps a background job that
 * posts marker pin tap counts. onCreate gives each non-main process its own WebView data
 * directory. It turns on Firebase Analytics and the Mobile Ads SDK only once the EULA flag in the
 * "map" preferences is true, keeps Adjust offline until then, and creates the payment notification
 * channel. An activity counter enqueues a one-time PostMarkerPinTapCountWorker job when the last
 * started activity stops, while schedulePinTapWork and cancelPeriodicPinTapWork manage a
 * three-hourly unique job. Subclasses supply the abstract feature switches, and many of the other
 * switches simply return false.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import startup.StartupInitializer;

public abstract class BaseMapApplication extends Application {
    public int retryCount = 0;
    public Long pendingTimestamp = null;
    /**
     * initAds writes this through setAdsInitialized: false just before MobileAds.initialize, and
     * true in its completion callback. isAdsInitialized lets callers tell whether that callback
     * has run yet.
     */
    private volatile boolean adsInitialized = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so that classes in secondary dex files
        // can be loaded during the rest of startup.
        MultiDex.install(this);
    }

    public String[] getExcludedPackages() {
        return null;
    }

    /** Checks whether EULA has been agreed and enables Firebase Analytics collection if it has not been done already. */
    public void enableAnalyticsIfAgreed() {
        if(!isEulaAgreed()) return;
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The stored flag makes the setAnalyticsCollectionEnabled call and the preference write
        // happen once. commit() writes synchronously, so the flag is on disk before the method
        // returns. This method only ever enables collection.
        if(!isAnalyticsCollectionEnabled()) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            getSharedPreferences("map",Context.MODE_PRIVATE).edit().putBoolean("is_firebase_analytics_collection_enabled",true).commit();
        }
    }

    public boolean isTestMode() {
        return false;
    }

    public abstract boolean isBackgroundPostingAllowed();

    public synchronized boolean isAdsInitialized() {
        return adsInitialized;
    }

    public abstract boolean isGeoObjectNameSearchEnabled();

    public boolean isZoomResetOnStartEnabled() {
        return false;
    }

    public boolean isEulaAgreed() {
        // onCreate and initAds read this same file and key directly, so the key string must match
        // in all three places or the EULA checks will disagree.
        return getSharedPreferences("map",Context.MODE_PRIVATE).getBoolean("is_eula_2.0_agreed",false);
    }

    public boolean isAnalyticsCollectionEnabled() {
        return getSharedPreferences("map",Context.MODE_PRIVATE).getBoolean("is_firebase_analytics_collection_enabled",false);
    }

    public boolean isMarkerPinDescriptionEnabled() {
        return false;
    }

    public boolean isStampRallyMaskedAsFavorites() {
        return false;
    }

    public abstract boolean isCommentReportEnabled();

    public abstract boolean isFloatingPostButtonEnabled();

    @Override
    public void onCreate() {
        super.onCreate();
        StartupInitializer.initialize(this);
        // Give processes other than the main one their own WebView data directory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            // From Android P, processes may not share one WebView data directory. Each process
            // whose name differs from the package name therefore gets a suffix equal to its
            // process name, and the main process keeps the default directory.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        enableAnalyticsIfAgreed();
        initAds();
        // Adjust stays offline until the EULA key is true, but it is still configured below in
        // either case.
        Adjust.setOfflineMode(!getSharedPreferences("map",Context.MODE_PRIVATE).getBoolean("is_eula_2.0_agreed",false));
        String adjustToken = getString(AppResourceIds.adjustTokenRes);
        AdjustConfig adjustConfig = new AdjustConfig(this,adjustToken,AdjustConfig.ENVIRONMENT_PRODUCTION);
        adjustConfig.setLogLevel(LogLevel.SUPRESS);
        Adjust.onCreate(adjustConfig);
        // The counter lives in the callbacks object and starts at zero, so there is one count per
        // process for the whole app.
        registerActivityLifecycleCallbacks(new ActivityCounterCallbacks());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Notification channels exist only from Android O, hence the version check.
            // Notifications must use the ID "Payment_Notification" to appear in this channel.
            NotificationChannel channel = new NotificationChannel("Payment_Notification", getString(AppResourceIds.paymentChannelNameRes), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * This blocks on statuses.get() until WorkManager answers, so calling it on the main thread
     * stalls that thread for the wait. Only the first WorkInfo of the periodic unique work is
     * examined. ENQUEUED or RUNNING counts as scheduled. Any other state, an empty list, or an
     * ExecutionException or InterruptedException gives false.
     */
    public boolean isPostMarkerWorkScheduled() {
        boolean isScheduled = false;
        try {
            WorkManager instance = WorkManager.getInstance(getApplicationContext());
            ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork("POST_MARKER_PIN_TAP_COUNT__PERIODIC");
            List<WorkInfo> workInfoList = statuses.get();
            if(workInfoList != null && workInfoList.size() > 0) {
                WorkInfo workInfo = workInfoList.get(0);
                WorkInfo.State state = workInfo.getState();
                isScheduled = (WorkInfo.State.ENQUEUED == state || WorkInfo.State.RUNNING == state);
            } else {
                isScheduled = false;
            }
        } catch(ExecutionException e) {
        }
        catch(InterruptedException ie) {
        }
        return isScheduled;
    }

    public abstract boolean isStampRallyEnabled();

    public abstract boolean isRankingEnabled();

    public boolean isPeriodicPostingEnabled() {
        return false;
    }

    public abstract boolean isAdaptiveBannerEnabled();

    public boolean isProVersion() {
        return false;
    }

    /** Gates the account menu items (login / account information) on the map. */
    public boolean isAccountEnabled() {
        return false;
    }

    /** Gates the like buttons of places and comments. */
    public boolean isLikeEnabled() {
        return false;
    }

    public boolean isLikeFeatureEnabled() {
        return isLikeEnabled();
    }

    public abstract boolean isCommentBlockingEnabled();

    /**
     * Counts activities between onStart and onStop to detect the whole app going to the
     * background. Android starts the incoming activity before stopping the outgoing one, so
     * switching from A to B goes 1, 2, 1 and never reaches zero. Only stopping the last visible
     * activity drops the count to 0 and enqueues the one-time pin tap job.
     */
    private static class ActivityCounterCallbacks implements Application.ActivityLifecycleCallbacks {
        private volatile int startedActivityCount = 0;
        public synchronized void decrementStarted() {
            startedActivityCount -= 1;
        }
        public synchronized int getStartedCount() {
            return startedActivityCount;
        }
        public synchronized void incrementStarted() {
            startedActivityCount += 1;
        }
        public synchronized boolean hasNoStartedActivities() {
            return getStartedCount() <= 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            incrementStarted();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            decrementStarted();
            if(hasNoStartedActivities()) {
                // All activities have been stopped (App goes to background)
                Application application = activity.getApplication();
                if(application != null) {
                    // The cast holds because this class is private, so only
                    // BaseMapApplication.onCreate registers it, and the activity's application is
                    // therefore a BaseMapApplication.
                    BaseMapApplication baseApplication = (BaseMapApplication) application;
                    baseApplication.enqueueOneTimePinTapWork();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume and pause are forwarded for every activity so that Adjust sees each
            // foreground and background transition.
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    }

    public void cancelPeriodicPinTapWork() {
        WorkManager instance = WorkManager.getInstance(getApplicationContext());
        // This cancels by the same unique name that schedulePinTapWork enqueues and
        // isPostMarkerWorkScheduled queries, so all three strings must stay identical.
        instance.cancelUniqueWork("POST_MARKER_PIN_TAP_COUNT__PERIODIC");
    }

    public void enqueueOneTimePinTapWork() {
        // This does nothing unless periodic posting is enabled, which is false by default. With
        // KEEP, if an uncompleted one-time job under this name already exists, the new request is
        // dropped rather than queued as a duplicate.
        if(!isPeriodicPostingEnabled()) return;
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PostMarkerPinTapCountWorker.class).build();
        WorkManager instance = WorkManager.getInstance(getApplicationContext());
        instance.enqueueUniqueWork("POST_MARKER_PIN_TAP_COUNT__ONE_TIME", ExistingWorkPolicy.KEEP, workRequest);
    }

    public synchronized void setAdsInitialized(boolean value) {
        adsInitialized = value;
    }

    public void schedulePinTapWork() {
        final long POST_MARKER_INTERVAL_HOURS = 3;
        // When posting is disabled, an existing periodic job is cancelled. When enabled, a 3-hour
        // periodic job is enqueued, and KEEP leaves an existing schedule untouched so repeated
        // calls do not reset its timer.
        if(!isPeriodicPostingEnabled()) {
            if(isPostMarkerWorkScheduled()) {
                // Cancel scheduled work
                cancelPeriodicPinTapWork();
            }
            return;
        }
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(PostMarkerPinTapCountWorker.class, POST_MARKER_INTERVAL_HOURS, TimeUnit.HOURS).build();
        WorkManager instance = WorkManager.getInstance(getApplicationContext());
        instance.enqueueUniquePeriodicWork("POST_MARKER_PIN_TAP_COUNT__PERIODIC", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    public abstract Class getWorkerClass();

    public void initAds() {
        SharedPreferences prefs = getSharedPreferences("map", Context.MODE_PRIVATE);
        if(!prefs.getBoolean("is_eula_2.0_agreed",false)) {
            return;
        }
        final RequestConfiguration.Builder configBuilder = new RequestConfiguration.Builder();
        final List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("YOUR_TEST_DEVICE_ID_1");
        testDeviceIds.add("YOUR_TEST_DEVICE_ID_2");
        testDeviceIds.add("YOUR_TEST_DEVICE_ID_3");
        configBuilder.setTestDeviceIds(testDeviceIds);
        MobileAds.setRequestConfiguration(configBuilder.build());
        // This is reset to false before initialize starts, so isAdsInitialized reports true only
        // after the completion callback below has run.
        setAdsInitialized(false);
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                setAdsInitialized(true);
            }
        });
    }
}
