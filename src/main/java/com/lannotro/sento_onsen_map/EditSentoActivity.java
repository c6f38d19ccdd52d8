/*
 * Adds bathhouse-specific form sections to the generic geo-object edit screen. onCreate looks up
 * the section fragments and a holiday text field, and fills them from the edited object only when
 * there is no saved state. getPostListOfPostNewGeoObject has each section append its values to the
 * post parameters, so it relies on onCreate having assigned the fields. Only the holiday text is
 * saved and restored here, under the same key that names its post parameter. Time-picker results
 * are forwarded to the business-hour section.
 */
package com.lannotro.sento_onsen_map;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.lanrelia.geoobjectmap.AddressPostFragment;
import com.lanrelia.geoobjectmap.CreditCardPostFragment;
import com.lanrelia.geoobjectmap.EditGeoObjectActivity;
import com.lanrelia.geoobjectmap.PhoneNumberPostFragment;
import com.lanrelia.geoobjectmap.TimePickDialogFragment;
import com.lanrelia.geoobjectmap.WebPageURLPostFragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.lanrelia.geoobjectmap.PostFailures.InvalidInputException;

/**
 * Time-picker dialogs report back to this activity, which passes the result on to bhFragment.
 */
public class EditSentoActivity extends EditGeoObjectActivity implements TimePickDialogFragment.TimePickListener{
	
	protected PhoneNumberPostFragment phoneFragment;
	protected AddressPostFragment addressFragment;
	protected WebPageURLPostFragment webPageFragment;
	
	protected SentoBusinessHourPostFragment bhFragment;
	
	protected EditText editHoliday;
	/**
	 * Used both as the post parameter name and as the saved-state bundle key.
	 */
	private static final String STATE_KEY_HOLIDAY = "holiday";
	
	protected SentoPricePostFragment priceFragment;
	
	protected CreditCardPostFragment creditCardFragment;
	
	protected SentoPlaceThreeStatePostFragment placeThreeStateFragment;
	
	protected SpringTypeThreeStatePostFragment springTypeThreeStateFragment;
	
	@Override
	protected List<BasicNameValuePair> getPostListOfPostNewGeoObject() throws InvalidInputException{
		// The base class's parameters come first, and each section then appends its own to the
		// same list. If InvalidInputException is thrown, no list is returned.
		List<BasicNameValuePair> rtList = super.getPostListOfPostNewGeoObject();
		
		phoneFragment.addParameter(rtList);
		
		addressFragment.addParameter(rtList);
		
		webPageFragment.addParameter(rtList);
		
		bhFragment.addParams(rtList);
		
		// The field's text is sent unchanged, so a blank field posts an empty string.
		rtList.add(new BasicNameValuePair(STATE_KEY_HOLIDAY, editHoliday.getText().toString()));
		
		priceFragment.addPriceParams(rtList);
		
		creditCardFragment.addCardsParam(rtList);
		
		placeThreeStateFragment.addParams(rtList);
		
		springTypeThreeStateFragment.addParams(rtList);
		
		
		return rtList;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base onCreate has already finished the activity, the lookups are skipped and
		// every section field stays null.
		if (isFinishing()) return;
		
		// Each cast assumes that the layout hosts a fragment of exactly that type under the given
		// id.
		FragmentManager manager = getSupportFragmentManager();
		phoneFragment = (PhoneNumberPostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_phoneNumber);
		addressFragment = (AddressPostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_address);
		webPageFragment = (WebPageURLPostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_webPage);
		bhFragment = (SentoBusinessHourPostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_businessHour);
		editHoliday = (EditText) findViewById(R.id.activity_editGeoObject_edit_holiday);
		priceFragment = (SentoPricePostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_price);
		creditCardFragment = (CreditCardPostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_creditCard);
		placeThreeStateFragment = (SentoPlaceThreeStatePostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_placeThreeState);
		springTypeThreeStateFragment = (SpringTypeThreeStatePostFragment) manager.findFragmentById(R.id.activity_editGeoObject_fragment_springTypeThreeState);
		
		// Fill the form from the edited object only on first creation; otherwise restore the saved holiday text
		if(savedInstanceState==null){
			// The cast assumes the edited object is a SentoInfo.Builder. Any other GeoInfo throws
			// ClassCastException.
			SentoInfo.Builder geoInfo = (SentoInfo.Builder) getGeoInfo();
			
			// The builder's generic fields are used as they stand: name2 fills phone, name3
			// address, accessInfo web page, address holiday, and website the cards.
			phoneFragment.setInputText(geoInfo.name2);
			addressFragment.setInputText(geoInfo.name3);
			webPageFragment.setInputText(geoInfo.accessInfo);
			bhFragment.restoreTimes(geoInfo.openFrom1,geoInfo.openTo1,geoInfo.openFrom2,geoInfo.openTo2,geoInfo.open24Hours);
			editHoliday.setText(geoInfo.address);
			priceFragment.setPriceRange(geoInfo.priceAdult, geoInfo.priceChild);
			creditCardFragment.restoreCards(geoInfo.website);
			
			placeThreeStateFragment.setData(geoInfo.getFeatureSelections(this),0);
			
			springTypeThreeStateFragment.setData(geoInfo.getTypeSelections(this),0);
			
		}else{
			// Only the holiday field is refilled here, from the value written in
			// onSaveInstanceState.
			editHoliday.setText(savedInstanceState.getString(STATE_KEY_HOLIDAY));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(STATE_KEY_HOLIDAY, editHoliday.getText().toString());
	}

	@Override
	public void onTimeSet(String tag, TimePicker view, int hourOfDay, int minute) {
		// The tag and the chosen time are passed through unchanged.
		bhFragment.onTimeChosen(tag, view, hourOfDay, minute);
	}

}
