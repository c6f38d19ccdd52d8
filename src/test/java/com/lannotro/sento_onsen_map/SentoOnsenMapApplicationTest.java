/*
 * Checks how the application gates start-up on consent. Before the EULA flag is stored, analytics
 * collection is off, ads are not initialised and Adjust stays in offline mode. After the flag is
 * stored, a fresh onCreate turns all three on. The first test also checks the payment notification
 * channel, and that a request to schedule the pin-tap work is recorded.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentoOnsenMapApplicationTest {

    @Test
    public void startsWithNothingSentUntilTheEulaIsAgreed() {
        SentoOnsenMapApplication app = (SentoOnsenMapApplication) RuntimeEnvironment.getApplication();
        // Idling the main looper lets start-up work posted by the application run before its state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The channel is looked up by its id, and its visible name must be the app's localised
        // string.
        assertEquals(app.getString(R.string.payment_channel_name), notifications.getNotificationChannel("Payment_Notification").getName());
        assertFalse(FirebaseAnalytics.getInstance(app).isCollectionEnabled());
        assertFalse(app.isAdsInitialized());
        assertTrue(Adjust.isOfflineMode());

        // WorkManager works without the libraries' manifests: the map schedules the pin-tap upload.
        app.schedulePinTapWork();
        assertTrue(app.isPostMarkerWorkScheduled());
    }

    @Test
    public void aStartAfterTheEulaWasAgreedTurnsAnalyticsAdsAndAdjustOn() {
        SentoOnsenMapApplication app = (SentoOnsenMapApplication) RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, so it is in place before onCreate reads the
        // preferences again.
        app.getSharedPreferences("map", Context.MODE_PRIVATE).edit().putBoolean("is_eula_2.0_agreed", true).commit();

        // Robolectric created the application before the flag was set, so onCreate is called a
        // second time on the same object to make it read the stored agreement.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FirebaseAnalytics.getInstance(app).isCollectionEnabled());
        assertTrue(app.isAnalyticsCollectionEnabled());
        assertTrue(app.isAdsInitialized());
        assertFalse(Adjust.isOfflineMode());
    }
}
