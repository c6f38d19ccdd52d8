/*
 * Checks DisableAdsOptionStateManager's state broadcast and the banner helpers that put ad views
 * into containers. A local receiver collects each announced flag, defaulting to true when the
 * extra is missing, so the list records every broadcast in order. Purchases are injected through
 * BillingClient.testPurchases, and an @After method clears them so they do not carry over into
 * other tests.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ad views a screen puts into its containers, and the state broadcast that tells it whether to. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {

    @After
    public void clearTestPurchases() {
        BillingClient.testPurchases.clear();
    }

    @Test
    public void notBoughtIsAnnouncedAndEachNetworksViewGoesIntoItsContainerBoughtIsAnnouncedAndStored() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Boolean> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of true means a broadcast without the extra would show up as true,
                // not as false.
                announced.add(intent.getBooleanExtra("is_disable_ads_option_enabled", true));
            }
        }, new IntentFilter("disable_ads_option_state_announce"));
        DisableAdsOptionStateManager manager = new DisableAdsOptionStateManager(activity);
        manager.broadcastState();
        shadowOf(Looper.getMainLooper()).idle();
        // With no purchase, the first broadcast announces false.
        assertEquals(Collections.singletonList(false), announced);

        RelativeLayout banner = new RelativeLayout(activity), rectangle = new RelativeLayout(activity), other = new RelativeLayout(activity);
        ADG adg = new SpBannerAdConfig().showAdGenerationBanner(activity, banner);
        new NoTextRectangleAdConfig().showStandardBanner(activity, rectangle);
        new AdaptiveSpBannerAdConfig().showIMobileBanner(activity, other);
        // The AdGeneration banner view must be the very object showAdGenerationBanner returned,
        // placed as the container's first child.
        assertTrue(banner.getChildAt(0) == adg);
        assertTrue(rectangle.getChildAt(0) instanceof AdView);
        // showIMobileBanner must leave its container empty.
        assertEquals(0, other.getChildCount());

        // Only test code may act as a paying user; a pending purchase does not count.
        String sku = activity.getString(R.string.sku_id_of_disabling_ads_subscription);
        // A pending purchase must still announce false, and only the PURCHASED one turns the state
        // on. Each of the two refresh calls broadcasts once, which gives false, false, true.
        BillingClient.testPurchases.add(new Purchase(Collections.singletonList(sku), Purchase.PurchaseState.PENDING, true));
        manager.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.testPurchases.add(new Purchase(Collections.singletonList(sku), Purchase.PurchaseState.PURCHASED, true));
        manager.refreshDisableAdsOptionState();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, false, true), announced);
        // The enabled state is read through getInstance, apart from the broadcasts, so it must
        // have been stored as well as announced.
        assertTrue(DisableAdsOptionStateManager.getInstance(activity).isEnabled());
        manager.release();
    }
}
