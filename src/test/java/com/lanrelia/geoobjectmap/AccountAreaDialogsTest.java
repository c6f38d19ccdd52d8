/*
 * Drives three small dialog pieces of the accounts area inside Robolectric: the licence dialog,
 * the copy dialog and SimpleDialogActivity. Each dialog fragment is shown, the main looper is
 * idled so the fragment transaction runs, and only then is the newest dialog taken from
 * ShadowAlertDialog. Because of this, show must come before getLatestDialog. The activity test
 * checks that the positive button starts the Intent passed as an extra and then finishes the
 * activity.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 8 and 9 of the accounts area: the licence and copy dialogs, and SimpleDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountAreaDialogsTest {

    @Test
    public void licenceDialogShowsTheAssetTextAndCopyDialogPutsTheIdOnTheClipboard() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);

        new AssetTextDialogFragment().show(activity.getSupportFragmentManager(), "license");
        // Showing a DialogFragment only queues a transaction, and the dialog exists only after the
        // looper has run it.
        ShadowLooper.idleMainLooper();
        AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Licenses", shadowOf(licence).getTitle().toString());
        // The licence dialog's view is a ScrollView whose first child is the TextView holding the
        // asset text. The check looks for one phrase of that text, and the failure message prints
        // the whole text.
        TextView text = (TextView) ((ScrollView) shadowOf(licence).getView()).getChildAt(0);
        assertTrue(text.getText().toString(), text.getText().toString().contains("Apache License, Version 2.0"));

        // newInstance takes a title and the text to copy, and the dialog's message must be that
        // text.
        CopyableMessageDialogFragment.newInstance("Place id", "3003").show(activity.getSupportFragmentManager(), "copy");
        ShadowLooper.idleMainLooper();
        AlertDialog copy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("3003", shadowOf(copy).getMessage().toString());
        // Pressing the positive button puts the message on the clipboard, so the clipboard's first
        // item must equal it.
        copy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("3003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void simpleDialogActivityShowsTitleAndMessageAndStartsTheGivenIntent() {
        // The target is given only as a component name. Only the class name of the started Intent
        // is compared afterwards.
        Intent toStart = new Intent(Intent.ACTION_VIEW).setClassName("com.lannotro.sento_onsen_map", "x.Target");
        Intent intent = new Intent().putExtra("title", "New coupon").putExtra("message", "Half price today")
                .putExtra("button_text", "Open").putExtra("intent_to_start", toStart);
        SimpleDialogActivity activity = Robolectric.buildActivity(SimpleDialogActivity.class, intent).setup().get();

        // No idle is needed here, because the dialog already exists once setup has run the
        // activity's lifecycle.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New coupon", shadowOf(dialog).getTitle().toString());
        assertEquals("Half price today", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("x.Target", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After starting the given Intent, the activity must also finish itself.
        assertTrue(activity.isFinishing());
    }
}
