/*
 * Wraps a spinning, indeterminate ProgressDialog in a DialogFragment. Every factory fills the same
 * three arguments, and onCreateDialog builds the dialog from them, so a re-created fragment looks
 * the same. A back key, an outside tap or the optional negative button all call reportCancel.
 * reportCancel looks up the listener each time, first the parent fragment and then the activity.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Indeterminate progress dialog. Title, message and the optional cancel button's text live in the
 * arguments, so the fragment survives re-creation. A cancel by the user (back key or the button)
 * is reported with the fragment's tag to the parent fragment or the activity; a dismiss by code is
 * not reported.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Receives the fragment's tag, so one host can tell apart several progress dialogs.
     */
    public interface OnProgressCancelListener {
        void onProgressCancel(String tag);
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, which is why
     * the factories pass everything through arguments.
     */
    public ProgressDialogFragment() {
        super();
    }

    /**
     * The host is the listener; it is found again through the fragment, so it is not kept here.
     */
    public static ProgressDialogFragment newInstance(Activity host, String title, String message, String buttonText) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button_text", buttonText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the other short factories below, this one forwards to the four-argument newInstance and
     * leaves the title and button text null.
     */
    public static ProgressDialogFragment newInstance(Activity host, String message) {
        return newInstance(host, null, message, null);
    }

    public static ProgressDialogFragment newInstance(Activity host, String title, String message) {
        return newInstance(host, title, message, null);
    }

    public static ProgressDialogFragment newInstanceWithMessage(Activity host, String title, String message) {
        return newInstance(host, title, message, null);
    }

    public static ProgressDialogFragment newInstanceWithButton(Activity host, String message, String buttonText) {
        return newInstance(host, null, message, buttonText);
    }

    public static ProgressDialogFragment create(Activity host, String message) {
        return newInstance(host, null, message, null);
    }

    public static ProgressDialogFragment create(Activity host, String message, String cancelButtonText) {
        return newInstance(host, null, message, cancelButtonText);
    }

    public static ProgressDialogFragment createWithMessage(Activity host, String message) {
        return newInstance(host, null, message, null);
    }

    public static ProgressDialogFragment createWithTitleAndMessage(Activity host, String title, String message) {
        return newInstance(host, title, message, null);
    }

    /**
     * A parent fragment that implements the interface is asked first, ahead of the activity. If
     * neither implements it, the cancel goes unreported.
     */
    protected OnProgressCancelListener findListener() {
        Fragment parent = getParentFragment();
        if (parent instanceof OnProgressCancelListener) return (OnProgressCancelListener) parent;
        Activity activity = getActivity();
        if (activity instanceof OnProgressCancelListener) return (OnProgressCancelListener) activity;
        return null;
    }

    /**
     * getTag is the tag the dialog was shown with, or null if it was shown without one.
     */
    protected void reportCancel() {
        OnProgressCancelListener listener = findListener();
        if (listener != null) listener.onProgressCancel(getTag());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, the dialog shows no title, a null message and no button.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        String title = args.getString("title");
        if (title != null) dialog.setTitle(title);
        dialog.setMessage(args.getString("message"));
        String buttonText = args.getString("button_text");
        if (buttonText != null) {
            // A button press dismisses the dialog rather than cancelling it, so onCancel does not
            // also fire and the cancel is reported only once.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    reportCancel();
                }
            });
        }
        return dialog;
    }

    /**
     * Runs when the user cancels with the back key or an outside tap, but not when code calls
     * dismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        reportCancel();
    }
}
