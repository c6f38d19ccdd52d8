/*
 * Edits up to two daily time ranges plus a 24-hours checkbox, keeping each chosen time only as the
 * text of its button. A click opens a TimePickDialogFragment tagged with one of four keys and
 * reporting to the host activity; onTimeChosen maps the tag back to a button, and a long click
 * clears it. Each change refreshes the overnight hints, and HeightAnimator opens or closes the
 * second range's panel. addParams validates the texts and turns them into request parameters, and
 * restoreTimes loads them back, holding them in pending fields until onCreateView has built the
 * buttons.
 */
package com.lanrelia.geoobjectmap;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class BusinessHoursFragment extends Fragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {

    protected ViewGroup containerLayout;
    protected ViewGroup rangeLayout;
    protected ViewGroup hoursLayout;
    protected Button firstStartButton;
    protected Button firstEndButton;
    protected Button secondStartButton;
    protected Button secondEndButton;
    protected TextView firstHintView;
    protected TextView secondHintView;
    protected Button toggleButton;
    protected CheckBox checkBox24;

    protected HeightAnimator animator;

    /**
     * Times given to restoreTimes before onCreateView created the buttons; onCreateView applies
     * them when there is no saved state. Both ranges share one flag, so the range processed last
     * sets it.
     */
    private String pendingFirstStart;
    private String pendingFirstEnd;
    private String pendingSecondStart;
    private String pendingSecondEnd;
    private boolean pendingIs24Hours;

    public BusinessHoursFragment() {
    }

    /**
     * Shows the toggle only when the subclass allows it, then shrinks the second range's layout to
     * zero height, animated or at once.
     */
    protected void collapsePanel(boolean animate) {
        if (showsTogglePanel()) {
            toggleButton.setVisibility(View.VISIBLE);
        }

        if (animate) {
            animator.collapse();
        } else {
            ViewGroup.LayoutParams params = rangeLayout.getLayoutParams();
            params.height = 0;
            containerLayout.updateViewLayout(rangeLayout, params);
        }
    }

    protected boolean showsTogglePanel() {
        return true;
    }

    protected String get24HoursParam() {
        return "is_24_hours";
    }

    protected abstract String getTitle();

    protected String getToggleButtonText() {
        return getString(R.string.show_second_hours);
    }

    /** Tag of the time picker dialog for the first start time. */
    public String getFirstStartKey() {
        return "bh1_start";
    }

    /** Tag of the time picker dialog for the first end time. */
    public String getFirstEndKey() {
        return "bh1_end";
    }

    /** Tag of the time picker dialog for the second start time. */
    public String getSecondStartKey() {
        return "bh2_start";
    }

    /** Tag of the time picker dialog for the second end time. */
    public String getSecondEndKey() {
        return "bh2_end";
    }

    protected abstract String getFirstStartLabel();

    protected abstract String getFirstEndLabel();

    protected abstract String getSecondStartLabel();

    protected abstract String getSecondEndLabel();

    protected abstract String getCheckBoxLabel();

    protected abstract String getFirstStartParam();

    protected abstract String getFirstEndParam();

    protected abstract String getSecondStartParam();

    protected abstract String getSecondEndParam();

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box fills the first range with the whole day and clears the second;
        // unchecking leaves the texts as they are. Calls to setChecked from code also arrive here,
        // but only when the state really changes.
        if (buttonView.getId() == R.id.check_24_hours) {
            if (isChecked) {
                firstStartButton.setText("00:00");
                firstEndButton.setText("24:00");
                secondStartButton.setText(R.string.time_not_set);
                secondEndButton.setText(R.string.time_not_set);
            }

            updateFirstHint();
            updateSecondHint();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Button button;

        if (id == R.id.button_more_hours) {
            expandPanel(true);
        } else {
            if (id == R.id.button_start_time_1) {
                // Editing any time drops the 24-hours state first; since this unchecks the box,
                // onCheckedChanged leaves the texts alone.
                checkBox24.setChecked(false);
                button = (Button) v;
                String time = button.getText().toString();
                // The picker opens at 00:00 when the button holds no valid time, for example after
                // a long click cleared it.
                int[] t = { 0, 0 };

                if (TimeUtils.isValidTime(time)) {
                    t = TimeUtils.parseTime(time);
                }

                // The cast requires the host activity to implement TimePickListener, or it throws
                // ClassCastException; the tag passed to show is what onTimeChosen later matches.
                TimePickDialogFragment dialog = TimePickDialogFragment.newInstance(
                        (TimePickDialogFragment.TimePickListener) getActivity(), getFirstStartLabel(),
                        t[0], t[1]);
                dialog.show(getActivity().getSupportFragmentManager(),
                        getFirstStartKey());
            } else if (id == R.id.button_end_time_1) {
                checkBox24.setChecked(false);
                button = (Button) v;
                String time = button.getText().toString();
                int[] t = { 0, 0 };

                if (TimeUtils.isValidTime(time)) {
                    t = TimeUtils.parseTime(time);
                }

                TimePickDialogFragment dialog = TimePickDialogFragment.newInstance(
                        (TimePickDialogFragment.TimePickListener) getActivity(), getFirstEndLabel(),
                        t[0], t[1]);
                dialog.show(getActivity().getSupportFragmentManager(),
                        getFirstEndKey());
            } else if (id == R.id.button_start_time_2) {
                checkBox24.setChecked(false);
                button = (Button) v;
                String time = button.getText().toString();
                int[] t = { 0, 0 };

                if (TimeUtils.isValidTime(time)) {
                    t = TimeUtils.parseTime(time);
                }

                TimePickDialogFragment dialog = TimePickDialogFragment.newInstance(
                        (TimePickDialogFragment.TimePickListener) getActivity(), getSecondStartLabel(),
                        t[0], t[1]);
                dialog.show(getActivity().getSupportFragmentManager(),
                        getSecondStartKey());
            } else if (id == R.id.button_end_time_2) {
                checkBox24.setChecked(false);
                button = (Button) v;
                String time = button.getText().toString();
                int[] t = { 0, 0 };

                if (TimeUtils.isValidTime(time)) {
                    t = TimeUtils.parseTime(time);
                }

                TimePickDialogFragment dialog = TimePickDialogFragment.newInstance(
                        (TimePickDialogFragment.TimePickListener) getActivity(), getSecondEndLabel(),
                        t[0], t[1]);
                dialog.show(getActivity().getSupportFragmentManager(),
                        getSecondEndKey());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_business_hours, container, false);
        TextView tv = (TextView) v.findViewById(R.id.text_hours_title);
        tv.setText(getTitle());
        TextView firstStartLabel = (TextView) v.findViewById(R.id.label_start_time_1);
        TextView firstEndLabel = (TextView) v.findViewById(R.id.label_end_time_1);
        TextView secondStartLabel = (TextView) v.findViewById(R.id.label_start_time_2);
        TextView secondEndLabel = (TextView) v.findViewById(R.id.label_end_time_2);
        firstStartLabel.setText(getFirstStartLabel());
        firstEndLabel.setText(getFirstEndLabel());
        secondStartLabel.setText(getSecondStartLabel());
        secondEndLabel.setText(getSecondEndLabel());
        containerLayout = (ViewGroup) v.findViewById(R.id.layout_hours_container);
        hoursLayout = (ViewGroup) v.findViewById(R.id.layout_hours);
        rangeLayout = (ViewGroup) v.findViewById(R.id.layout_second_hours);

        firstStartButton = (Button) v.findViewById(R.id.button_start_time_1);
        firstEndButton = (Button) v.findViewById(R.id.button_end_time_1);
        firstStartButton.setOnClickListener(this);
        firstEndButton.setOnClickListener(this);
        firstStartButton.setOnLongClickListener(this);
        firstEndButton.setOnLongClickListener(this);

        secondStartButton = (Button) v.findViewById(R.id.button_start_time_2);
        secondEndButton = (Button) v.findViewById(R.id.button_end_time_2);
        secondStartButton.setOnClickListener(this);
        secondEndButton.setOnClickListener(this);
        secondStartButton.setOnLongClickListener(this);
        secondEndButton.setOnLongClickListener(this);

        firstHintView = (TextView) v.findViewById(R.id.text_overnight_1);
        secondHintView = (TextView) v.findViewById(R.id.text_overnight_2);

        toggleButton = (Button) v.findViewById(R.id.button_more_hours);
        toggleButton.setOnClickListener(this);
        toggleButton.setText(getToggleButtonText());
        // With the toggle hidden, this class opens the second range only through updatePanel, when
        // that range holds a valid time.
        if (!showsTogglePanel()) {
            toggleButton.setVisibility(View.GONE);
        }

        checkBox24 = (CheckBox) v.findViewById(R.id.check_24_hours);
        checkBox24.setText(getCheckBoxLabel());
        // Reset before the listener is attached, so it does not trigger onCheckedChanged.
        checkBox24.setChecked(false);
        checkBox24.setOnCheckedChangeListener(this);

        animator = new HeightAnimator(rangeLayout, containerLayout, 600);

        // Fresh views take times stashed by an earlier restoreTimes call; one complete pair is
        // enough.
        if (savedInstanceState == null) {
            if ((pendingFirstStart != null && pendingFirstEnd != null)
                    || (pendingSecondStart != null && pendingSecondEnd != null)) {
                restoreTimes(pendingFirstStart, pendingFirstEnd,
                        pendingSecondStart, pendingSecondEnd, pendingIs24Hours);
            }
        } else {
            // Texts are restored before the checkbox so hints and panel reflect them; a box
            // restored as checked then runs onCheckedChanged, which rewrites the first range to
            // 00:00–24:00 and clears the second.
            firstStartButton
                    .setText(savedInstanceState.getString("start_time_1"));
            firstEndButton.setText(savedInstanceState.getString("end_time_1"));
            secondStartButton
                    .setText(savedInstanceState.getString("start_time_2"));
            secondEndButton.setText(savedInstanceState.getString("end_time_2"));

            updateFirstHint();
            updateSecondHint();
            updatePanel(false);
            checkBox24.setChecked(savedInstanceState.getBoolean("is_24_hours"));
        }

        return v;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the four time buttons register this listener; returning true consumes the gesture
        // so onClick does not also open a picker.
        if (v instanceof Button) {
            Button b = (Button) v;
            b.setText(R.string.time_not_set);
            updateFirstHint();
            updateSecondHint();
            Toast toast = Toast
                    .makeText(getActivity(), R.string.time_cleared, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return true;
        }

        return false;
    }

    protected void expandPanel(boolean animate) {
        toggleButton.setVisibility(View.GONE);
        // Before the first layout pass the height is 0, so early calls such as from onCreateView
        // set WRAP_CONTENT directly instead of animating.
        int totalHeight = hoursLayout.getHeight();
        if (totalHeight > 0 && animate) {
            animator.expandTo(totalHeight);
        } else {
            ViewGroup.LayoutParams params = rangeLayout.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            containerLayout.updateViewLayout(rangeLayout, params);
        }
    }

    protected void updatePanel(boolean animate) {
        // The second range counts as used when either end holds a valid time, so a half-filled
        // range stays visible.
        if (TimeUtils.isValidTime(secondStartButton.getText().toString())
                || TimeUtils.isValidTime(secondEndButton.getText().toString())) {
            expandPanel(animate);
        } else {
            collapsePanel(animate);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("start_time_1", firstStartButton.getText()
                .toString());
        outState.putString("end_time_1", firstEndButton.getText().toString());
        outState.putString("start_time_2", secondStartButton.getText()
                .toString());
        outState.putString("end_time_2", secondEndButton.getText().toString());
        outState.putBoolean("is_24_hours", checkBox24.isChecked());
    }

    public void onTimeChosen(String dialogFragmentTag, TimePicker timePicker,
            int hourOfDay, int minute) {
        // A tag matching none of the four keys changes no button but still refreshes both hints.
        String time = TimeUtils.formatTime(hourOfDay, minute);

        if (getFirstStartKey().equals(dialogFragmentTag)) {
            firstStartButton.setText(time);
        } else if (getFirstEndKey().equals(dialogFragmentTag)) {
            firstEndButton.setText(time);
        } else if (getSecondStartKey().equals(dialogFragmentTag)) {
            secondStartButton.setText(time);
        } else if (getSecondEndKey().equals(dialogFragmentTag)) {
            secondEndButton.setText(time);
        }

        updateFirstHint();
        updateSecondHint();
    }

    protected void updateFirstHint() {
        String startTime1 = firstStartButton.getText().toString();
        String endTime1 = firstEndButton.getText().toString();

        // The hint shows when TimeUtils does not rank the start earlier than the end, as for a
        // range such as 22:00 to 02:00; INVISIBLE keeps its space so the layout does not shift.
        boolean visible = TimeUtils.isValidTime(startTime1)
                && TimeUtils.isValidTime(endTime1)
                && !TimeUtils.isEarlierTime(startTime1, endTime1);

        firstHintView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void updateSecondHint() {
        String startTime2 = secondStartButton.getText().toString();
        String endTime2 = secondEndButton.getText().toString();

        boolean visible = TimeUtils.isValidTime(startTime2)
                && TimeUtils.isValidTime(endTime2)
                && !TimeUtils.isEarlierTime(startTime2, endTime2);

        secondHintView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Appends each complete range as start and end parameters, then the 24-hours flag. A range
     * with neither end valid is skipped; one with exactly one valid end throws, leaving any
     * first-range entries already in the list.
     */
    public void addParams(List params)
            throws PostFailures.InvalidInputException {
        String startTime1 = firstStartButton.getText().toString();
        String endTime1 = firstEndButton.getText().toString();
        String startTime2 = secondStartButton.getText().toString();
        String endTime2 = secondEndButton.getText().toString();

        boolean is24Hours = false;

        if (TimeUtils.isValidTime(startTime1)
                && TimeUtils.isValidTime(endTime1)) {
            // An end not after its start is moved a day forward, so an overnight end is sent past
            // 24:00; restoreTimes undoes this when loading.
            if (!TimeUtils.isEarlierTime(startTime1, endTime1)) {
                endTime1 = TimeUtils.shiftTime(endTime1, 24, 0);
            }

            params.add(new BasicNameValuePair(getFirstStartParam(), startTime1));
            params.add(new BasicNameValuePair(getFirstEndParam(), endTime1));

            // The flag comes from the times, not from checkBox24: a range of 1440 minutes or more
            // sets it, such as a start equal to its end, which the shift above stretches to a full
            // day.
            if (TimeUtils.diffMinutes(endTime1, startTime1) >= 1440) {
                is24Hours = true;
            }
        } else if (!TimeUtils.isValidTime(startTime1)
                ^ !TimeUtils.isValidTime(endTime1)) {
            throw new PostFailures.InvalidInputException(getString(R.string.error_incomplete_hours));
        }

        if (TimeUtils.isValidTime(startTime2)
                && TimeUtils.isValidTime(endTime2)) {
            if (!TimeUtils.isEarlierTime(startTime2, endTime2)) {
                endTime2 = TimeUtils.shiftTime(endTime2, 24, 0);
            }

            params.add(new BasicNameValuePair(getSecondStartParam(), startTime2));
            params.add(new BasicNameValuePair(getSecondEndParam(), endTime2));

            // The second range can only set the flag, never clear one set by the first.
            if (!is24Hours) {
                is24Hours = TimeUtils.diffMinutes(endTime2, startTime2) >= 1440;
            }
        } else if (!TimeUtils.isValidTime(startTime2)
                ^ !TimeUtils.isValidTime(endTime2)) {
            throw new PostFailures.InvalidInputException(getString(R.string.error_incomplete_hours));
        }

        // Always added, as "1" or "0", even when no range was entered.
        params.add(new BasicNameValuePair(get24HoursParam(),
                is24Hours ? "1" : "0"));
    }

    /**
     * Loads times in the posted format; a pair is used only if both ends are valid, otherwise the
     * buttons and pending values for it stay unchanged. Callable before onCreateView, in which
     * case the values wait in the pending fields.
     */
    public void restoreTimes(String firstStart, String firstEnd,
            String secondStart, String secondEnd, boolean is24Hours) {
        if (TimeUtils.isValidTime(firstStart)
                && TimeUtils.isValidTime(firstEnd)) {
            int[] startParts = TimeUtils.parseTime(firstStart);
            int[] endParts = TimeUtils.parseTime(firstEnd);

            // 25:00 -> 01:00
            if (startParts[0] >= 24) {
                firstStart = TimeUtils.formatTime(startParts[0] - 24, startParts[1]);
            }

            // Each end wraps on its own, so 22:00 to 26:00 becomes 22:00 to 02:00 and shows as
            // overnight again.
            if (endParts[0] >= 24) {
                firstEnd = TimeUtils.formatTime(endParts[0] - 24, endParts[1]);
            }

            // Any missing view means onCreateView has not run yet, so the values are stored for it
            // instead of applied.
            if (firstStartButton == null || firstEndButton == null
                    || firstHintView == null || checkBox24 == null) {
                pendingFirstStart = firstStart;
                pendingFirstEnd = firstEnd;
                pendingIs24Hours = is24Hours;
            } else {
                firstStartButton.setText(firstStart);
                firstEndButton.setText(firstEnd);
                updateFirstHint();
                // When this checks the box, onCheckedChanged overwrites the first range with
                // 00:00–24:00 and clears the second; the block below then writes a valid second
                // pair back.
                checkBox24.setChecked(is24Hours);
                // Cleared so a later onCreateView does not apply stale values again.
                pendingFirstStart = null;
                pendingFirstEnd = null;
                pendingIs24Hours = false;
            }
        }

        if (TimeUtils.isValidTime(secondStart)
                && TimeUtils.isValidTime(secondEnd)) {
            int[] startParts = TimeUtils.parseTime(secondStart);
            int[] endParts = TimeUtils.parseTime(secondEnd);

            // 25:00 -> 01:00
            if (startParts[0] >= 24) {
                secondStart = TimeUtils.formatTime(startParts[0] - 24, startParts[1]);
            }

            if (endParts[0] >= 24) {
                secondEnd = TimeUtils.formatTime(endParts[0] - 24, endParts[1]);
            }

            if (secondStartButton == null || secondEndButton == null
                    || secondHintView == null || checkBox24 == null) {
                pendingSecondStart = secondStart;
                pendingSecondEnd = secondEnd;
                pendingIs24Hours = is24Hours;
            } else {
                secondStartButton.setText(secondStart);
                secondEndButton.setText(secondEnd);
                updateSecondHint();
                checkBox24.setChecked(is24Hours);
                pendingSecondStart = null;
                pendingSecondEnd = null;
                pendingIs24Hours = false;
            }
        }

        // Panel state follows the restored second range once views exist; before that,
        // onCreateView's own call to this method reaches this line.
        if (secondStartButton != null) {
            updatePanel(false);
        }
    }
}
