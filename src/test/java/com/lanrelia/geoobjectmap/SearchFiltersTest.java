/*
 * Each test adds one filter fragment to a bare FragmentActivity, sets the fragment's views
 * directly and calls its addPostParameters through post(). The test then compares the fields
 * against the exact request text, in order. Reads of the "map" preferences check what each filter
 * keeps, and some tests write them first to act as an earlier session. The last test instead
 * places the facility list in a real scrolling layout to check its rows and folding.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lannotro.sento_onsen_map.SentoBusinessHourSearchFragment;
import com.lannotro.sento_onsen_map.SentoPlaceTwoStateANDSearchFragment;
import com.lannotro.sento_onsen_map.SentoPriceRangeSearchFragment;
import com.lannotro.sento_onsen_map.SentoUnfoldablePlaceTwoStateANDSearchFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map's search filters: what each adds to the get_objects request and what it keeps in the
 * "map" preferences. Hosted in a plain activity, so the listeners that tell the map to reload
 * (they need the map screen) are taken off the views the test changes.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersTest {

    /**
     * The same preferences file the filters read and write, opened on the test application.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("map", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new activity per call, created and started but not resumed, and adds the fragment
     * without a container. commitNow runs the transaction at once, so getView() works as soon as
     * this returns.
     */
    private static <T extends Fragment> T host(T fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().start().get();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "filter").commitNow();
        return fragment;
    }

    /**
     * With the listener taken off first, the new checked state is set without running any change
     * handling.
     */
    private static void setChecked(Fragment fragment, int id, boolean checked) {
        CheckBox box = (CheckBox) fragment.getView().findViewById(id);
        box.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
        box.setChecked(checked);
    }

    /** What a tap on a row does: the row's item becomes checked. */
    private static void checkRows(Fragment fragment, int listId, int... positions) {
        // Sets the item flag directly, so no click listener runs; the adapter's items must be
        // CheckableItem.
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(listId)).getAdapter();
        for (int position : positions) {
            ((CheckableItem) adapter.getItem(position)).checked = true;
        }
    }

    /**
     * The shape shared by the filters' addPostParameters methods, so post() can take a method
     * reference.
     */
    private interface Filter {
        void addPostParameters(List<BasicNameValuePair> list) throws Exception;
    }

    /** The fields the filter adds to the map's request, in order. */
    private static Map<String, String> post(Filter filter) throws Exception {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        filter.addPostParameters(list);
        // LinkedHashMap keeps insertion order, so toString() lists fields in the order the filter
        // added them.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (BasicNameValuePair pair : list) {
            map.put(pair.getName(), pair.getValue());
        }
        return map;
    }

    @Test
    public void businessHourFilterSendsTheVisitWindowAndKeepsTheStay() throws Exception {
        SentoBusinessHourSearchFragment fragment = host(new SentoBusinessHourSearchFragment());
        // With its option off the filter adds nothing.
        assertTrue(post(fragment::addPostParameters).isEmpty());

        setChecked(fragment, ViewIds.timeOptionCheckBox, true);
        Map<String, String> sent = post(fragment::addPostParameters);
        // Nothing saved yet: the fifth stay (180 minutes) is chosen, and then kept.
        int[] start = TimeUtils.parseTime(sent.get("bh_start"));
        assertEquals(TimeUtils.formatTime(start[0] + 3, start[1]), sent.get("bh_end"));
        // Only the two time fields are sent.
        assertEquals(2, sent.size());
        // The chosen stay is written to preferences even though the user picked none.
        assertEquals(4, prefs().getInt("last_duration_time_index", -1));
    }

    @Test
    public void priceFilterSendsTheRangeAndKeepsIt() throws Exception {
        SentoPriceRangeSearchFragment fragment = host(new SentoPriceRangeSearchFragment());
        setChecked(fragment, ViewIds.priceOptionCheckBox, true);
        // With nothing typed and nothing saved, the range sent is 0 to 1500.
        assertEquals("{price_low=0, price_high=1500}", post(fragment::addPostParameters).toString());

        EditText low = (EditText) fragment.getView().findViewById(ViewIds.lowPriceEdit);
        EditText high = (EditText) fragment.getView().findViewById(ViewIds.highPriceEdit);
        // The fragment is itself the TextWatcher; removing it keeps setText from running its
        // change handling.
        low.removeTextChangedListener(fragment);
        high.removeTextChangedListener(fragment);
        // Worked case: "1,000" has its grouping comma dropped and is sent as 1000, and an empty
        // high is sent as 999999999.
        low.setText("1,000");
        high.setText("");
        assertEquals("{price_low=1000, price_high=999999999}", post(fragment::addPostParameters).toString());
        // Both values are saved exactly as they were sent.
        assertEquals(1000, prefs().getInt("last_price_range_low", -1));
        assertEquals(999999999, prefs().getInt("last_price_range_high", -1));
    }

    @Test
    public void priceFilterRefusesALowAboveTheHighAndKeepsTheLastRange() throws Exception {
        SentoPriceRangeSearchFragment fragment = host(new SentoPriceRangeSearchFragment());
        setChecked(fragment, ViewIds.priceOptionCheckBox, true);
        EditText low = (EditText) fragment.getView().findViewById(ViewIds.lowPriceEdit);
        low.removeTextChangedListener(fragment);
        // 2000 is above the high of 1500, so the range is refused.
        low.setText("2,000");
        try {
            fragment.addPostParameters(new ArrayList<BasicNameValuePair>());
            fail();
        } catch (PostFailures.InvalidInputException e) {
            // The exception carries the message from the string resource.
            assertEquals(fragment.getString(StringIds.priceRangeError), e.message);
        }
        // Nothing was saved on failure, so the low is still unset and reads as the -1 default.
        assertEquals(-1, prefs().getInt("last_price_range_low", -1));
    }

    @Test
    public void creditCardFilterSendsTheTickedCardsOrAllOfThem() throws Exception {
        // Seeds an earlier session in which VISA and JCB were ticked.
        prefs().edit().putBoolean("last_credit_card_VISA", true).putBoolean("last_credit_card_JCB", true).commit();
        CreditCardSearchFragment fragment = host(new CreditCardSearchFragment());
        // The saved cards are not sent while the card option is off.
        assertTrue(post(fragment::addPostParameters).isEmpty());

        setChecked(fragment, ViewIds2.creditCardCheckBox, true);
        // Ticked cards are sent as one comma-joined value.
        assertEquals("{credit_card=VISA,JCB}", post(fragment::addPostParameters).toString());

        setChecked(fragment, ViewIds2.visaCheckBox, false);
        setChecked(fragment, ViewIds2.jcbCheckBox, false);
        // With no card ticked, all five are sent.
        assertEquals("{credit_card=VISA,MASTER,JCB,AMEX,Diners}", post(fragment::addPostParameters).toString());
        // The empty choice is what is kept, not all five.
        assertEquals(false, prefs().getBoolean("last_credit_card_VISA", true));
        assertEquals(false, prefs().getBoolean("last_credit_card_Diners", true));
    }

    @Test
    public void dayTripLodgingAndTattooRowsAreSentWithoutAToggle() throws Exception {
        SentoUnfoldablePlaceTwoStateANDSearchFragment fragment = host(new SentoUnfoldablePlaceTwoStateANDSearchFragment());
        // Rows 0 and 2 are ticked; this fragment sends them without any toggle being on.
        checkRows(fragment, ViewIds.checkableListView, 0, 2);
        assertEquals("{day_trip=1, tattoo_friendly=1}", post(fragment::addPostParameters).toString());
    }

    @Test
    public void facilityRowsAreSentOnlyWhileTheirToggleIsOn() throws Exception {
        SentoPlaceTwoStateANDSearchFragment fragment = host(new SentoPlaceTwoStateANDSearchFragment());
        // Rows 2 and 18 are ticked; 18 is the last of the 19 rows.
        checkRows(fragment, ViewIds.listViewId, 2, 18);
        // Ticked rows are held back while the toggle is off.
        assertTrue(post(fragment::addPostParameters).isEmpty());

        setChecked(fragment, ViewIds.checkboxId, true);
        // Each ticked row is sent under its own key with the value 1.
        assertEquals("{parking=1, public_bath=1}", post(fragment::addPostParameters).toString());
    }

    @Test
    public void facilityListShowsEveryRowInTheScrollerAndFoldsAwayWhileOff() {
        // setup() resumes the activity, and a real layout is built here so heights and child views
        // can be measured.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A ScrollView around a LinearLayout, with the fragment inside it.
        ScrollView scroller = new ScrollView(activity);
        LinearLayout drawer = new LinearLayout(activity);
        // A generated id lets the fragment transaction find the container.
        drawer.setId(View.generateViewId());
        scroller.addView(drawer);
        activity.setContentView(scroller);
        SentoPlaceTwoStateANDSearchFragment fragment = new SentoPlaceTwoStateANDSearchFragment();
        activity.getSupportFragmentManager().beginTransaction().add(drawer.getId(), fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View list = fragment.getView().findViewById(ViewIds.listViewId);
        View collapsible = fragment.getView().findViewById(ViewIds.collapsibleViewId);
        // All 19 rows become child views, so no row is missing inside the scroller.
        assertEquals(19, ((ListView) list).getChildCount());

        // Focus with the toggle off folds the collapsible part to height 0.
        fragment.onHostWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, collapsible.getHeight());
    }
}
