/*
 * Robolectric tests for two dialog fragments: the agreement dialog and the progress dialog. One
 * host activity implements both listener interfaces. It writes agreement to the "map" preferences,
 * and the first test expects the application's isEulaAgreed to reflect that write. Every show,
 * click or cancel is followed by idling the main looper, so posted fragment transactions and
 * callbacks have run before anything is asserted.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoreDialogsTest {

    /** A host as the app's screens are: it records agreement the way they do. */
    public static class Host extends FragmentActivity implements EULADialogFragment.EULADialogListener, ProgressDialogFragment.OnProgressCancelListener {
        /**
         * Tag from the last onProgressCancel call; null until a cancel arrives, and set back to
         * null by the test between its two cases.
         */
        String cancelledTag;

        @Override
        public void onClickEULADialogButton(boolean isViewMode, String eulaVersionName) {
            // A view-mode opening only shows the text again, so it must return before anything is
            // written.
            if (isViewMode) return;
            // commit() writes synchronously, unlike apply(), so the check right after the click
            // already sees the value.
            getSharedPreferences("map", MODE_PRIVATE).edit().putBoolean("is_eula_2.0_agreed", true).commit();
        }

        @Override
        public void onProgressCancel(String tag) {
            cancelledTag = tag;
        }
    }

    @Test
    public void agreeingToTheEulaRecordsTheAgreement() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BaseMapApplication app = (BaseMapApplication) host.getApplication();
        // Precondition for the test: agreement is not yet recorded.
        assertFalse(app.isEulaAgreed());

        // The host is passed in and, as the listener, receives the button callback.
        new EULADialogFragment(false, host).show(host.getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowDialog keeps the most recently shown dialog, which here is the agreement dialog.
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(host.getString(AppStrings.eulaText), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so back or an outside touch cannot close it and only a button ends it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so the button callback and the preference write run before the final check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.isEulaAgreed());
    }

    @Test
    public void progressSurvivesRecreationAndReportsOnlyAUserCancelByTag() {
        // The controller is kept so the activity can be recreated later, as on a rotation.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        ProgressDialogFragment.createWithTitleAndMessage(controller.get(), "Title", "Waiting").show(controller.get().getSupportFragmentManager(), "first_centering");
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() builds a new activity, and the fragment manager restores the dialog fragment
        // under the same tag, so the cancel must reach the new host.
        Host host = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialogFragment progress = (ProgressDialogFragment) host.getSupportFragmentManager().findFragmentByTag("first_centering");
        assertTrue(progress.getDialog() instanceof ProgressDialog);
        // cancel() is the path a back press takes, which is the one that must be reported.
        progress.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first_centering", host.cancelledTag);

        host.cancelledTag = null;
        ProgressDialogFragment other = ProgressDialogFragment.newInstanceWithButton(host, "Locating", "Cancel");
        other.show(host.getSupportFragmentManager(), "get_location");
        shadowOf(Looper.getMainLooper()).idle();
        // A dismiss from code is not a cancel, so onProgressCancel must not run and cancelledTag
        // stays null.
        other.dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.cancelledTag);
    }

    private static Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
