/*
 * Tests the tip screen against a local HTTP server from backend.Server. The first test opens the
 * screen for places "1" and "9999" and checks the product buttons, the flow after a tap and the
 * error dialog. The second test gives a purchase straight to the manager and points the manager's
 * context first at an address with no server, then at a running one, so the test can see whether
 * delivery is queued or done. Server calls finish off the main thread and report back through it,
 * so waitFor polls and idles the main looper.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.LatLng;
import com.lannotro.sento_onsen_map.SentoInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TipForGeoObjectActivityTest {

    @Test
    public void productsListedATapRunsThePreTestThenTheBillingFlowWhichEndsUnpaidAndErrorCodesShowTheirDialogs() throws Exception {
        // The first test uses the fixed port 8765; the second lets the system choose a port and
        // points the manager at it.
        HttpServer server = backend.Server.startWhenFree(8765);
        try {
            TipForGeoObjectActivity activity = open("1");
            Button first = activity.findViewById(ViewIds.tipButtonA);
            // Products fill the buttons in order, and a button with no product shows "---".
            assertEquals("¥100", first.getText().toString());
            assertEquals("---", ((Button) activity.findViewById(ViewIds.tipButtonD)).getText().toString());
            first.performClick();
            // The answer arrives asynchronously, so the test waits until the flow marks a product
            // in progress.
            waitFor(() -> activity.currentProgressSku != null);
            assertEquals("tip_100", activity.currentProgressSku);
            // The billing flow ended unpaid, so nothing was queued for delivery.
            assertFalse(activity.tipForGeoObjectManager.isQueued("tip_100"));

            TipForGeoObjectActivity unknownPlace = open("9999");
            unknownPlace.findViewById(ViewIds.tipButtonA).performClick();
            // For place "9999" the refusal appears as a dialog whose message is in its arguments.
            waitFor(() -> unknownPlace.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
            Fragment dialog = unknownPlace.getSupportFragmentManager().findFragmentByTag("error_dialog");
            assertEquals("This place does not take tips.", dialog.getArguments().getString("message"));
        } finally {
            // stop(0) closes the server at once, freeing the port.
            server.stop(0);
        }
    }

    @Test
    public void aBoughtTipStaysQueuedWhileTheServerCannotBeReachedAndIsDeliveredOnceItCan() throws Exception {
        TipForGeoObjectActivity activity = open("2");
        // Only test code may act as a paying user: the stand-in never completes a purchase.
        Purchase purchase = new Purchase(Collections.singletonList("tip_300"), Purchase.PurchaseState.PURCHASED, false);
        // Set as the screen sets it before a purchase comes back.
        activity.currentProgressSku = "tip_300";
        TipForGeoObjectManager manager = activity.tipForGeoObjectManager;
        manager.verifyPurchase(purchase, activity.getSkuDetailsFromField("tip_300"), activity.geoInfo);
        // Port 1 on the loopback address is expected to refuse connections, so delivery fails
        // quickly.
        manager.context = withServerRoot("http://127.0.0.1:1/");
        // processQueue is run by hand after each change of server root.
        manager.processQueue();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("error_dialog") != null);
        // A failed delivery keeps the purchase in the queue.
        assertTrue(manager.isQueued("tip_300"));

        // Port 0 lets the system choose a free port, read back through getAddress().
        HttpServer server = backend.Server.start(0);
        try {
            manager.context = withServerRoot("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            manager.processQueue();
            // Waits until both the success dialog is shown and the queue entry is gone.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("success_dialog") != null && !manager.isQueued("tip_300"));
            assertFalse(manager.isQueued("tip_300"));
            assertEquals("Thank you!", activity.getSupportFragmentManager().findFragmentByTag("success_dialog").getArguments().getString("title"));
        } finally {
            server.stop(0);
        }
    }

    /** The application with its URL setting (storage_root_path) pointed elsewhere. */
    private static Context withServerRoot(final String root) {
        Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        // Only getString(int) is overridden; the assets, display metrics and configuration come
        // from the real resources.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Any other id falls through to the normal lookup.
                return id == AppStrings.storageRootPath ? root : super.getString(id);
            }
        };
        // The wrapper passes every other call to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Opens the screen as the detail screen does, for the place with this coordinate id. */
    private static TipForGeoObjectActivity open(String coordinateId) {
        // The coordinate id travels in the name field, and the description holds the place's name.
        SentoInfo place = new SentoInfo();
        place.name = coordinateId;
        place.description = "Ume-no-yu";
        place.position = new LatLng(35.7128, 139.7947);
        // The place is passed in serializable form under the "geo_info" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipForGeoObjectActivity.class).putExtra("geo_info", place.toSerializable());
        TipForGeoObjectActivity activity = Robolectric.buildActivity(TipForGeoObjectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds. A timeout returns without error, so the
        // assertion after the call reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
