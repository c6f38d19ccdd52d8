/*
 * Tests for the time-pick dialog fragment and for two list adapters. The first test shows the
 * dialog, recreates the activity and confirms that the restored dialog still hands the time and
 * its tag to the new host. The other two tests build adapter rows without a parent and read what
 * each row shows.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchListPartsTest {

    /** A host as the map and the edit screen are: it takes the picked time. */
    public static class Host extends FragmentActivity implements TimePickDialogFragment.TimePickListener {
        /**
         * The last callback as "tag HH:MM", compared as one string.
         */
        String picked;

        @Override
        public void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute) {
            picked = tag + " " + TimeUtils.formatTime(hourOfDay, minute);
        }
    }

    @Test
    public void pickedTimeReachesTheHostByTagAlsoAfterRecreation() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        // The dialog starts at 21:05 with the title "Visit time".
        TimePickDialogFragment.newInstance(controller.get(), "Visit time", 21, 5)
            .show(controller.get().getSupportFragmentManager(), "BusinessHourSearchViewParts");
        shadowOf(Looper.getMainLooper()).idle();

        // The recreated host is a new instance, so the time must reach whichever activity holds
        // the fragment now.
        Host host = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("BusinessHourSearchViewParts");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("Visit time", shadowOf(dialog).getTitle().toString());
        // Pressing OK without moving the picker returns the starting time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The minute 5 comes back zero-padded as "05".
        assertEquals("BusinessHourSearchViewParts 21:05", host.picked);
    }

    @Test
    public void featureRowsShowTheNameAndAMarkPerState() {
        // Three items with the states 1, -1 and 0, one row each.
        ItemArrayAdapter adapter = new ItemArrayAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
            new SelectableItem("Sauna", "sauna", 1), new SelectableItem("Towels", "towel", -1), new SelectableItem("Yukata", "yukata", 0)));
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            android.view.View row = adapter.getView(i, null, null);
            shown[i] = ((TextView) row.findViewById(ViewIds.selectableItemName)).getText() + "|" + ((TextView) row.findViewById(ViewIds.selectableItemState)).getText();
        }
        // State 1 shows "Yes", -1 shows "No" and 0 shows a single space.
        assertEquals("[Sauna|Yes, Towels|No, Yukata| ]", Arrays.toString(shown));
    }

    @Test
    public void userIconsAreFoundByNameAndAnUnknownNameShowsNothing() {
        DrawableListAdapter adapter = new DrawableListAdapter(RuntimeEnvironment.getApplication(),
            Arrays.asList("user_icon_young_woman_04", "no_such_icon"));
        // A null convertView makes the adapter build a new row.
        ImageView icon = (ImageView) adapter.getView(0, null, null);
        assertNotNull(icon.getDrawable());
        // The first row is passed back for reuse, so an unknown name must clear the picture it
        // held before.
        assertNull(((ImageView) adapter.getView(1, icon, null)).getDrawable());
    }
}
