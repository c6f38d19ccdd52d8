/*
 * Shows a credit-card search filter made of a master checkbox and five brand checkboxes, with the
 * brands held in a panel that can collapse. onCreate opens the SharedPreferences that onCreateView
 * then reads, so their order matters: checkbox states come from the saved instance Bundle on
 * recreation, or from the stored last brand choices on a fresh start. addPostParameters turns the
 * checked brands into one comma-joined request parameter and stores the brand states again. Every
 * checkbox change tells the host GeoMapActivity to re-download, while clicks on the master box
 * expand or collapse the panel through HeightAnimator once onHostWindowFocusChanged has recorded
 * the panel's full height.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CreditCardSearchFragment
    extends Fragment
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    private LinearLayout container;
    private View optionsPanel;
    private CheckBox creditCardCheckBox;
    private CheckBox visaCheckBox, masterCheckBox, jcbCheckBox, amexCheckBox, dinersCheckBox;
    private SharedPreferences prefs;

    private HeightAnimator panelHelper;

    /**
     * Negative means the panel height has not been recorded yet; onHostWindowFocusChanged sets it,
     * and onClick animates only when it is above 0.
     */
    private int expandedHeight = -1;

    /**
     * Adds nothing while the master box is unchecked; with Visa and JCB checked it adds one pair,
     * key getParamKey(), value "VISA,JCB".
     */
    public void addPostParameters(List params) {
        if (!creditCardCheckBox.isChecked()) {
            return;
        }
        boolean isVisa = visaCheckBox.isChecked(),
                isMaster = masterCheckBox.isChecked(),
                isJcb = jcbCheckBox.isChecked(),
                isAmex = amexCheckBox.isChecked(),
                isDiners = dinersCheckBox.isChecked();
        // No brand selected is treated as every brand, giving "VISA,MASTER,JCB,AMEX,Diners".
        if (!(isVisa || isMaster || isJcb || isAmex || isDiners)) {
            // all unchecked, check all of them
            isVisa = isMaster = isJcb = isAmex = isDiners = true;
        }
        StringBuilder sb = new StringBuilder();
        if (isVisa) {
            sb.append("VISA,");
        }
        if (isMaster) {
            sb.append("MASTER,");
        }
        if (isJcb) {
            sb.append("JCB,");
        }
        if (isAmex) {
            sb.append("AMEX,");
        }
        if (isDiners) {
            sb.append("Diners,");
        }
        // Drops the comma left by the last append; after the all-brands rule at least one brand is
        // set, so the builder is never empty here.
        if (sb.length() > 1 && sb.substring(sb.length() - 1, sb.length()).equals(",")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        if (sb.length() > 0) {
            params.add(new BasicNameValuePair(getParamKey(), sb.toString()));
        }
        // Stores the checkbox values rather than the local flags, so an all-unchecked choice is
        // remembered as all unchecked, not as every brand.
        saveLastCardStates(visaCheckBox.isChecked(), masterCheckBox.isChecked(),
            jcbCheckBox.isChecked(), amexCheckBox.isChecked(), dinersCheckBox.isChecked());
    }

    /**
     * Order is Visa, Master, JCB, Amex, Diners, matching the indices onCreateView reads; a missing
     * key reads as false.
     */
    protected boolean[] getLastCardStates() {
        return new boolean[] {
            prefs.getBoolean(getVisaPrefKey(), false),
            prefs.getBoolean(getMasterPrefKey(), false),
            prefs.getBoolean(getJcbPrefKey(), false),
            prefs.getBoolean(getAmexPrefKey(), false),
            prefs.getBoolean(getDinersPrefKey(), false)
        };
    }

    /**
     * Parameter, preference keys and preference file name come from protected getters, so a
     * subclass can change them without touching the logic.
     */
    protected String getParamKey() {
        return "credit_card";
    }

    protected String getAmexPrefKey() {
        return "last_credit_card_AMEX";
    }

    protected String getDinersPrefKey() {
        return "last_credit_card_Diners";
    }

    protected String getJcbPrefKey() {
        return "last_credit_card_JCB";
    }

    protected String getMasterPrefKey() {
        return "last_credit_card_MASTER";
    }

    protected String getVisaPrefKey() {
        return "last_credit_card_VISA";
    }

    protected String getPrefsName() {
        return "map";
    }

    /**
     * Acts only on the first call with hasResults true: it reads the panel's current, still
     * expanded height, then, if the master box is off, sets the height to 0 directly with no
     * animation. Later calls do nothing because expandedHeight is no longer negative.
     */
    public void onHostWindowFocusChanged(boolean hasResults) {
        if (expandedHeight < 0 && hasResults) {
            expandedHeight = optionsPanel.getHeight();
            // remember the expanded height, then collapse the panel
            // if the credit card option is off
            if (!creditCardCheckBox.isChecked()) {
                ViewGroup.LayoutParams params = optionsPanel.getLayoutParams();
                params.height = 0;
                container.updateViewLayout(optionsPanel, params);
                container.invalidate();
            }
        }
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded; addPostParameters
     * ignores that result.
     */
    protected boolean saveLastCardStates(boolean isVisa, boolean isMaster,
        boolean isJcb, boolean isAmex, boolean isDiners)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getVisaPrefKey(), isVisa);
        editor.putBoolean(getMasterPrefKey(), isMaster);
        editor.putBoolean(getJcbPrefKey(), isJcb);
        editor.putBoolean(getAmexPrefKey(), isAmex);
        editor.putBoolean(getDinersPrefKey(), isDiners);
        return editor.commit();
    }

    /**
     * Called for the master box and all five brand boxes; the cast requires the host activity to
     * be a GeoMapActivity.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((GeoMapActivity)getActivity()).setIsNeedToReDownload(true);
    }

    @Override
    public void onClick(View v) {
        // Only the master box has this click listener, so for it both onClick and onCheckedChanged
        // run on each toggle.
        if (v.getId() == ViewIds2.creditCardCheckBox) {
            boolean isChecked = ((CheckBox)v).isChecked();
            if (isChecked) {
                // Until onHostWindowFocusChanged has measured a height, clicks leave the panel as
                // it is.
                if (expandedHeight > 0) {
                    panelHelper.expandTo(expandedHeight);
                }
            }
            else if (expandedHeight > 0) {
                // Collapse is likewise skipped until a height has been recorded.
                panelHelper.collapse();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads these preferences when there is no saved
        // state.
        prefs = getActivity().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutIds2.creditCardOptions, container, false);

        this.container = (LinearLayout)view.findViewById(ViewIds2.creditCardContainer);
        optionsPanel = (LinearLayout)view.findViewById(ViewIds2.creditCardOptionsPanel);

        creditCardCheckBox = (CheckBox)view.findViewById(ViewIds2.creditCardCheckBox);
        visaCheckBox = (CheckBox)view.findViewById(ViewIds2.visaCheckBox);
        masterCheckBox = (CheckBox)view.findViewById(ViewIds2.masterCheckBox);
        jcbCheckBox = (CheckBox)view.findViewById(ViewIds2.jcbCheckBox);
        amexCheckBox = (CheckBox)view.findViewById(ViewIds2.amexCheckBox);
        dinersCheckBox = (CheckBox)view.findViewById(ViewIds2.dinersCheckBox);
        // On a fresh start the master box always begins unchecked and only the brand choices come
        // back from preferences.
        if (savedInstanceState == null) {
            creditCardCheckBox.setChecked(false);
            boolean[] states = getLastCardStates();
            visaCheckBox.setChecked(states[0]);
            masterCheckBox.setChecked(states[1]);
            jcbCheckBox.setChecked(states[2]);
            amexCheckBox.setChecked(states[3]);
            dinersCheckBox.setChecked(states[4]);
        }
        else {
            // These keys must match those written in onSaveInstanceState.
            creditCardCheckBox.setChecked(savedInstanceState.getBoolean("is_credit_card_option_enable"));
            visaCheckBox.setChecked(savedInstanceState.getBoolean("is_visa"));
            masterCheckBox.setChecked(savedInstanceState.getBoolean("is_master"));
            jcbCheckBox.setChecked(savedInstanceState.getBoolean("is_jcb"));
            amexCheckBox.setChecked(savedInstanceState.getBoolean("is_amex"));
            dinersCheckBox.setChecked(savedInstanceState.getBoolean("is_diners"));
        }
        // Listeners are attached only after the states are set, so restoring them does not mark a
        // re-download.
        creditCardCheckBox.setOnCheckedChangeListener(this);
        creditCardCheckBox.setOnClickListener(this);
        visaCheckBox.setOnCheckedChangeListener(this);
        masterCheckBox.setOnCheckedChangeListener(this);
        jcbCheckBox.setOnCheckedChangeListener(this);
        amexCheckBox.setOnCheckedChangeListener(this);
        dinersCheckBox.setOnCheckedChangeListener(this);

        // The animator changes the height of optionsPanel inside its LinearLayout container.
        panelHelper = new HeightAnimator(optionsPanel,
            this.container, 190);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the master box and all five brands so that onCreateView can restore them under the
        // same keys.
        outState.putBoolean("is_credit_card_option_enable", creditCardCheckBox.isChecked());
        outState.putBoolean("is_visa", visaCheckBox.isChecked());
        outState.putBoolean("is_master", masterCheckBox.isChecked());
        outState.putBoolean("is_jcb", jcbCheckBox.isChecked());
        outState.putBoolean("is_amex", amexCheckBox.isChecked());
        outState.putBoolean("is_diners", dinersCheckBox.isChecked());
    }
}
