/*
 * Supplies the phone-number field for TextInputFragment: the value is posted as phone_number,
 * labelled from resources and accepted without validation. Input is limited to one line of
 * phone-keypad text, capped at the PHONE_NUMBER_MAX_LENGTH integer resource.
 */
package com.lanrelia.geoobjectmap;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class PhoneNumberPostFragment extends TextInputFragment {
	
	
	@Override
	public String getParamName() { return "phone_number"; }

	@Override
	public String getLabel() { return getString(AppResourceIds.phoneNumberLabel); }

	@Override
	public void validateInput(String inputText) {
		//// Phone numbers are not validated.
	}
	
	@Override
	public EditText bindInputView(EditText inputView) {
		// setFilters replaces any filters already on the view with this single length limit.
		inputView.setFilters(new InputFilter[] {
				new android.text.InputFilter.LengthFilter(getResources().getInteger(IntegerIds.PHONE_NUMBER_MAX_LENGTH)) });
		inputView.setInputType(InputType.TYPE_CLASS_PHONE);
		inputView.setMaxLines(1);
		inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		return inputView;
	}

}
