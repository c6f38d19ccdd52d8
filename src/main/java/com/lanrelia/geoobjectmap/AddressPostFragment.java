/*
 * Supplies the address field of a text-input form: its label, the request parameter "address", no
 * validation, and a single-line postal-address input with a length cap taken from resources and a
 * Done action.
 */
package com.lanrelia.geoobjectmap;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class AddressPostFragment extends TextInputFragment {

	@Override
	public String getLabel() {
		return getString(AppResourceIds.addressLabel);
	}

	@Override
	public String getParamName() {
		return "address";
	}

	@Override
	public void validateInput(String input) {}

	@Override
	public EditText bindInputView(EditText view) {
		view.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(IntegerIds.addressMaxLength)) });
		view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		view.setMaxLines(1);
		view.setImeOptions(EditorInfo.IME_ACTION_DONE);
		return view;
	}
}
