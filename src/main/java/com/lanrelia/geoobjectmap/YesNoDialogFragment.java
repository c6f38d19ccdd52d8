/*
 * Shows a titled yes/no dialog whose title, message and optional serializable baggage travel in
 * the fragment arguments, so they survive re-creation. Either button reports to the listener with
 * this fragment and its tag, which lets one listener tell several dialogs apart. getBaggage hands
 * the stored value back.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

/**
 * Диалог выбора Да или Нет
 */
public class YesNoDialogFragment extends DialogFragment {
    /**
     * Set by the constructor; without one, as after a restore, onAttach takes the host activity.
     */
    YesNoDialogListener listener;

    /**
     * Used when the system re-creates the fragment; the arguments then come back from saved state
     * and the listener is set in onAttach.
     */
    public YesNoDialogFragment() {
    }

    /**
     * If the host activity does not implement YesNoDialogListener, the cast throws
     * ClassCastException at attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Проверка, чтобы activity для широковещательно рассылки событий поддерживало YesNoDialogListener
        if (listener == null)
            listener = (YesNoDialogListener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Создание диалога с заголовком, сообщением и двумя кнопками Да и Нет
        String title = getArguments().getString("KEY_TITLE");
        String message = getArguments().getString("KEY_MESSAGE");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(AppResourceIds.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The standard AlertDialog button closes the dialog, and the listener
                        // receives getTag(), which is the tag passed to show.
                        listener.onYesNoDialogYes(YesNoDialogFragment.this, getTag());
                    }
                })
                .setNegativeButton(AppResourceIds.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        listener.onYesNoDialogNo(YesNoDialogFragment.this, getTag());
                    }
                });

        return builder.create();
    }

    public Serializable getBaggage() {
        Bundle args = getArguments();
        // Returns null when there are no arguments, or when a constructor without baggage was
        // used.
        return args != null ? args.getSerializable("KEY_BAGGAGE") : null;
    }

    /**
     * Both constructors set the listener directly and put the title and message into the
     * arguments; the second one also adds the baggage.
     */
    public YesNoDialogFragment(String title, String message, YesNoDialogListener listener) {
        this.listener = listener;

        Bundle args = new Bundle();
        args.putString("KEY_TITLE", title);
        args.putString("KEY_MESSAGE", message);

        setArguments(args);
    }

    public YesNoDialogFragment(String title, String message, Serializable baggage, YesNoDialogListener listener) {
        this.listener = listener;

        Bundle args = new Bundle();
        args.putString("KEY_TITLE", title);
        args.putString("KEY_MESSAGE", message);
        args.putSerializable("KEY_BAGGAGE", baggage);

        setArguments(args);
    }

    public interface YesNoDialogListener {
        void onYesNoDialogYes(YesNoDialogFragment target, String tag);
        void onYesNoDialogNo(YesNoDialogFragment target, String tag);
    }
}
