/*
 * Exercises the timeline, ranking, stamp and favourite list activities against a backend on port
 * 8765, acting as a user would and checking what they load, show and start. Before each test the
 * static instance fields of both database helpers are cleared by reflection and a server is
 * started; after it, the server is stopped. Data is seeded either over HTTP through post and
 * fields or directly through the helpers. Activities load asynchronously, so each check polls with
 * waitFor, which idles the main looper between sleeps. rowText builds a row through the adapter to
 * read it, and waitForStarted polls for the next started activity's intent.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.lanrelia.geoobjectmap.Comment;
import com.lanrelia.geoobjectmap.CommentListAdapter;
import com.lanrelia.geoobjectmap.GeoDatabaseHelper;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.MultipartUploader;
import com.lanrelia.geoobjectmap.R;
import com.lanrelia.geoobjectmap.StoragePaths;
import com.lanrelia.geoobjectmap.YesNoDialogFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The list screens (timeline, ranking, my stamps, favourites) against the backend stand-in, as the map's menu opens
 * them. They name SentoInfoActivity, which compiles together with the map screen, so this class waits in pom.xml's
 * testExcludes until then.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Set to null by the test that takes the port over itself, so stopBackend does not stop it
     * twice.
     */
    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        // Each test runs in a new application, so the database singletons start again.
        for (Class<?> helper : new Class<?>[]{GeoDatabaseHelper.class, FavoriteDatabaseHelper.class}) {
            // getDeclaredField throws NoSuchFieldException if a helper has no field named
            // instance, failing every test in setup.
            Field instance = helper.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = backend.Server.startWhenFree(8765);
    }

    @After
    public void stopBackend() {
        if (server != null) server.stop(0);
    }

    @Test
    public void timelineShowsTheNewestCommentsFirstAndTheContinueButtonLoadsTheNextPage() throws Exception {
        // The checks below expect 10 comments on the first page and 12 once the next page has
        // loaded with nothing after, so these six join six comments the backend already holds.
        for (int i = 1; i <= 6; i++) {
            post("cmd", "post_comment", "coodinate_id", "2", "comment", "New " + i, "reputation", "4", "user_name", "Aki");
        }
        SentoTimelineActivity activity = Robolectric.buildActivity(SentoTimelineActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.timeline_list_view);
        // After a footer view is added, ListView.getAdapter returns a wrapper, so the adapter
        // under test is unwrapped to read its comments.
        CommentListAdapter adapter = (CommentListAdapter) ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
        View more = activity.findViewById(R.id.footer_btn_continue);
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(10, adapter.getCommentCount());
        assertEquals("New 6", ((Comment) adapter.getItem(0)).text);
        // Each comment carries the name of the place it belongs to, here the backend's name for
        // place 2.
        assertEquals("桜湯温泉", ((Comment) adapter.getItem(0)).belongingGeoObjectName);

        more.performClick();
        View noMore = activity.findViewById(R.id.footer_text_no_comment);
        waitFor(() -> noMore.getVisibility() == View.VISIBLE);
        assertEquals(12, adapter.getCommentCount());
        // Strictly falling ids across the whole list show that the list is newest first, with no
        // duplicate or gap in order where the two pages join.
        for (int i = 1; i < 12; i++) {
            assertTrue(Integer.parseInt(((Comment) adapter.getItem(i - 1)).id) > Integer.parseInt(((Comment) adapter.getItem(i)).id));
        }
        assertEquals(View.GONE, more.getVisibility());

        Comment newest = (Comment) adapter.getItem(0);
        int likes = newest.likeCount;
        // A fresh row is built for item 0 and its like control is clicked; the count changes only
        // after the request's result reaches the main looper, hence the wait.
        adapter.getView(0, null, list).findViewById(R.id.like_comment_info).performClick();
        waitFor(() -> newest.likeCount == likes + 1);
        assertEquals(likes + 1, newest.likeCount);
        assertTrue(GeoDatabaseHelper.getInstance(activity).hasCommentLike(newest.id));
        // Building the row again shows the new count is bound from the updated Comment, not only
        // changed in the old row.
        assertEquals(String.valueOf(likes + 1), rowText(list, 0, R.id.like_comment_count));
    }

    @Test
    public void rankingListsThePlacesInTheBackendsOrderAndATapOpensTheDetailScreen() throws Exception {
        List<String> expected = new ArrayList<>();
        // The expected order is fetched from the backend directly and parsed with the same parser,
        // so the ranking is not written into the test.
        HttpURLConnection conn = new MultipartUploader().upload(StoragePaths.getDataPath(RuntimeEnvironment.getApplication()),
                fields("cmd", "get_ranking_of_geo_objects"));
        for (Object o : GeoObjectXmlParser.parseGeoObjects(conn.getInputStream())) expected.add(((MapItemData) o).description);

        SentoRankingActivity activity = Robolectric.buildActivity(SentoRankingActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ranking_list_view);
        // waitFor gives up silently after about ten seconds; a list that never fills fails at the
        // comparisons below.
        waitFor(() -> list.getAdapter().getCount() == expected.size());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < expected.size(); i++) shown.add(((MapItemData) list.getAdapter().getItem(i)).description);
        assertEquals(expected, shown);
        // At least three places are required so that the checks on the first and second rows have
        // real data.
        assertTrue(expected.size() > 2);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("1", text(first.findViewById(R.id.ranking_position_text)));
        assertEquals(expected.get(0), text(first.findViewById(R.id.ranking_information_text)));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ranking_crown_image).getVisibility());
        assertEquals("2", text(second.findViewById(R.id.ranking_position_text)));
        assertEquals(View.GONE, second.findViewById(R.id.ranking_crown_image).getVisibility());

        // Clicks position 1 with id 1, the second place in the ranking.
        list.performItemClick(second, 1, 1);
        Intent detail = waitForStarted(activity);
        assertEquals(SentoInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(shown.get(1), ((MapItemData.SerializableMapItemData) detail.getSerializableExtra("geo_info")).description);
    }

    @Test
    public void myStampsListTheStoredStampsNewestFirstAndATapRefreshesTheRowAndOpensThePlace() throws Exception {
        GeoDatabaseHelper db = GeoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The 5 ms sleep keeps the two stamps apart in time, so "Old name", added last, comes
        // first in the newest-first list.
        db.addStamp("1", "梅の湯", null);
        Thread.sleep(5);
        db.addStamp("3", "Old name", null);
        MySentoStampListActivity activity = Robolectric.buildActivity(MySentoStampListActivity.class).setup().get();
        assertEquals("Stamps: 2", text(activity.findViewById(R.id.number_of_stamps)));
        ListView list = activity.findViewById(R.id.stamp_list);
        assertEquals("Old name", rowText(list, 0, R.id.stamp_list_item_title));
        assertEquals("梅の湯", rowText(list, 1, R.id.stamp_list_item_title));

        // Tapping a stamp fetches place 3 from the backend: the intent carries the backend's
        // current name, and the row's stored title "Old name" is replaced by it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = waitForStarted(activity);
        assertEquals(SentoInfoActivity.class.getName(), detail.getComponent().getClassName());
        MapItemData.SerializableMapItemData info = (MapItemData.SerializableMapItemData) detail.getSerializableExtra("geo_info");
        assertEquals("3", info.name);
        assertEquals("新宿スパ寿", info.description);
        assertEquals("新宿スパ寿", rowText(list, 0, R.id.stamp_list_item_title));
    }

    @Test
    public void favouritesListTheStoredRowsOpenAPlaceAndALongPressRemovesOne() throws Exception {
        FavoriteDatabaseHelper db = FavoriteDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Place 2 is inserted after place 5, so it is row 0 and place 5 is row 1.
        db.insert("5", "みどり温泉", null);
        Thread.sleep(5);
        db.insert("2", "桜湯温泉", null);
        Activity activity = Robolectric.buildActivity(FavoriteGeoObjectListActivity.class).setup().get();
        assertEquals("Favourites: 2", text(activity.findViewById(R.id.activity_FavoriteGeoObjectList_TextView_numOfFavorite)));
        ListView list = activity.findViewById(R.id.activity_FavoriteGeoObjectList_ListView_favoriteList);
        assertEquals("桜湯温泉", rowText(list, 0, R.id.view_listItemFavoriteGeoObject_TextView_pointName));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent detail = waitForStarted(activity);
        assertEquals(SentoInfoActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", ((MapItemData.SerializableMapItemData) detail.getSerializableExtra("geo_info")).name);

        View row = list.getAdapter().getView(0, null, list);
        // The listener is called directly with row 0, place 2; idling then lets the dialog
        // fragment's transaction commit so findFragmentByTag can find it.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        YesNoDialogFragment dialog = (YesNoDialogFragment) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("tag_yes_no_dialog_for_removing_favorite_geo_object");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes only the long-pressed row, leaving place 5 both in the database and
        // at the top of the list.
        assertEquals(1, db.count());
        assertFalse(db.existsByCoordinateId("2"));
        assertEquals("Favourites: 1", text(activity.findViewById(R.id.activity_FavoriteGeoObjectList_TextView_numOfFavorite)));
        assertEquals("みどり温泉", rowText(list, 0, R.id.view_listItemFavoriteGeoObject_TextView_pointName));
        // Removal sets is_geo_edited in the result intent, so the activity that opened the list
        // learns that favourites changed.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_geo_edited", false));
    }

    @Test
    public void aPlaceGoneFromTheMapAndAnUnreachableServerEachShowTheirMessage() throws Exception {
        // Place 999 is unknown to the backend, so the tap shows a toast and starts no activity.
        GeoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addStamp("999", "Closed bath", null);
        MySentoStampListActivity activity = Robolectric.buildActivity(MySentoStampListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.stamp_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This place has been removed from the map.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clearing the field keeps stopBackend from stopping a server that is already stopped.
        server.stop(0);
        server = null;
        // The port now drops every connection unanswered, as a server out of reach does.
        try (ServerSocket dead = new ServerSocket(8765)) {
            Thread dropper = new Thread(() -> {
                try {
                    while (true) dead.accept().close();
                } catch (Exception closed) {
                }
            });
            dropper.start();
            SentoRankingActivity ranking = Robolectric.buildActivity(SentoRankingActivity.class).setup().get();
            waitFor(() -> "Could not connect to the server.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Could not connect to the server.", ShadowToast.getTextOfLatestToast());
            // A failed connection leaves the ranking adapter empty.
            assertEquals(0, ((ListView) ranking.findViewById(R.id.ranking_list_view)).getAdapter().getCount());
        }
    }

    /**
     * Every request carries app_api_key "test", then the arguments as key, value pairs; a
     * duplicate key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> fields(String... kv) {
        Map<String, String> map = new HashMap<>();
        map.put("app_api_key", "test");
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    private static void post(String... kv) throws Exception {
        HttpURLConnection conn = new MultipartUploader().upload(StoragePaths.getDataPath(RuntimeEnvironment.getApplication()), fields(kv));
        // Reading the whole body waits for the server's answer, so each post completes before the
        // next and the comments are stored in order.
        conn.getInputStream().readAllBytes();
        conn.disconnect();
    }

    private static String rowText(ListView list, int position, int id) {
        Adapter adapter = list.getAdapter();
        // A null convertView builds a new row from the adapter's current data, so the text
        // reflects the data, not what was last drawn on screen.
        return text(adapter.getView(position, null, list).findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Intent waitForStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one-slot array keeps the
        // first intent found for the return.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    /**
     * The condition is tested before each sleep; after 200 rounds of 50 ms, about ten seconds, the
     * method returns without failing and leaves the failure to the caller's asserts.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
