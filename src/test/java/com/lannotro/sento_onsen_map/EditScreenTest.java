/*
 * Drives the post/edit form and the move-position screen under Robolectric against a local HTTP
 * backend, which is started on port 8765 before each test and stopped after it. Most tests build
 * the activity from an Intent carrying a serialized place, fill views or call callbacks directly,
 * and then use submit() to click the button and poll until the activity finishes or shows a toast.
 * Results are checked by querying the backend again through find(). find() posts multipart fields
 * with MultipartUploader and parses the reply with GeoObjectXmlParser, so the parser that reads
 * map data also judges what the form sent. place() builds the input for edit tests the same way.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lanrelia.geoobjectmap.ImageItem;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.MultipartUploader;
import com.lanrelia.geoobjectmap.SelectPictureSourceDialogFragment;
import com.lanrelia.geoobjectmap.SelectableItem;
import com.lanrelia.geoobjectmap.StoragePaths;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The post/edit screen (EditSentoActivity) and the move screen (EditSentoLatLngActivity) against the backend
 * stand-in: what the form sends is read back with the app's own parser.
 */
@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
    /**
     * Backend for the current test; it is created in startBackend and stopped in stopBackend, so
     * each test runs against its own server instance.
     */
    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        // No resource override is installed here, unlike in GeoObjectXmlParserTest, so the
        // activities and find() send requests to the data path of the plain application.
        server = backend.Server.startWhenFree(8765);
    }

    @After
    public void stopBackend() {
        // A zero delay stops the server at once, freeing the port before the next test starts its
        // own server.
        server.stop(0);
    }

    @Test
    public void aNewPlaceIsPostedWithTheFormsValues() throws Exception {
        // A blank place with only a position is serialized as the new-place input; the posted
        // latitude is later checked to come back as 35.68.
        SentoInfo blank = new SentoInfo();
        blank.position = new LatLng(35.68, 139.76);
        EditSentoActivity activity = open(blank.toSerializable(), false);
        // Passing isEdit as false selects the new-place title.
        assertEquals("Post a new place", activity.getTitle().toString());

        edit(activity, R.id.edit_name).setText("Hoshi-no-yu");
        edit(activity, R.id.edit_memo).setText("Stars on the ceiling.");
        fieldOf(activity, R.id.activity_editGeoObject_fragment_phoneNumber).setText("03-1111-2222");
        fieldOf(activity, R.id.activity_editGeoObject_fragment_address).setText("Chiyoda");
        fieldOf(activity, R.id.activity_editGeoObject_fragment_webPage).setText("https://hoshi.example/");
        // Calls the time-picker callback directly with the row's tag and a null picker. The hours
        // run from 22:00 to 2:00 and cross midnight, so the reply below reads the end as 2 + 24 =
        // 26:00.
        activity.onTimeSet("bh1_start", null, 22, 0);
        activity.onTimeSet("bh1_end", null, 2, 0);
        edit(activity, R.id.activity_editGeoObject_edit_holiday).setText("Tuesday");
        // The price is typed with a thousands separator, and the reply below holds 1200, so the
        // comma is stripped before posting.
        fragmentView(activity, R.id.activity_editGeoObject_fragment_price).<EditText>findViewById(R.id.fragment_sentoPricePost_edit_priceAdult).setText("1,200");
        // The cards are clicked in the order VISA, JCB and come back joined as VISA,JCB.
        View cards = fragmentView(activity, R.id.activity_editGeoObject_fragment_creditCard);
        cards.findViewById(R.id.credit_card_post_visa).performClick();
        cards.findViewById(R.id.credit_card_post_jcb).performClick();
        // Yes on sauna reads back as 1 and no on type_iou as -1, the same three-state encoding the
        // parser test checks.
        tick(activity, R.id.activity_editGeoObject_fragment_placeThreeState, "sauna", R.id.check_item_yes);
        tick(activity, R.id.activity_editGeoObject_fragment_springTypeThreeState, "type_iou", R.id.check_item_no);

        submit(activity);
        assertTrue(ShadowToast.showedToast("The place has been posted. Thank you."));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // is_geo_edited tells the caller that the map data changed.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_geo_edited", false));

        // The lookup goes by name because the test knows no coordinate id for a new place; find()
        // asserts that the reply holds exactly one object.
        SentoInfo posted = find("cmd", "get_objects_by_names", "names_to_search", "Hoshi-no-yu");
        // The parser stores the form's values under these fields: name in description, memo in
        // websiteUrl, phone in name2, address in name3, web page in accessInfo, holiday in address
        // and cards in website.
        assertEquals("Hoshi-no-yu", posted.description);
        assertEquals("Stars on the ceiling.", posted.websiteUrl);
        assertEquals("03-1111-2222", posted.name2);
        assertEquals("Chiyoda", posted.name3);
        assertEquals("https://hoshi.example/", posted.accessInfo);
        assertEquals("22:00", posted.openFrom1);
        assertEquals("26:00", posted.openTo1);
        assertEquals("Tuesday", posted.address);
        assertEquals("1200", posted.priceAdult);
        assertEquals("VISA,JCB", posted.website);
        assertEquals(1, posted.sauna);
        assertEquals(-1, posted.typeIou);
        assertEquals(35.68, posted.position.latitude, 1e-9);
    }

    @Test
    public void anEditIsPrefilledAndUpdatesThePlaceWithItsPictures() throws Exception {
        // Place 2 is read from the backend and serialized, so the form is prefilled from exactly
        // what the parser produced.
        MapItemData.SerializableMapItemData place = place("2");
        EditSentoActivity activity = open(place, true);
        assertEquals("Edit the place", activity.getTitle().toString());
        assertEquals("桜湯温泉", edit(activity, R.id.edit_name).getText().toString());
        assertEquals("03-0000-0002", fieldOf(activity, R.id.activity_editGeoObject_fragment_phoneNumber).getText().toString());
        View cards = fragmentView(activity, R.id.activity_editGeoObject_fragment_creditCard);
        assertTrue(((CheckBox) cards.findViewById(R.id.credit_card_post_master)).isChecked());
        assertFalse(((CheckBox) cards.findViewById(R.id.credit_card_post_amex)).isChecked());
        // The end button shows 00:00, while the reply after the update reads 24:00 for these
        // untouched hours; midnight is displayed as 00:00 and posted as 24:00.
        assertEquals("00:00", ((TextView) fragmentView(activity, R.id.activity_editGeoObject_fragment_businessHour)
                .findViewById(R.id.button_end_time_1)).getText().toString());

        // One server picture removed through its view dialog, one picture added from the gallery.
        List<ImageItem> before = new ArrayList<>(place.photos);
        ViewGroup row = fragmentView(activity, R.id.edit_picture_fragment).findViewById(R.id.picture_container);
        // The row has three children before any change; removing one leaves two, and adding one
        // brings it back to three.
        assertEquals(3, row.getChildCount());
        // Clicking the first thumbnail opens a viewer dialog in the picture fragment's child
        // fragment manager, which dialogOf finds; the first ImageButton in that dialog's view tree
        // is the one clicked to remove the picture.
        row.getChildAt(0).performClick();
        // Idling runs the posted dialog show, so getDialog() is no longer null when dialogOf looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog viewer = dialogOf(activity.getSupportFragmentManager().findFragmentById(R.id.edit_picture_fragment).getChildFragmentManager().getFragments());
        findFirst(viewer.getWindow().getDecorView(), ImageButton.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, row.getChildCount());
        addGalleryPicture(activity);
        assertEquals(3, row.getChildCount());

        edit(activity, R.id.edit_name).setText("Sakura-yu Onsen");
        fieldOf(activity, R.id.activity_editGeoObject_fragment_phoneNumber).setText("03-9999-0002");
        submit(activity);
        assertTrue(ShadowToast.showedToast("The place has been updated. Thank you."));

        // The place is read again by coordinate id; the unchanged cards and hours show that the
        // update kept the fields the test never touched.
        SentoInfo updated = find("cmd", "get_just_one_object", "coodinate_id", "2");
        assertEquals("Sakura-yu Onsen", updated.description);
        assertEquals("03-9999-0002", updated.name2);
        assertEquals("VISA,MASTER,JCB", updated.website);
        assertEquals("14:00", updated.openFrom1);
        assertEquals("24:00", updated.openTo1);
        // Two labels are left: the label of the removed first picture is absent, and the second
        // one is still present.
        List<String> ids = new ArrayList<>();
        for (Object o : updated.photos) ids.add(((ImageItem) o).label);
        assertEquals(2, ids.size());
        assertFalse(ids.contains(before.get(0).label));
        assertTrue(ids.contains(before.get(1).label));
    }

    @Test
    public void theServerRefusesAnUneditablePlaceAndTheFormStaysOpen() throws Exception {
        // The backend refuses place 3, so the error toast appears and the form stays open for more
        // editing.
        EditSentoActivity activity = open(place("3"), true);
        submit(activity);
        assertTrue(ShadowToast.showedToast("This place cannot be edited."));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void formErrorsStopThePostOrComeBackFromTheServer() throws Exception {
        SentoInfo blank = new SentoInfo();
        blank.position = new LatLng(35.0, 139.0);
        EditSentoActivity activity = open(blank.toSerializable(), false);
        // Only the start time is set and the name is also empty, yet the hours message appears, so
        // the hours check runs before the name check.
        activity.onTimeSet("bh1_start", null, 10, 0);
        submit(activity);
        assertTrue(ShadowToast.showedToast("Set both the start and the end of the hours."));

        activity.onTimeSet("bh1_end", null, 20, 0);
        // A child price of 0 is also reported ahead of the still-empty name.
        fragmentView(activity, R.id.activity_editGeoObject_fragment_price).<EditText>findViewById(R.id.fragment_sentoPricePost_edit_priceChild).setText("0");
        submit(activity);
        assertTrue(ShadowToast.showedToast("Enter a price above 0."));

        // Clearing the price leaves the empty name as the only remaining error.
        fragmentView(activity, R.id.activity_editGeoObject_fragment_price).<EditText>findViewById(R.id.fragment_sentoPricePost_edit_priceChild).setText("");
        submit(activity);
        assertTrue(ShadowToast.showedToast("Enter the name of the place."));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutAPlaceTheScreenClosesWithAnError() {
        // With no geo_info extra, the activity finishes during setup and shows a generic error
        // toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSentoActivity.class);
        EditSentoActivity activity = Robolectric.buildActivity(EditSentoActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast("Something went wrong."));
    }

    @Test
    public void theMoveScreenSendsTheMapCentreAsTheNewPosition() throws Exception {
        // Place 1 is passed under geo_info, the same extra the form uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSentoLatLngActivity.class).putExtra("geo_info", place("1"));
        EditSentoLatLngActivity activity = Robolectric.buildActivity(EditSentoLatLngActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A one-slot array lets the lambda store the map it receives.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.edit_lat_lng_map)).getMapAsync(m -> map[0] = m);
        // Idling delivers the map callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("梅の湯", map[0].getMarkers().get(0).getTitle());

        // Moving the camera sets the map centre that submit posts as the new position, read back
        // below as 35.7135, 139.7950.
        map[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.7135, 139.7950)));
        activity.findViewById(R.id.edit_lat_lng_submit_button).performClick();
        // waitFor polls until the activity finishes, idling the main looper between checks.
        waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_geo_edited", false));
        LatLng moved = find("cmd", "get_just_one_object", "coodinate_id", "1").position;
        assertEquals(35.7135, moved.latitude, 1e-9);
        assertEquals(139.7950, moved.longitude, 1e-9);
    }

    // ---- helpers

    private static EditSentoActivity open(MapItemData.SerializableMapItemData geoInfo, boolean isEdit) {
        // geo_info carries the place; is_edit_geo_object chooses between posting a new place and
        // editing an existing one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditSentoActivity.class)
                .putExtra("geo_info", geoInfo).putExtra("is_edit_geo_object", isEdit);
        EditSentoActivity activity = Robolectric.buildActivity(EditSentoActivity.class, intent).setup().get();
        // Idling lets work posted during setup run before the test reads any views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks submit and waits for the worker: the screen finishes, or a toast tells why not. */
    private static void submit(EditSentoActivity activity) throws InterruptedException {
        // Resetting first stops a toast from an earlier submit from ending the wait at once.
        ShadowToast.reset();
        activity.findViewById(R.id.edit_submit_button).performClick();
        // Returns on either outcome; callers then assert which toast was shown or that the
        // activity finished.
        waitFor(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    private static void addGalleryPicture(FragmentActivity activity) throws Exception {
        // The add button opens SelectPictureSourceDialogFragment; only fragments of that type are
        // kept, so dialogOf returns its dialog.
        fragmentView(activity, R.id.edit_picture_fragment).findViewById(R.id.add_picture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectPictureSourceDialogFragment) fragments.add(f);
        }
        // Item 1, the second entry, is chosen; the activity then starts a picker for a result, and
        // its Intent is taken from the shadow.
        shadowOf((AlertDialog) dialogOf(fragments)).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        java.io.File png = new java.io.File(activity.getCacheDir(), "picked.png");
        // Writes the bytes decoded from the Base64 literal into picked.png in the cache directory,
        // so the returned Uri points at a readable file.
        java.nio.file.Files.write(png.toPath(), java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        // Delivers RESULT_OK with the file Uri as data, as if the picker had returned it, then
        // idles so the picture row updates.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the dialog of the first DialogFragment that has one and skips those whose
     * getDialog() is null; throws AssertionError when no fragment has one.
     */
    private static Dialog dialogOf(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) return ((DialogFragment) f).getDialog();
        }
        throw new AssertionError("no dialog");
    }

    /**
     * Searches depth-first, checking each parent before its children; returns the view itself when
     * it matches, and null when nothing in the tree does.
     */
    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Marks one item of a yes/no list (by its posted name) through the row's own check box. */
    private static void tick(FragmentActivity activity, int fragmentId, String detail, int boxId) {
        // list_items is the same id in each yes/no fragment, so fragmentId picks which list is
        // searched.
        ListView list = fragmentView(activity, fragmentId).findViewById(R.id.list_items);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (detail.equals(((SelectableItem) list.getAdapter().getItem(i)).detail)) {
                // Asks the adapter for a new row for that position, with convertView null, instead
                // of searching the list's current children, then clicks the chosen box in that
                // row.
                View row = list.getAdapter().getView(i, null, list);
                row.findViewById(boxId).performClick();
                return;
            }
        }
        // No adapter item has that detail, so the test fails with the name in the message.
        throw new AssertionError(detail);
    }

    private static View fragmentView(FragmentActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(id).getView();
    }

    private static EditText fieldOf(FragmentActivity activity, int fragmentId) {
        // Each text-input fragment keeps its EditText under the same id, text_input_edit, so
        // fragmentId alone picks the field.
        return fragmentView(activity, fragmentId).findViewById(R.id.text_input_edit);
    }

    private static EditText edit(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The place as the info screen hands it over: get_just_one_object read by the app's parser, then toSerializable(). */
    static MapItemData.SerializableMapItemData place(String coordinateId) throws Exception {
        // Reads exactly one object and serializes it, giving the same object type the info screen
        // passes on.
        return find("cmd", "get_just_one_object", "coodinate_id", coordinateId).toSerializable();
    }

    static SentoInfo find(String... keyValues) throws Exception {
        Map<String, String> fields = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) fields.put(keyValues[i], keyValues[i + 1]);
        // app_api_key is added to every request and replaces any value passed in for it.
        fields.put("app_api_key", "");
        HttpURLConnection connection = new MultipartUploader().upload(StoragePaths.getDataPath(RuntimeEnvironment.getApplication()), fields);
        try (InputStream in = connection.getInputStream()) {
            List list = GeoObjectXmlParser.parseGeoObjects(in);
            // Each lookup must match exactly one object, so a missing or duplicated place fails
            // the test.
            assertEquals(1, list.size());
            return (SentoInfo) list.get(0);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about 10 seconds; each round idles the main looper so
        // results posted to it are handled. On timeout it returns without failing, leaving the
        // check to the caller's assertions.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
