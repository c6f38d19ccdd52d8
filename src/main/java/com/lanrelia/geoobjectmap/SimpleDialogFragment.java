/*
 * Shows a one-button alert dialog whose title, message and optional button label travel in the
 * fragment arguments, so they are available again when the fragment is recreated. Each dismissal
 * is reported to a host found at that moment. That host is the parent fragment if there is one,
 * otherwise the activity, and it is used only if it implements the listener interface.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public class SimpleDialogFragment extends DialogFragment {

    public interface SimpleDialogFragmentInterface {
        void onDismissSimpleDialogFragment(String simpleDialogFragmentTag);
    }


    /**
     * Leaves "button_text" unset, so onCreateDialog falls back to the OK string.
     */
    public static SimpleDialogFragment createWithTitleAndMessage(String dialogTitle, String dialogMessage) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("title", dialogTitle);
        fragmentArguments.putString("message", dialogMessage);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }


    public static SimpleDialogFragment createWithTitleMessageAndButton(String dialogTitle, String dialogMessage, String buttonLabel) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("title", dialogTitle);
        fragmentArguments.putString("message", dialogMessage);
        fragmentArguments.putString("button_text", buttonLabel);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }



    public SimpleDialogFragment() {
        super();
    }


    /**
     * A parent fragment that does not implement the interface makes the cast throw, and the
     * activity is tried next. If that cast fails too, null is returned and no callback is made.
     * The bare throw only jumps to the activity branch when there is no parent.
     */
    protected SimpleDialogFragmentInterface findListener() {
        SimpleDialogFragmentInterface listenerObject = null;

        try {
            Fragment parentFragment = this.getParentFragment();
            if (parentFragment == null)
                throw new Exception();
            listenerObject = (SimpleDialogFragmentInterface) parentFragment;
        }
        catch (Exception e0) {
            try {
                listenerObject = (SimpleDialogFragmentInterface) this.getActivity();
            }
            catch (Exception e1) {
            }
        }

        return listenerObject;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Missing keys come back null and are replaced: title and message by empty strings, the
        // button label by the OK string. Both factories set arguments, and this code reads them
        // without a null check.
        String title = this.getArguments().getString("title");
        String message = this.getArguments().getString("message");
        String buttonText = this.getArguments().getString("button_text");

        if (title == null)
            title = "";

        if (message == null)
            message = "";

        if (buttonText == null)
            buttonText = this.getString(StringIds.ok);

        builder.setTitle(title);
        builder.setMessage(message);

        // Add action button
        builder.setPositiveButton(buttonText, null);

        return builder.create();
    }


    /**
     * Runs after the button, back key or outside touch. The tag lets one host tell several dialogs
     * apart. DialogFragment also calls it when its view is destroyed (rotation, the host
     * finishing); the fragment is stopped by then, and that is not reported.
     */
    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        // Looked up on every dismissal instead of stored, so it follows a host that was recreated
        // after the dialog was created.
        SimpleDialogFragmentInterface listenerObject = this.findListener();
        if (listenerObject != null && this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            listenerObject.onDismissSimpleDialogFragment(this.getTag());
    }
}
