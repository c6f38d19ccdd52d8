/*
 * Shows one alert dialog built entirely from intent extras and finishes itself when the dialog
 * closes. The positive button starts the Intent passed as a parcelable extra and may clear all of
 * this app's notifications. The negative button and the back key go through cancel, and the cancel
 * listener finishes the activity. The intent must carry extras, since each read goes through
 * getExtras() without a null check.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class SimpleDialogActivity extends Activity {

    /**
     * Extra keys the caller must use. Title, message and button text are strings; the flag is a
     * boolean that reads as false when absent; the target is a parcelable Intent.
     */
    public static String INTENT_EXTRA_KEY_DIALOG_BUTTON_TEXT = "button_text";
    public static String INTENT_EXTRA_KEY_DIALOG_MESSAGE = "message";
    public static String INTENT_EXTRA_KEY_DIALOG_TITLE = "title";
    public static String INTENT_EXTRA_KEY_INTENT_TO_START = "intent_to_start";
    public static String INTENT_EXTRA_KEY_IS_CLEAR_NOTIFICATIONS = "is_clear_notifications";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = this.getIntent();
        final String dialogTitle = intent.getExtras().getString(INTENT_EXTRA_KEY_DIALOG_TITLE);
        final String dialogMessage = intent.getExtras().getString(INTENT_EXTRA_KEY_DIALOG_MESSAGE);
        final String dialogButtonText = intent.getExtras().getString(INTENT_EXTRA_KEY_DIALOG_BUTTON_TEXT);
        final boolean isClearNotifications = intent.getExtras().getBoolean(INTENT_EXTRA_KEY_IS_CLEAR_NOTIFICATIONS);
        final Intent intentToStart = intent.getExtras().getParcelable(INTENT_EXTRA_KEY_INTENT_TO_START);



        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.setMessage(dialogMessage);


        dialogBuilder.setPositiveButton(
            dialogButtonText,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Notifications are cleared only when startActivity returns normally. Any
                    // exception is swallowed, and the activity finishes either way.
                    try {
                        SimpleDialogActivity.this.startActivity(intentToStart);
                        if (isClearNotifications) {
                            ((NotificationManager) SimpleDialogActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                        }
                    }
                    catch (Exception exception) {}

                    SimpleDialogActivity.this.finish();
                }
            }
        );

        dialogBuilder.setNegativeButton(
            StringIds.cancel, // What the button does is the same as a cancel.
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling rather than dismissing routes this button through the cancel
                    // listener, which finishes the activity.
                    dialog.cancel();
                }
            }
        );

        dialogBuilder.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SimpleDialogActivity.this.finish();
                }
            }
        );

        // The activity sets no content view, so this dialog is its only visible UI.
        dialogBuilder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
