package com.lanrelia.geoobjectmap;

import android.text.InputFilter;
import android.text.Spanned;

public class DigitCommaFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        // Only digits and commas are allowed; any other character rejects the whole inserted
        // chunk.
        if (source.toString().matches("^(\\d|,)*$"))
            return source;
        else
            return "";
    }
}
