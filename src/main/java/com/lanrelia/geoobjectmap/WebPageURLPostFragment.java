package com.lanrelia.geoobjectmap;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Single-line text input whose value is posted as "web_page_url" (the attribute the place replies carry).
 */
public class WebPageURLPostFragment extends TextInputFragment {

	@Override
	public String getParamName() { return "web_page_url"; }

	@Override
	public String getLabel() { return getString(R.string.web_page_label); }

	@Override
	public void validateInput(String inputText) {}

	@Override
	public EditText bindInputView(EditText inputView) {
		inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		inputView.setMaxLines(1);
		inputView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		return inputView;
	}
}
