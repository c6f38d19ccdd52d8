/*
 * Runs GeoInfoActivity under Robolectric through DetailHost, against an HTTP server that is
 * started before and stopped after each test. It checks loading and posting comments, posting a
 * picture, keeping the form across re-creation, likes, reporting and blocking, removal requests,
 * stamping by distance, the ad-free offer, and error messages. Each test opens the screen with
 * open(), which passes the place as the "geo_info" extra, and then drives views and dialogs
 * directly. Results arrive asynchronously, so tests poll with waitFor, which idles the main looper
 * between checks. Each test then asserts, because waitFor itself never fails.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelia.geoobjectmap.BaseMapApplication;
import com.lanrelia.geoobjectmap.Comment;
import com.lanrelia.geoobjectmap.CommentListAdapter;
import com.lanrelia.geoobjectmap.DisableAdsActivity;
import com.lanrelia.geoobjectmap.GeoDatabaseHelper;
import com.lanrelia.geoobjectmap.GeoInfoActivity;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.YesNoDialogFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The place detail screen (GeoInfoActivity) against the backend stand-in. SentoInfoActivity, the app's
 * subclass, does not compile yet (it names the map and edit screens), so the screen runs here under
 * DetailHost, which answers the four abstract methods as SentoInfoActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    /**
     * The accessors at the end expose the protected geoInfo, so tests can read the place's like
     * count and coordinates.
     */
    public static class DetailHost extends GeoInfoActivity {
        @Override
        protected MapItemData analyzeGeoObjectXML(InputStream in) throws org.xmlpull.v1.XmlPullParserException, InterruptedException,
                com.lanrelia.geoobjectmap.PostFailures.GeoObjectException {
            // A reply with zero or several places, or one that fails to parse, yields null instead
            // of an exception.
            try {
                List list = GeoObjectXmlParser.parseGeoObjects(in);
                return list.size() == 1 ? (MapItemData) list.get(0) : null;
            } catch (com.lanrelia.geoobjectmap.PostFailures.GeoObjectParseException e) {
                return null;
            }
        }
        /**
         * Empty intents are enough, because no test follows these screens.
         */
        @Override protected Intent getEditActivityIntent() { return new Intent(); }
        @Override protected Intent getGeoMapActivityIntent() { return new Intent(); }
        @Override protected String createShareText() { return geoInfo.description; }
        int geoInfoLikes() { return geoInfo.sortOrder; }
        double geoInfoLatitude() { return geoInfo.latitude; }
        double geoInfoLongitude() { return geoInfo.longitude; }
    }

    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        // Port 8765 for each test; serverErrorsAndAnUnreachableServerShowTheirMessages stops it
        // and starts a replacement.
        server = backend.Server.startWhenFree(8765);
    }

    @After
    public void stopBackend() {
        // A delay of 0 stops the server at once, so the next test can start its own.
        server.stop(0);
    }

    @Test
    public void opensWithThePlaceLoadsItsCommentsAndAPostedCommentComesBackOnTheNextRequest() throws Exception {
        DetailHost activity = open(EditScreenTest.place("1"), null);
        assertEquals("梅の湯", text(activity.findViewById(com.lanrelia.geoobjectmap.R.id.main_text)));
        // The footer banner leaves the place's header its room on the screen.
        assertTrue(activity.findViewById(com.lanrelia.geoobjectmap.R.id.main_text).getHeight() > 0);
        CommentListAdapter adapter = adapter(activity);
        // Comments load asynchronously after the screen opens, so the count is polled before it is
        // captured.
        waitFor(() -> adapter.getCommentCount() > 0);
        int before = adapter.getCommentCount();
        assertTrue(before > 0);

        activity.findViewById(com.lanrelia.geoobjectmap.R.id.write_fragment_switch).performClick();
        // Idling runs the fragment transaction that shows the write form, so its fields exist
        // before text is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(com.lanrelia.geoobjectmap.R.id.user_name_edit)).setText("Hanako");
        ((EditText) activity.findViewById(com.lanrelia.geoobjectmap.R.id.comment_edit)).setText("Hot water, kind owner.");
        activity.findViewById(com.lanrelia.geoobjectmap.R.id.post_comment_button).performClick();
        // Waits for exactly one more comment, which proves the list was reloaded after the post.
        waitFor(() -> adapter.getCommentCount() == before + 1);
        // The newest comment is at index 0.
        Comment newest = (Comment) adapter.getItem(0);
        assertEquals("Hot water, kind owner.", newest.text);
        assertEquals("Hanako", newest.userName);
        assertEquals("3", newest.reputation);
        // A successful post clears the comment field.
        assertEquals("", text(activity.findViewById(com.lanrelia.geoobjectmap.R.id.comment_edit)));
    }

    @Test
    public void aPictureFromTheGalleryIsPostedWithTheComment() throws Exception {
        DetailHost activity = open(EditScreenTest.place("4"), null);
        // Storage permissions are granted before tapping the picture button, so the source chooser
        // appears instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(com.lanrelia.geoobjectmap.R.id.write_fragment_switch).performClick();
        activity.findViewById(com.lanrelia.geoobjectmap.R.id.add_picture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog source = (AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof com.lanrelia.geoobjectmap.SelectPictureSourceDialogFragment).findFirst().get()).getDialog();
        // Index 1 is the second source in the chooser; the next assertion checks that it starts an
        // ACTION_GET_CONTENT pick.
        shadowOf(source).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        java.io.File png = new java.io.File(activity.getCacheDir(), "picked.png");
        // The Base64 bytes are written to picked.png in the cache dir, and the file's Uri is
        // returned as the pick result.
        java.nio.file.Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(com.lanrelia.geoobjectmap.R.id.comment_edit)).setText("With a picture.");
        activity.findViewById(com.lanrelia.geoobjectmap.R.id.post_comment_button).performClick();
        CommentListAdapter adapter = adapter(activity);
        waitFor(() -> adapter.getCommentCount() > 0 && "With a picture.".equals(((Comment) adapter.getItem(0)).text));
        // The posted comment comes back with one picture attached.
        assertEquals(1, ((Comment) adapter.getItem(0)).pictures.size());
    }

    @Test
    public void theCommentFormSurvivesRecreationWhenTheStoredIconNoLongerExists() throws Exception {
        // Stores an icon name under user_icon_name before the screen opens, so the form is built
        // with that stored icon name.
        RuntimeEnvironment.getApplication().getSharedPreferences("map", 0).edit().putString("user_icon_name", "user_icon_removed").commit();
        ActivityController<DetailHost> controller = Robolectric.buildActivity(DetailHost.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailHost.class).putExtra("geo_info", EditScreenTest.place("3"))).setup();
        controller.get().findViewById(com.lanrelia.geoobjectmap.R.id.write_fragment_switch).performClick();
        ((EditText) controller.get().findViewById(com.lanrelia.geoobjectmap.R.id.comment_edit)).setText("Half written.");
        // recreate destroys and rebuilds the activity. The half-written text must be restored in
        // the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Half written.", text(controller.get().findViewById(com.lanrelia.geoobjectmap.R.id.comment_edit)));
    }

    @Test
    public void likingThePlaceAndACommentUpdatesTheCountsAndTheLocalLikes() throws Exception {
        DetailHost activity = open(EditScreenTest.place("2"), null);
        GeoDatabaseHelper db = GeoDatabaseHelper.getInstance(activity);
        TextView count = activity.findViewById(com.lanrelia.geoobjectmap.R.id.like_count_text_view);
        // The starting like count comes from the place's sortOrder.
        int likes = activity.geoInfoLikes();
        activity.findViewById(com.lanrelia.geoobjectmap.R.id.like_button_view_group).performClick();
        // The like is recorded in the local database as well as on the server, and both results
        // are awaited.
        waitFor(() -> db.hasGeoObjectLike("2"));
        assertTrue(db.hasGeoObjectLike("2"));
        waitFor(() -> String.valueOf(likes + 1).equals(text(count)));
        assertEquals(String.valueOf(likes + 1), text(count));

        CommentListAdapter adapter = adapter(activity);
        waitFor(() -> adapter.getCommentCount() > 0);
        Comment comment = (Comment) adapter.getItem(0);
        int commentLikes = comment.likeCount;
        ListView list = activity.findViewById(com.lanrelia.geoobjectmap.R.id.option_list_view);
        // With a null convertView, getView builds a new row, so its like view can be clicked
        // outside the list.
        View row = adapter.getView(0, null, list);
        row.findViewById(com.lanrelia.geoobjectmap.R.id.like_comment_info).performClick();
        // Waits for both the local record and the in-memory count on the Comment object.
        waitFor(() -> db.hasCommentLike(comment.id) && comment.likeCount == commentLikes + 1);
        assertTrue(db.hasCommentLike(comment.id));
        assertEquals(commentLikes + 1, comment.likeCount);
        // A freshly built row shows the new count, so the adapter reads it from the updated
        // Comment.
        assertEquals(String.valueOf(commentLikes + 1), text(adapter.getView(0, null, list).findViewById(com.lanrelia.geoobjectmap.R.id.like_comment_count)));
    }

    @Test
    public void aLongPressedCommentCanBeReportedToTheServerAndBlockedOnThisDevice() throws Exception {
        DetailHost activity = open(EditScreenTest.place("1"), null);
        CommentListAdapter adapter = adapter(activity);
        waitFor(() -> adapter.getCommentCount() > 0);
        ListView list = activity.findViewById(com.lanrelia.geoobjectmap.R.id.option_list_view);
        Comment comment = (Comment) adapter.getItem(0);

        // A long press on the row opens the operation menu, tagged
        // CommentOperationListDialogFragment.
        adapter.getView(0, null, list).performLongClick();
        chooseOperation(activity, "Report this comment");
        confirm(activity, "ReportCommentDialogFragment");
        waitFor(() -> toastShown("Reported. Thank you."));
        assertTrue(toastShown("Reported. Thank you."));

        adapter.getView(0, null, list).performLongClick();
        chooseOperation(activity, "Block this comment");
        confirm(activity, "BlockCommentDialogFragment");
        // No wait is needed here, because blocking is checked right after confirming.
        assertTrue(GeoDatabaseHelper.getInstance(activity).isCommentBlocked(comment.id));
        // After blocking, the row shows the blocked text instead of the comment.
        assertEquals("This comment is blocked.", text(adapter.getView(0, null, list)));
    }

    private static void chooseOperation(GeoInfoActivity activity, String label) {
        // Idles first, so the menu dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CommentOperationListDialogFragment")).getDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks every item whose label matches exactly; no click happens if none matches.
            if (label.equals(items.getItem(i).toString())) shadowOf(menu).clickOnItem(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(GeoInfoActivity activity, String tag) {
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlacesRemovalIsRequestedOncePerDevice() throws Exception {
        DetailHost activity = open(EditScreenTest.place("5"), null);
        // Two rounds on the same place: the first must show the sent message, the second the
        // already-asked message.
        for (int i = 0; i < 2; i++) {
            activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.lanrelia.geoobjectmap.R.id.menu_item_request_removing));
            shadowOf(Looper.getMainLooper()).idle();
            confirm(activity, "remove_request_removing_geo_object");
            String expected = i == 0 ? "Your removal request has been sent." : "You have already asked for this place to be removed.";
            waitFor(() -> toastShown(expected));
            assertTrue(toastShown(expected));
        }
    }

    @Test
    public void aStampIsGivenByTheDevicesPositionWithin200mOfThePlace() throws Exception {
        DetailHost activity = open(EditScreenTest.place("3"), null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GeoDatabaseHelper db = GeoDatabaseHelper.getInstance(activity);
        View stamp = activity.findViewById(com.lanrelia.geoobjectmap.R.id.header_btn_stamp);

        // 5 km north of the place.
        stampAt(activity, stamp, activity.geoInfoLatitude() + 0.045, activity.geoInfoLongitude());
        assertFalse(db.hasStamps("3"));
        // The refusal is read from the message argument of the shown dialog fragment.
        assertEquals("You are too far away. Come within 200m of the place to stamp it.", latestDialogMessage(activity));

        // 30 m away.
        stampAt(activity, stamp, activity.geoInfoLatitude() + 0.00027, activity.geoInfoLongitude());
        assertTrue(db.hasStamps("3"));
        // The stamp button's text changes to Stamped once the stamp is stored.
        assertEquals("Stamped", text(stamp));
    }

    @Test
    public void theSecondInterstitialLeadsToTheAdFreeOfferWhoseYesOpensTheDisableAdsScreen() throws Exception {
        BaseMapApplication app = (BaseMapApplication) RuntimeEnvironment.getApplication();
        // 7 × 24 × 3600 × 1000 = 604800000 ms before now.
        long aWeekAgo = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
        // The interstitial's last-shown time is set a week back before the screen opens.
        app.getSharedPreferences("map", 0).edit().putLong("interstitial_ad_last_shown_time", aWeekAgo).commit();
        DetailHost first = open(EditScreenTest.place("1"), "admob");
        // The first open shows no ad-free offer and leaves retryCount at 1.
        assertNull(first.getSupportFragmentManager().findFragmentByTag(GeoInfoActivity.TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION));
        assertEquals(1, app.retryCount);

        // The next day the first interstitial is shown again.
        app.getSharedPreferences("map", 0).edit().putLong("interstitial_ad_last_shown_time", aWeekAgo).commit();
        DetailHost second = open(EditScreenTest.place("1"), "admob");
        waitFor(() -> second.getSupportFragmentManager().findFragmentByTag(GeoInfoActivity.TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION) != null);
        YesNoDialogFragment offer = (YesNoDialogFragment) second.getSupportFragmentManager().findFragmentByTag(GeoInfoActivity.TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION);
        assertNotNull(offer);
        // The application holds a pendingTimestamp while the offer is open.
        assertNotNull(app.pendingTimestamp);
        ((AlertDialog) offer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(second).getNextStartedActivity();
        // Yes on the offer starts DisableAdsActivity.
        assertEquals(DisableAdsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void serverErrorsAndAnUnreachableServerShowTheirMessages() throws Exception {
        MapItemData.SerializableMapItemData gone = EditScreenTest.place("4");
        // The place's name is replaced with 9999, so the detail request returns an error and the
        // download-failed toast appears.
        gone.name = "9999";
        DetailHost activity = open(gone, null);
        waitFor(() -> toastShown("Download failed. Please try again."));
        assertTrue(toastShown("Download failed. Please try again."));

        activity.findViewById(com.lanrelia.geoobjectmap.R.id.write_fragment_switch).performClick();
        // The post is sent with an empty form and must show the generic failure toast.
        activity.findViewById(com.lanrelia.geoobjectmap.R.id.post_comment_button).performClick();
        waitFor(() -> toastShown("Failed."));
        assertTrue(toastShown("Failed."));

        // With the server stopped, a like request cannot connect.
        server.stop(0);
        activity.findViewById(com.lanrelia.geoobjectmap.R.id.like_button_view_group).performClick();
        waitFor(() -> toastShown("Could not connect to the server."));
        assertTrue(toastShown("Could not connect to the server."));
        // A new server is started so stopBackend has one to stop.
        server = backend.Server.start(0);
    }


    /**
     * adName is null in most tests; the ad test passes "admob". setup runs the activity's start-up
     * callbacks, and idling lets posted work run.
     */
    private static DetailHost open(MapItemData.SerializableMapItemData geoInfo, String adName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailHost.class)
                .putExtra("geo_info", geoInfo).putExtra("ad_name", adName);
        DetailHost activity = Robolectric.buildActivity(DetailHost.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CommentListAdapter adapter(GeoInfoActivity activity) {
        ListView list = activity.findViewById(com.lanrelia.geoobjectmap.R.id.option_list_view);
        // The ListView wraps the adapter in a HeaderViewListAdapter because it has header or
        // footer views, so the comment adapter is unwrapped. The cast fails if the list has none.
        return (CommentListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The device is at the given point (GPS on, a fresh and accurate fix), and the user taps the stamp button. */
    private static void stampAt(GeoInfoActivity activity, View stamp, double lat, double lng) {
        // Accuracy 10 m and the current time make the fix both accurate and fresh.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The provider is enabled before the location is simulated, and the stamp button is tapped
        // only after that.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        stamp.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage(GeoInfoActivity activity) {
        String message = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The last fragment whose arguments hold a message wins. If none does, the result is
            // null.
            if (f.getArguments() != null && f.getArguments().getString("message") != null) message = f.getArguments().getString("message");
        }
        return message;
    }

    private static boolean toastShown(String text) {
        // True if any toast shown so far in this test had exactly this text.
        return ShadowToast.showedToast(text);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 s in total. On timeout it returns quietly and
        // leaves the failure to the caller's assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
