package com.lanrelia.geoobjectmap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;

/**
 * Labelled text field whose non-empty content is validated and then added as one request
 * parameter.
 */
public abstract class TextInputFragment extends Fragment {

    protected EditText inputField;
    private String pendingText;

    public abstract String getParamName();
    public abstract String getLabel();
    public abstract EditText bindInputView(EditText input);
    public abstract void validateInput(String input) throws PostFailures.InvalidInputException;

    public TextInputFragment() {
    }

    public void addParameter(List params) throws PostFailures.InvalidInputException {
        String input = inputField.getText().toString();
        // Empty input adds nothing and skips validation. If validateInput throws, no parameter is
        // added.
        if (!TextUtils.isEmpty(input)) {
            validateInput(input);
            params.add(new BasicNameValuePair(getParamName(), input));
        }
    }

    /**
     * Before onCreateView the field does not exist yet, so the text waits in pendingText until it
     * does.
     */
    public void setInputText(String text) {
        if (inputField == null) {
            pendingText = text;
        }
        else {
            inputField.setText(text);
            pendingText = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for a restore whose view is never created, so saving again does not lose it.
        if (savedInstanceState != null) {
            pendingText = savedInstanceState.getString("text");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.textInput, container, false);
        TextView textView = (TextView)view.findViewById(ViewIds.textInputLabel);
        textView.setText(getLabel());

        EditText editText = (EditText)view.findViewById(ViewIds.textInputEdit);
        inputField = editText;
        bindInputView(editText);

        // Restore the input contents.
        if (savedInstanceState == null) {
            // On first creation, text set earlier through setInputText is applied now.
            if (pendingText != null) {
                setInputText(pendingText);
            }
        }
        else {
            // Configuration changed.
            // After a configuration change the saved text wins over any pending text.
            setInputText(savedInstanceState.getString("text"));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the key "text", the same one read in onCreateView. Without a view the pending text
        // is saved.
        outState.putString("text", inputField != null ? inputField.getText().toString() : pendingText);
    }
}
