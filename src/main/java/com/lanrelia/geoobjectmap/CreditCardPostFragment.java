/*
 * Form section with one checkbox per accepted card brand plus a "no cards" box that excludes the
 * brand boxes. addCardsParam turns the checked boxes into one comma-separated request parameter,
 * named by getParamName. restoreCards may be called before the view exists: it stores the value in
 * pendingCards, and onCreateView applies it unless saved instance state is present. The checkbox
 * states are saved to and restored from the Bundle under the same keys used in the parameter
 * string.
 */
package com.lanrelia.geoobjectmap;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CreditCardPostFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	
	protected CheckBox visaBox, masterBox, jcbBox, amexBox,
	dinersBox, noCardsBox;	
	/**
	 * A value given to restoreCards before the checkboxes exist; applied in onCreateView and
	 * cleared once applied.
	 */
	private String pendingCards;
	
	/**
	 * Subclasses can override this to send the same selection under another parameter name.
	 */
	protected String getParamName(){
		return "credit_card";
	}
	
	/**
	 * Needs the view to exist, since the boxes are read directly. For example, VISA and JCB
	 * checked gives "VISA,JCB", no-cards gives "NO_CARDS", and nothing checked adds no parameter.
	 */
	public void addCardsParam(List params){
		boolean nocard = noCardsBox.isChecked();
		boolean visa = visaBox.isChecked();
		boolean master = masterBox.isChecked();
		boolean jcb = jcbBox.isChecked();
		boolean amex = amexBox.isChecked();
		boolean diners = dinersBox.isChecked();		
		
		StringBuilder cardBuilder = new StringBuilder();
		if(nocard) cardBuilder.append("NO_CARDS");
		else{
			if(visa) cardBuilder.append("VISA,");
			if(master) cardBuilder.append("MASTER,");
			if(jcb) cardBuilder.append("JCB,");
			if(amex) cardBuilder.append("AMEX,");
			if(diners) cardBuilder.append("Diners,");
			
            // Each brand appends a trailing comma, so when any brand is checked the last character
            // is a comma and is removed.
            if(cardBuilder.length() > 1){
                if(cardBuilder.substring(cardBuilder.length()-1, cardBuilder.length()).equals(",")){
                    cardBuilder.deleteCharAt(cardBuilder.length()-1);
                }
            }
		}
		if(cardBuilder.length() > 0) {
			params.add(new BasicNameValuePair(this.getParamName(), cardBuilder.toString()));
		}
	}
	
	public void restoreCards(String card){
		// A null or empty value leaves the boxes as they are.
		if(TextUtils.isEmpty(card)) return;
		
		if (this.visaBox == null || this.masterBox == null || this.jcbBox == null 
				|| this.amexBox == null || this.dinersBox == null || this.noCardsBox == null) { 
	        this.pendingCards = card;
	        return; 
	    }
		// Matching is by substring. setChecked fires onCheckedChanged, and no-cards is set last,
		// so "VISA,NO_CARDS" first checks VISA and then clears it when no-cards is checked.
		this.visaBox.setChecked(card.contains("VISA"));
		this.masterBox.setChecked(card.contains("MASTER"));
		this.jcbBox.setChecked(card.contains("JCB"));
		this.amexBox.setChecked(card.contains("AMEX"));
		this.dinersBox.setChecked(card.contains("Diners"));
		this.noCardsBox.setChecked(card.contains("NO_CARDS"));
		this.pendingCards = null;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		// Only checking a box triggers the exclusion; the setChecked(false) calls re-enter this
		// method with isChecked false and do nothing, so there is no loop.
		int id = buttonView.getId();
		
		if(id == ViewIds.visaCheck || id == ViewIds.masterCheck
				 || id == ViewIds.jcbCheck || id == ViewIds.amexCheck || id == ViewIds.dinersCheck){
			
			if(isChecked){
				if(noCardsBox.isChecked()) noCardsBox.setChecked(false);
			}
		}
		else if(id == ViewIds.noCardsCheck){
			if(isChecked){
				if(visaBox.isChecked()) visaBox.setChecked(false);
				if(masterBox.isChecked()) masterBox.setChecked(false);
				if(jcbBox.isChecked()) jcbBox.setChecked(false);
				if(amexBox.isChecked()) amexBox.setChecked(false);
				if(dinersBox.isChecked()) dinersBox.setChecked(false);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate(LayoutIds2.creditCardPostFragment, container, false);
		
		visaBox = (CheckBox)root.findViewById(ViewIds.visaCheck);
		visaBox.setOnCheckedChangeListener(this);
		masterBox = (CheckBox)root.findViewById(ViewIds.masterCheck);
		masterBox.setOnCheckedChangeListener(this);
		jcbBox = (CheckBox)root.findViewById(ViewIds.jcbCheck);
		jcbBox.setOnCheckedChangeListener(this);
		amexBox = (CheckBox)root.findViewById(ViewIds.amexCheck);
		amexBox.setOnCheckedChangeListener(this);
		dinersBox = (CheckBox)root.findViewById(ViewIds.dinersCheck);
		dinersBox.setOnCheckedChangeListener(this);
		noCardsBox = (CheckBox)root.findViewById(ViewIds.noCardsCheck);
		noCardsBox.setOnCheckedChangeListener(this);
		
		// Saved state takes precedence over a pending restoreCards value.
		if(savedInstanceState == null){
			if(this.pendingCards != null) this.restoreCards(this.pendingCards);
		}
		else{
			visaBox.setChecked(savedInstanceState.getBoolean("VISA"));
			masterBox.setChecked(savedInstanceState.getBoolean("MASTER"));
			jcbBox.setChecked(savedInstanceState.getBoolean("JCB"));
			amexBox.setChecked(savedInstanceState.getBoolean("AMEX"));
			dinersBox.setChecked(savedInstanceState.getBoolean("Diners"));
			noCardsBox.setChecked(savedInstanceState.getBoolean("NO_CARDS"));
		}
		
		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// The keys match those read back in onCreateView.
		outState.putBoolean("VISA", this.visaBox.isChecked());
		outState.putBoolean("MASTER", this.masterBox.isChecked());
		outState.putBoolean("JCB", this.jcbBox.isChecked());
		outState.putBoolean("AMEX", this.amexBox.isChecked());
		outState.putBoolean("Diners", this.dinersBox.isChecked());
		outState.putBoolean("NO_CARDS", this.noCardsBox.isChecked());
	}
}
