/*
 * Builds a collapsible price-range search option that, when its checkbox is ticked, validates the
 * low and high price fields and adds them as request parameters. Subclasses supply the label,
 * parameter and preference keys, the preference file and the default high price. The host must be
 * a GeoMapActivity, whose re-download flag is set when the checkbox or either field changes.
 * Values come from preferences or the saved bundle in onCreateView, and addPostParameters writes
 * an accepted range back to preferences.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class PriceRangeFragment extends Fragment
implements CompoundButton.OnCheckedChangeListener, TextWatcher, View.OnClickListener {

    private LinearLayout priceLayout;
    private View collapsibleView;
    private CheckBox enableCheckBox;
    private EditText lowPriceEdit;
    private EditText highPriceEdit;
    private HeightAnimator expandAnimator;
    
    /**
     * Initial values for the two fields, loaded in onCreateView.
     */
    private int lowPrice;
    private int highPrice;
    private SharedPreferences prefs;
    /**
     * -1 until the content height is measured in onHostWindowFocusChanged.
     */
    private int savedHeight = -1;
    
    /**
     * Adds nothing while unchecked. An empty low field means 0 and an empty high field means
     * 999999999. Text with no digits, a value too large for int, or a low price above the high
     * price all end as InvalidInputException with the priceRangeError message. For example, a low
     * of 1,000 and an empty high send 1000 and 999999999.
     */
    public void addPostParameters(List<? super BasicNameValuePair> params) throws PostFailures.InvalidInputException {
        if (enableCheckBox.isChecked()) {
            String low = lowPriceEdit.getText().toString();
            String high = highPriceEdit.getText().toString();
            try {
                if (TextUtils.isEmpty(low)) {
                    low = "0";
                } else if (TextUtils.isEmpty(
                        PriceFormatter2.digitsOnly(low))) {
                    throw new NumberFormatException();
                }
                
                if (TextUtils.isEmpty(high)) {
                    high = "999999999";
                } else if (TextUtils.isEmpty(
                        PriceFormatter2.digitsOnly(high))) {
                    throw new NumberFormatException();
                }

                int lowValue = PriceFormatter2.parseDigits(low);
                int highValue = PriceFormatter2.parseDigits(high);
                
                // Equal values pass, so a single exact price is allowed.
                if (lowValue > highValue) {
                    throw new NumberFormatException();
                }
                // Params are added and the range is saved only after every check passes, so a
                // rejected range leaves both untouched.
                params.add(new BasicNameValuePair(getLowPriceParamName(), String.valueOf(lowValue)));
                params.add(new BasicNameValuePair(getHighPriceParamName(), String.valueOf(highValue)));
                
                // 対応する Preference を更新
                savePriceRange(lowValue, highValue);
            } catch (NumberFormatException e) {
                throw new PostFailures.InvalidInputException(
                    getActivity().getString(StringIds.priceRangeError));
            }
        }
    }
    
    /**
     * Every check change sets the flag, while onClick handles only the expand and collapse
     * animation.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GeoMapActivity activity = (GeoMapActivity) getActivity();
        activity.setIsNeedToReDownload(true);
    }
    
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.priceOptionCheckBox) {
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
        // Must be set before onCreateView, whose load methods read it.
        prefs = getActivity().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.priceRangeSearch, container, false);
        priceLayout = (LinearLayout) view.findViewById(ViewIds.priceOptionLayout);
        collapsibleView = view.findViewById(ViewIds.priceOptionContent);
        enableCheckBox = (CheckBox) view.findViewById(ViewIds.priceOptionCheckBox);
        lowPriceEdit = (EditText) view.findViewById(ViewIds.lowPriceEdit);
        highPriceEdit = (EditText) view.findViewById(ViewIds.highPriceEdit);
        
        // 対応する Preference を読み込み
        if (savedInstanceState == null) {
            // First creation starts unchecked with the stored prices; recreation reads the keys
            // written in onSaveInstanceState, spelling included.
            enableCheckBox.setChecked(false);
            lowPrice = loadLowPrice();
            highPrice = loadHighPrice();
        } else {
            enableCheckBox.setChecked(savedInstanceState.getBoolean("is_price_opion_enable"));
            lowPrice = savedInstanceState.getInt("price_low");
            highPrice = savedInstanceState.getInt("price_high");
        }
        
        // コンポーネント設定
        enableCheckBox.setText(getCheckBoxLabel());
        // Listeners are attached after the initial check state and texts are set, so loading them
        // does not set the re-download flag.
        enableCheckBox.setOnCheckedChangeListener(this);
        enableCheckBox.setOnClickListener(this);
        // One filter instance is shared by both fields.
        DigitCommaFilter[] filters = new DigitCommaFilter[] { new DigitCommaFilter() };
        lowPriceEdit.setText(String.valueOf(lowPrice));
        lowPriceEdit.addTextChangedListener(this);
        lowPriceEdit.setFilters(filters);
        lowPriceEdit.setSelectAllOnFocus(true);
        
        highPriceEdit.setText(String.valueOf(highPrice));
        highPriceEdit.addTextChangedListener(this);
        highPriceEdit.setFilters(filters);
        highPriceEdit.setSelectAllOnFocus(true);
        
        expandAnimator = new HeightAnimator(collapsibleView, priceLayout, 190);
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("is_price_opion_enable", enableCheckBox.isChecked());
        outState.putInt("price_low", lowPrice);
        outState.putInt("price_high", highPrice);
    }
    
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        GeoMapActivity activity = (GeoMapActivity) getActivity();
        // Reads the activity's flag field directly and sets it only when it is not already set.
        if (!activity.isNeedToReDownload) {
            activity.setIsNeedToReDownload(true);
        }
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    public void afterTextChanged(Editable s) {}
    
    public void onHostWindowFocusChanged(boolean isVisible) {
        // The body runs once. The first visible focus change records the laid-out height and, when
        // the option is off, shrinks the content to 0 so it starts collapsed. A measured height of
        // 0 leaves expand and collapse disabled.
        if (savedHeight < 0 && isVisible) {
            savedHeight = collapsibleView.getHeight();
            if (!enableCheckBox.isChecked()) {
                ViewGroup.LayoutParams lp = collapsibleView.getLayoutParams();
                lp.height = 0;
                priceLayout.updateViewLayout(collapsibleView, lp);
                priceLayout.invalidate();
            }
        }
    }
    
    protected boolean savePriceRange(int low, int high) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getLowPriceKey(), low);
        editor.putInt(getHighPriceKey(), high);
        // commit writes both keys together and reports whether it succeeded.
        return editor.commit();
    }
    
    /**
     * The stored low price defaults to 0, while the high price defaults to the subclass's
     * getDefaultHighPrice.
     */
    protected int loadLowPrice() {
        return prefs.getInt(getLowPriceKey(), 0);
    }
    
    protected int loadHighPrice() {
        return prefs.getInt(getHighPriceKey(), getDefaultHighPrice());
    }
    
    protected abstract String getCheckBoxLabel();
    protected abstract String getLowPriceParamName();
    protected abstract String getHighPriceParamName();
    protected abstract String getPrefsName();
    protected abstract String getHighPriceKey();
    protected abstract String getLowPriceKey();
    protected abstract int getDefaultHighPrice();
}
