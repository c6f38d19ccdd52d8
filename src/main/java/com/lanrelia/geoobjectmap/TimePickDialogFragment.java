/*
 * Shows a 24-hour TimePickerDialog that starts at the hour and minute given to newInstance, is
 * titled from the arguments, and reports the choice to a TimePickListener.
 */
package com.lanrelia.geoobjectmap;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

/**
 * A 24-hour time picker with a title. The picked time goes to the listener together with the
 * tag the dialog was shown with.
 */
public class TimePickDialogFragment extends DialogFragment {

    public interface TimePickListener {
        void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute);
    }

    private TimePickListener listener;

    public static TimePickDialogFragment newInstance(TimePickListener listener, String title,
            int hourOfDay, int minute) {
        TimePickDialogFragment fragment = new TimePickDialogFragment();
        // The listener is kept only in a field, not in the arguments bundle, so it is lost
        // whenever the fragment is re-created.
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("hour_of_day", hourOfDay);
        args.putInt("minute", minute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After re-creation the listener is the host activity again.
        if (listener == null) {
            // Throws ClassCastException if the host activity does not implement TimePickListener.
            listener = (TimePickListener) getActivity();
        }
        Bundle args = getArguments();
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // getTag() is the tag passed to show(), so one listener can tell several
                    // pickers apart.
                    listener.onTimeSet(getTag(), view, hourOfDay, minute);
                }
            }, args.getInt("hour_of_day"), args.getInt("minute"), true);
        // If the arguments were missing the hour and minute, getInt would give 0, opening the
        // picker at 0:00.
        dialog.setTitle(args.getString("title"));
        return dialog;
    }
}
