/*
 * Asks the user for one line of text in a dialog whose message, optional input type and optional
 * Serializable baggage are stored in the fragment arguments. OK sends the text, the fragment tag
 * and the baggage to a listener found at that moment: the parent fragment, otherwise the activity.
 * The cancel button and the back key both end up in onCancel, which reports the cancellation with
 * the tag. Baggage lets the caller attach context that comes back with the answer.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class TextInputDialogFragment extends DialogFragment {

    /**
     * Both methods carry the fragment tag, so one host can run several of these dialogs and tell
     * the answers apart.
     */
    public interface TextInputDialogFragmentListener {
        void onTextInput(String textInputDialogFragmentTag, String text, Serializable baggage);
        void onTextInputCanceled(String textInputDialogFragmentTag);
    }


    public static TextInputDialogFragment newInstance(String dialogMessage) {
        TextInputDialogFragment fragment = new TextInputDialogFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("message", dialogMessage);
        fragment.setArguments(fragmentArguments);
        return fragment;
    }


    /**
     * A null input type or baggage is simply not stored. For example,
     * newInstanceWithInputType(msg, null, null) builds the same arguments as newInstance(msg).
     */
    public static TextInputDialogFragment newInstanceWithInputType(String
                                                                           dialogMessage, Integer inputType, Serializable baggage) {
        TextInputDialogFragment fragment = new TextInputDialogFragment();
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("message", dialogMessage);

        if (inputType != null)
            fragmentArguments.putInt("input_type", inputType);

        if (baggage != null)
            fragmentArguments.putSerializable("baggage", baggage);

        fragment.setArguments(fragmentArguments);
        return fragment;
    }


    public TextInputDialogFragment() {
        super();
    }


    /**
     * Returns null when there are no arguments or no baggage was given.
     */
    public Serializable getBaggage() {
        Serializable serializable = null;
        Bundle arguments = this.getArguments();

        if (arguments != null)
            serializable = arguments.getSerializable("baggage");

        return serializable;
    }


    /**
     * Same lookup as SimpleDialogFragment. A parent fragment that is absent or does not implement
     * the interface falls through to the activity, and a failed cast there yields null.
     */
    protected TextInputDialogFragmentListener findListener() {
        TextInputDialogFragmentListener listenerObject = null;

        try {
            Fragment parentFragment = this.getParentFragment();
            if (parentFragment == null)
                throw new Exception();
            listenerObject = (TextInputDialogFragmentListener) parentFragment;
        }
        catch (Exception e0) {
            try {
                listenerObject = (TextInputDialogFragmentListener) this.getActivity();
            }
            catch (Exception e1) {
            }
        }

        return listenerObject;
    }


    /**
     * Reached from the cancel button through dialog.cancel() and from the back key, so both report
     * onTextInputCanceled. Pressing OK dismisses without cancelling and is not reported here.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        TextInputDialogFragmentListener listenerObject = this.findListener();
        if (listenerObject != null)
            listenerObject.onTextInputCanceled(this.getTag());
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(this.getActivity());
        input.setSingleLine(true);

        // Checked with containsKey because getInt returns 0 for a missing key, which would
        // overwrite the EditText's default input type.
        if (this.getArguments().containsKey("input_type")) {
            input.setInputType(this.getArguments().getInt("input_type"));
        }


        ViewGroup.LayoutParams layoutParams = null;
        FrameLayout container = new FrameLayout(this.getActivity());

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((FrameLayout.LayoutParams)layoutParams).gravity = Gravity.CENTER;
        // The 20dp margin on every side is converted to pixels for the current display and keeps
        // the field away from the dialog edges.
        int margin = DensityUtil.dpToPx(this.getActivity(), 20f);
        ((FrameLayout.LayoutParams)layoutParams).setMargins(
                margin, margin, margin, margin
        );
        container.addView(input, layoutParams);


        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(null);
        builder.setMessage(this.getArguments().getString("message"));

        // Add action buttons
        builder.setView(container);
        builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text is read when OK is pressed; an empty field is passed as an empty
                // string, not null.
                TextInputDialogFragmentListener listenerObject = TextInputDialogFragment.this.findListener();
                if (listenerObject != null)
                    listenerObject.onTextInput(TextInputDialogFragment.this.getTag(), input.getText().toString(), TextInputDialogFragment.this.getBaggage());
            }
        });
        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder.create();
    }
}
