/*
 * Drives the map activity through Host, a subclass that exposes its GoogleMap, against a backend
 * on port 8765: EULA, markers, info window, ads and the option to remove them, the launch
 * announcement, place search and the coupon menu. setUp grants the location permissions with both
 * providers off, and stores a camera over Tokyo plus a last interstitial 48 hours back. Tests
 * about ads call agreedBeforeStart before building the activity, so the application starts the ads
 * library as on a later launch. await polls with a 20 second limit, and dialogOf finds a dialog of
 * a given fragment type. tearDown clears the test purchases so a bought option does not carry into
 * later tests.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.lanrelia.geoobjectmap.BaseMapApplication;
import com.lanrelia.geoobjectmap.DisableAdsActivity;
import com.lanrelia.geoobjectmap.EULADialogFragment;
import com.lanrelia.geoobjectmap.GeoMapActivity;
import com.lanrelia.geoobjectmap.LaunchDialogFragment;
import com.lanrelia.geoobjectmap.LocationListDialog;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.PermissionChecks;
import com.lanrelia.geoobjectmap.SimpleWebViewActivity;
import com.lanrelia.geoobjectmap.ViewIds;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The map screen: start, EULA, places from the backend as markers, the info window, and its ads. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** The map screen, with its map at hand for the taps a user makes. */
    public static class Host extends SentoMapActivity {
        /**
         * Returns the activity's map field, which is null until the map is ready; callers test for
         * null inside await.
         */
        GoogleMap map() {
            return map;
        }
    }

    private HttpServer server;
    private Context app;

    /** The backend on the port the app's URL setting names; location granted but off, the camera over Tokyo. */
    @Before
    public void setUp() throws Exception {
        if (server == null) server = backend.Server.startWhenFree(8765);
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecks.permissions);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The camera is stored as latitude and longitude strings with a float zoom; the last
        // interstitial lies 172,800,000 ms (48 hours) back, so the next one counts as the day's
        // first.
        app.getSharedPreferences("map", Context.MODE_PRIVATE).edit().putString("last_map_camera_lat", "35.65")
                .putString("last_map_camera_lng", "139.72").putFloat("last_map_camera_zoom", 10f)
                .putLong("interstitial_ad_last_shown_time", System.currentTimeMillis() - 1000L * 60 * 60 * 48).commit();
    }

    /** The EULA agreed on an earlier run: the application starts the ads library as it does then. */
    private void agreedBeforeStart() {
        // The agreement flag's key names the EULA version it belongs to.
        app.getSharedPreferences("map", Context.MODE_PRIVATE).edit().putBoolean("is_eula_2.0_agreed", true).commit();
        ((BaseMapApplication) app).initAds();
    }

    @After
    public void tearDown() {
        server.stop(0);
        BillingClient.testPurchases.clear();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round fails the test if the 20 second limit has passed, otherwise idles the looper
        // and sleeps 10 ms; one more idle after success handles work posted by the change just
        // seen.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialogOf(Activity activity, Class<? extends DialogFragment> type) {
        // Casts the activity to Host, so any other activity throws ClassCastException; returns the
        // first fragment of the type whose dialog exists, or null.
        for (Fragment f : ((Host) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) return (AlertDialog) ((DialogFragment) f).getDialog();
        }
        return null;
    }

    @Test
    public void startsWithTheEulaThenShowsThePlacesOfTheVisibleBoxAsMarkers() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Idling commits the EULA dialog fragment so dialogOf can find it.
        ShadowLooper.idleMainLooper();
        AlertDialog eula = dialogOf(host, EULADialogFragment.class);
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((BaseMapApplication) host.getApplication()).isEulaAgreed());

        // The box 35.47..35.83 x 139.54..139.90 holds the five seeded places, far enough apart to show one by one.
        await(() -> host.map() != null && host.map().getMarkers().size() == 5);
        List<Marker> markers = host.map().getMarkers();
        // findGeoObject maps a marker back to the place data it was drawn from.
        MapItemData first = host.findGeoObject(markers.get(0));
        assertEquals(first.name, markers.get(0).getTitle());
        assertTrue(first.position.latitude > 35.47 && first.position.latitude < 35.83);
    }

    @Test
    public void aMarkersInfoWindowShowsThePlaceAndItsClickOpensTheDetailScreen() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        await(() -> host.map() != null && !host.map().getMarkers().isEmpty());
        Marker marker = host.map().getMarkers().get(0);
        MapItemData place = host.findGeoObject(marker);

        // The marker click opens its info window, and the info window click starts the detail
        // screen.
        host.map().performMarkerClick(marker);
        assertTrue(marker.isInfoWindowShown());
        host.map().performInfoWindowClick(marker);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SentoInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(place.name, ((MapItemData.SerializableMapItemData) started.getSerializableExtra("geo_info")).name);
        // The flag is false because the detail screen is opened from the map itself.
        assertFalse(started.getBooleanExtra("is_show_view_on_map_button", true));
        // The tap was counted for the ranking upload.
        assertTrue(app.getSharedPreferences("map", Context.MODE_PRIVATE).getString("map_marker_pin_tap_data", "").startsWith(place.name + ","));
    }

    @Test
    public void withTheOptionNotBoughtTheSelectedNetworksAdsLoadAndBuyingItClearsThem() throws Exception {
        agreedBeforeStart();
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        RelativeLayout banner = host.findViewById(ViewIds.footerBannerAdParent);
        RelativeLayout rectangle = host.findViewById(ViewIds.drawerBottomRectangleAdParent);
        // Both ad slots must receive an AdView before the checks below run.
        await(() -> banner.getChildCount() > 0 && rectangle.getChildCount() > 0);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(rectangle.getChildAt(0) instanceof AdView);

        // The interstitial was loaded: returning from the detail screen shows it (the day's first), the skip count starts again.
        host.onActivityResult(101, Activity.RESULT_OK, null);
        assertEquals(0, app.getSharedPreferences("map", Context.MODE_PRIVATE).getInt("interstitial_ad_skip_number", -1));

        // With the remove-ads subscription bought, the lifecycle round trip lets the activity see
        // the purchase, and the await requires both ad slots to be emptied.
        BillingClient.testPurchases.add(new Purchase(Collections.singletonList(host.getString(R.string.sku_id_of_disabling_ads_subscription)), Purchase.PurchaseState.PURCHASED, true));
        controller.pause().stop().start().resume();
        await(() -> banner.getChildCount() == 0 && rectangle.getChildCount() == 0);
    }

    /** Returns from the detail screen until an interstitial has been shown (the skip count starts again) and closed. */
    private static void returnsUntilAnInterstitial(Host host) {
        // Stops once the skip count reads 0 or after five returns: returns counts 1 to 4 and loops
        // again, and stops at 5; the assert then fails if no interstitial reset the count.
        android.content.SharedPreferences prefs = host.getSharedPreferences("map", Context.MODE_PRIVATE);
        int returns = 0;
        do {
            host.onActivityResult(101, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
        } while (prefs.getInt("interstitial_ad_skip_number", -1) != 0 && ++returns < 5);
        assertEquals(0, prefs.getInt("interstitial_ad_skip_number", -1));
    }

    @Test
    public void theSecondInterstitialRecommendsTheSubscriptionThenOnlyEveryThirtyDays() throws Exception {
        agreedBeforeStart();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        await(() -> ((RelativeLayout) host.findViewById(ViewIds.footerBannerAdParent)).getChildCount() > 0);
        String tag = GeoMapActivity.TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION;

        returnsUntilAnInterstitial(host);
        // The first interstitial brings no recommendation.
        assertNull(host.getSupportFragmentManager().findFragmentByTag(tag));
        returnsUntilAnInterstitial(host);
        await(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment recommendation = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) recommendation.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DisableAdsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper();

        returnsUntilAnInterstitial(host);
        assertNull(host.getSupportFragmentManager().findFragmentByTag(tag));
        BaseMapApplication geoApp = (BaseMapApplication) host.getApplication();
        // Moving pendingTimestamp back 2,592,000,000 ms (30 days) makes the interval appear to
        // have passed without waiting.
        geoApp.pendingTimestamp -= 1000L * 60 * 60 * 24 * 30;
        returnsUntilAnInterstitial(host);
        await(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    @Test
    public void theLaunchAnnouncementIsShownAndMarkedAndItsButtonJumpsToThePlaceWithItsInfoWindowOpen() throws Exception {
        agreedBeforeStart();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // idleFor advances the looper clock by 200 ms each round, so delayed posts run; after 100
        // rounds without a dialog, the assertion below fails.
        for (int i = 0; i < 100 && dialogOf(host, LaunchDialogFragment.class) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        AlertDialog announcement = dialogOf(host, LaunchDialogFragment.class);
        assertEquals("New this week: Midori Onsen in Kamata.", shadowOf(announcement).getMessage().toString());
        announcement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The place is looked up (get_just_one_object), the map moves there and opens its window once its marker is drawn.
        await(() -> {
            // A marker's title is the place's name field, which for place 5 is "5".
            for (Marker m : host.map().getMarkers()) if ("5".equals(m.getTitle()) && m.isInfoWindowShown()) return true;
            return false;
        });
        // The shown announcement's id is stored so it is marked as displayed.
        assertEquals("1", app.getSharedPreferences("map", Context.MODE_PRIVATE).getString("last_displayed_launch_dialog_id", null));
    }

    /** The host has no geocoding service (Robolectric's Geocoder would wait a minute for one): no addresses. */
    @Implements(Geocoder.class)
    public static class NoAddressGeocoder {
        /**
         * Returns an empty list at once, so the search relies only on the places the backend
         * returns.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return new ArrayList<>();
        }
    }

    @Test
    @Config(shadows = NoAddressGeocoder.class)
    public void aPlaceNameSearchListsThePlacesFoundAndChoosingOneOpensItsInfoWindow() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ((EditText) host.findViewById(ViewIds.searchEdit)).setText("みどり");
        host.findViewById(ViewIds.searchButton).performClick();
        await(() -> dialogOf(host, LocationListDialog.class) != null);
        AlertDialog list = dialogOf(host, LocationListDialog.class);
        // Only one backend place matches the search text.
        assertEquals(1, list.getListView().getCount());
        assertEquals("みどり温泉", list.getListView().getItemAtPosition(0));

        shadowOf(list).clickOnItem(0);
        await(() -> {
            for (Marker m : host.map().getMarkers()) if ("5".equals(m.getTitle()) && m.isInfoWindowShown()) return true;
            return false;
        });
    }

    @Test
    public void theCouponMenuAsksTheBackendForThePageAndOpensIt() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(host).clickMenuItem(R.id.menu_map_coupon);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page address comes from the backend and points at the same local server.
        assertEquals("http://127.0.0.1:8765/coupon", page.getStringExtra("web_page_url"));
    }
}
