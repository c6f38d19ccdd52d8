package com.lanrelia.geoobjectmap;

import android.text.InputFilter;
import android.text.Spanned;

public class DigitCommaFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) {
        // Only digits and commas are allowed; any other character rejects the whole inserted
        // chunk. null keeps the chunk as it is.
        if (source.subSequence(start, end).toString().matches("^(\\d|,)*$"))
            return null;
        else
            return "";
    }
}
