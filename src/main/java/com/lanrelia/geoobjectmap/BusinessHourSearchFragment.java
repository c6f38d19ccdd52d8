/*
 * Builds a collapsible search option that, when its checkbox is ticked, adds a start time and an
 * end time shifted by a chosen duration to the request parameters. Subclasses supply the labels,
 * keys, duration resource set and whether the duration row shows. The host must be a
 * GeoMapActivity, because changes to the checkbox, start time or spinner set its re-download flag.
 * Values come from preferences or the saved bundle in onCreateView and leave through
 * addPostParameters, which also stores the duration choice.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class BusinessHourSearchFragment extends Fragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    protected SharedPreferences prefs;
    private LinearLayout timeOptionLayout;
    private View collapsibleView;
    private CheckBox enableCheckBox;
    private Button timeButton;
    private Spinner durationSpinner;
    private HeightAnimator expandAnimator;

    private int startHour;
    private int startMinute;
    /**
     * Position in both the spinner labels and durationValues, which are parallel resource arrays
     * picked in onCreateView.
     */
    private int durationIndex;
    /**
     * -1 means the content height has not been measured yet. onHostWindowFocusChanged records it
     * once, and expand/collapse run only while it is positive.
     */
    private int savedHeight = -1;
    /**
     * Used only when the spinner reports nothing selected; preferences fall back to
     * getDefaultDurationIndex instead.
     */
    private int defaultDurationIndex;
    private int[] durationValues;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GeoMapActivity activity = (GeoMapActivity) getActivity();
        activity.setIsNeedToReDownload(true);
    }
    
    @Override
    public void onClick(View v) {
        // A checkbox tap reaches both this method and onCheckedChanged, and both set the same
        // flag.
        GeoMapActivity activity = (GeoMapActivity) getActivity();
        activity.setIsNeedToReDownload(true);
        
        int id = v.getId();
        if (id == ViewIds.startTimeButton) {
            // The dialog is tagged with getFragmentTag so that onTimeSet can pick out the result
            // meant for this fragment.
            TimePickDialogFragment.newInstance(
                    (TimePickDialogFragment.TimePickListener) getActivity(), getTimeLabel(), startHour, startMinute).show(
                getActivity().getSupportFragmentManager(), getFragmentTag());
        } else if (id == ViewIds.timeOptionCheckBox) {
            CheckBox checkBox = (CheckBox) v;
            if (checkBox.isChecked()) {
                // Animating needs the height measured in onHostWindowFocusChanged; until then a
                // tap only changes the check state.
                if (this.savedHeight > 0) {
                    this.expandAnimator.expandTo(this.savedHeight);
                }
            } else {
                if (this.savedHeight > 0) {
                    this.expandAnimator.collapse();
                }
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, where loadDurationIndex reads it.
        prefs = getActivity().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.businessHourSearch, container, false);
        timeOptionLayout = (LinearLayout) view.findViewById(ViewIds.timeOptionLayout);
        collapsibleView = view.findViewById(ViewIds.timeOptionContent);
        enableCheckBox = (CheckBox) view.findViewById(ViewIds.timeOptionCheckBox);
        TextView startTimeLabel = (TextView) view.findViewById(ViewIds.startTimeLabel);
        startTimeLabel.setText(getTimeLabel());
        TextView durationLabel = (TextView) view.findViewById(ViewIds.durationLabel);
        durationLabel.setText(getTitleText());
        timeButton = (Button) view.findViewById(ViewIds.startTimeButton);
        durationSpinner = (Spinner) view.findViewById(ViewIds.durationSpinner);
        View durationLayout = view.findViewById(ViewIds.durationLayout);
        
        // 対応する Preference を読み込み
        if (savedInstanceState == null) {
            // First creation starts unchecked, at the current clock time, with the stored
            // duration; recreation restores the keys written in onSaveInstanceState.
            enableCheckBox.setChecked(false);
            Calendar now = Calendar.getInstance();
            startHour = now.get(Calendar.HOUR_OF_DAY);
            startMinute = now.get(Calendar.MINUTE);
            durationIndex = loadDurationIndex();
        } else {
            enableCheckBox.setChecked(savedInstanceState.getBoolean("is_time_option_enable"));
            startHour = savedInstanceState.getInt("start_time_hour");
            startMinute = savedInstanceState.getInt("start_time_minute");
            durationIndex = savedInstanceState.getInt("duration_value_index");
        }
        
        // コンボボックス表示項目設定
        enableCheckBox.setText(getCheckBoxLabel());
        // Listeners are attached after setChecked so that restoring the check state does not set
        // the re-download flag.
        enableCheckBox.setOnCheckedChangeListener(this);
        enableCheckBox.setOnClickListener(this);
        timeButton.setText(TimeUtils.formatTime(startHour, startMinute));
        timeButton.setOnClickListener(this);
        
        durationValues = null;
        defaultDurationIndex = 0;
        String[] labels = null;
        // Modes 1 and 2 use their own label, value and default resources; any other mode uses the
        // general set.
        switch (getDurationMode()) {
        case 1:
            labels = getResources().getStringArray(ArrayIds.durationLabelsType1);
            durationValues = getResources().getIntArray(ArrayIds.durationValuesType1);
            defaultDurationIndex = getResources().getInteger(IntegerIds.defaultDurationIndexType1);
            break;
        case 2:
            labels = getResources().getStringArray(ArrayIds.durationLabelsType2);
            durationValues = getResources().getIntArray(ArrayIds.durationValuesType2);
            defaultDurationIndex = getResources().getInteger(IntegerIds.defaultDurationIndexType2);
            break;
        default:
            labels = getResources().getStringArray(ArrayIds.durationLabels);
            durationValues = getResources().getIntArray(ArrayIds.durationValues);
            defaultDurationIndex = getResources().getInteger(IntegerIds.defaultDurationIndex);
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);
        // An index outside the spinner's range is not applied to the spinner.
        if (durationIndex >= 0 && durationIndex < durationSpinner.getCount()) {
            durationSpinner.setSelection(durationIndex);
        }
        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps durationIndex in step with the spinner for addPostParameters.
                durationIndex = position;
                GeoMapActivity activity = (GeoMapActivity) getActivity();
                activity.setIsNeedToReDownload(true);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                durationIndex = defaultDurationIndex;
                GeoMapActivity activity = (GeoMapActivity) getActivity();
                activity.setIsNeedToReDownload(true);
            }
        });
        
        int layoutVisibility = (isDurationVisible())? View.VISIBLE : View.GONE;
        durationLayout.setVisibility(layoutVisibility);
        
        // Needs collapsibleView and timeOptionLayout, so it is built after the views are found.
        expandAnimator = new HeightAnimator(collapsibleView, timeOptionLayout, 300);
        
        return view;
    }
    
    /**
     * Adds nothing while unchecked. Otherwise it sends the start time and the end time from
     * TimeUtils.shiftTimeParts, whose result is read as the hour at index 0 and the minute at
     * index 1.
     */
    public void addPostParameters(List<? super BasicNameValuePair> params) {
        if (enableCheckBox.isChecked()) {
            int duration = 0;
            // When the duration row is hidden, the spinner value is ignored and 0 is passed to
            // shiftTimeParts.
            if (isDurationVisible()) {
                duration = durationValues[durationIndex];
            }
            int[] end = TimeUtils.shiftTimeParts(startHour, startMinute, 0, duration);
            params.add(
                new BasicNameValuePair(getStartTimeKey(), TimeUtils.formatTime(startHour, startMinute)));
            // The duration is stored only here, so a fresh start restores the last submitted
            // duration rather than the last spinner change.
            params.add(new BasicNameValuePair(getEndTimeKey(), TimeUtils.formatTime(end[0], end[1])));
            
            // 対応する Preference を更新
            saveDurationIndex(durationIndex);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("is_time_option_enable", enableCheckBox.isChecked());
        outState.putInt("start_time_hour", startHour);
        outState.putInt("start_time_minute", startMinute);
        outState.putInt("duration_value_index", durationIndex);
    }
    
    /**
     * Results with another tag are ignored, so a time picked for a different picker leaves this
     * start time alone.
     */
    public void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute) {
        if (getFragmentTag().equals(tag)) {
            startHour = hourOfDay;
            startMinute = minute;
            timeButton.setText(TimeUtils.formatTime(hourOfDay, minute));
            
            GeoMapActivity activity = (GeoMapActivity) getActivity();
            activity.setIsNeedToReDownload(true);
        }
    }
    
    public void onHostWindowFocusChanged(boolean isVisible) {
        // The body runs once: the first visible focus change records the laid-out height, after
        // which savedHeight is no longer negative. A measured height of 0 leaves expand and
        // collapse disabled.
        if (savedHeight < 0 && isVisible) {
            savedHeight = collapsibleView.getHeight();
            // The content is measured at full height and then shrunk to 0 when the option is off,
            // so it starts collapsed.
            if (!enableCheckBox.isChecked()) {
                ViewGroup.LayoutParams lp = collapsibleView.getLayoutParams();
                lp.height = 0;
                timeOptionLayout.updateViewLayout(collapsibleView, lp);
                timeOptionLayout.invalidate();
            }
        }
    }
    
    protected boolean saveDurationIndex(int index) {
        // commit writes synchronously and reports whether it succeeded.
        return prefs.edit().putInt(getDurationKey(), index).commit();
    }
    
    protected int loadDurationIndex() {
        return prefs.getInt(getDurationKey(), getDefaultDurationIndex());
    }

    protected String getTitleText() {
        return getString(StringIds.searchDurationTitle);
    }

    /**
     * Subclasses shown together need distinct tags, because this value both tags the picker dialog
     * and filters results in onTimeSet.
     */
    public String getFragmentTag() {
        return "BusinessHourSearchViewParts";
    }

    /**
     * Hooks each subclass fills in. getDurationMode selects the resource set in onCreateView, and
     * isDurationVisible controls both the duration row and whether its value is used in
     * addPostParameters.
     */
    protected abstract int getDurationMode();
    protected abstract boolean isDurationVisible();
    protected abstract int getDefaultDurationIndex();
    protected abstract String getCheckBoxLabel();
    protected abstract String getTimeLabel();
    protected abstract String getEndTimeKey();
    protected abstract String getStartTimeKey();
    protected abstract String getDurationKey();
    protected abstract String getPrefsName();

}
