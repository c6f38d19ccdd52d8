/*
 * Lets the user enter adult and child prices when posting, and turns them into request parameters.
 * Prices can arrive through setPriceRange before the view exists; they wait in the pending fields
 * until onCreateView builds the edits, and a restored instance state takes priority over them.
 * addPriceParams and onSaveInstanceState read the edits, so they need onCreateView to have run.
 */
package com.lannotro.sento_onsen_map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lanrelia.geoobjectmap.DigitCommaFilter;
import com.lanrelia.geoobjectmap.PriceFormatter2;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.lanrelia.geoobjectmap.PostFailures.GeoPostException;

public class SentoPricePostFragment extends Fragment {
    protected EditText adultPriceEdit;
    protected EditText childPriceEdit;
    /**
     * Values waiting for the edits. onCreateView applies them only when both are non-null.
     */
    private String pendingPriceAdult;
    private String pendingPriceChild;

    /**
     * An empty field adds nothing. A filled field must parse to a positive number, or a
     * GeoPostException with the invalid price message is thrown. Adult is checked first, so when
     * only the child value is bad, price_adult has already been added to params.
     */
    public void addPriceParams(List params) throws GeoPostException {
        String priceAdultString = adultPriceEdit.getText().toString();
        String priceChildString = childPriceEdit.getText().toString();
        boolean noPriceAdult = TextUtils.isEmpty(priceAdultString);
        boolean noPriceChild = TextUtils.isEmpty(priceChildString);
        if(!noPriceAdult){
            try {
                int adult = PriceFormatter2.parseDigits(priceAdultString);
                // Zero and negative results are rejected the same way as text that cannot be
                // parsed.
                if (adult <= 0) throw new NumberFormatException();
                params.add(new BasicNameValuePair("price_adult", String.valueOf(adult)));
            } catch (NumberFormatException e) {
                throw new GeoPostException(getString(R.string.invalid_price));
            }
        }
        if(!noPriceChild){
            try {
                int child = PriceFormatter2.parseDigits(priceChildString);
                if (child <= 0) throw new NumberFormatException();
                params.add(new BasicNameValuePair("price_child", String.valueOf(child)));
            } catch (NumberFormatException e) {
                throw new GeoPostException(getString(R.string.invalid_price));
            }
        }
    }

    public void setPriceRange(String priceAdult, String priceChild) {
        // Both values are reduced to digits before use, whichever branch stores them.
        priceAdult = PriceFormatter2.digitsOnly(priceAdult);
        priceChild = PriceFormatter2.digitsOnly(priceChild);
        if(childPriceEdit != null && adultPriceEdit != null){
            adultPriceEdit.setText(priceAdult);
            childPriceEdit.setText(priceChild);
            pendingPriceAdult = null;
            pendingPriceChild = null;
        } else {
            // Views not created yet: applied in onCreateView
            pendingPriceAdult = priceAdult;
            pendingPriceChild = priceChild;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sento_price_range_post, container, false);
        // One filter instance is shared by both edits, so both accept the same input.
        DigitCommaFilter[] filters = new DigitCommaFilter[] { new DigitCommaFilter() };
        (adultPriceEdit = (EditText) view.findViewById(R.id.fragment_sentoPricePost_edit_priceAdult)).setFilters(filters);
        (childPriceEdit = (EditText) view.findViewById(R.id.fragment_sentoPricePost_edit_priceChild)).setFilters(filters);
        // After recreation the saved text wins and pending values are ignored. On first creation,
        // pending values are applied only when both are set.
        if(savedInstanceState == null) {
            if(pendingPriceAdult != null && pendingPriceChild != null) {
                setPriceRange(pendingPriceAdult, pendingPriceChild);
            }
        } else {
            adultPriceEdit.setText(savedInstanceState.getString("price_adult") );
            childPriceEdit.setText(savedInstanceState.getString("price_child") );
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the raw text, which onCreateView puts back without reformatting.
        outState.putString("price_adult", adultPriceEdit.getText().toString());
        outState.putString("price_child", childPriceEdit.getText().toString());
    }
}
