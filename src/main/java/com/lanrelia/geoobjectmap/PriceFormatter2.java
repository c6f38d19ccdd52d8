/*
 * Formats whole amounts with a leading yen sign and comma grouping, and pulls the digits out of
 * typed text.
 */
package com.lanrelia.geoobjectmap;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PriceFormatter2 {
    
    private NumberFormat formatter;
    
    public PriceFormatter2() {
        formatter = new DecimalFormat("\u00A5###,###,###");
    }
    
    // 0～9以外の文字を削除した文字列を返す
    public static String digitsOnly(String text) {
        if (text == null) return null;
        return text.replaceAll("[^\\d]", "");
    }
    
    /**
     * Strips everything but digits, so "1,200" gives 1200. Null or digitless text gives 0, and
     * more digits than an int holds throw NumberFormatException.
     */
    public static int parseDigits(String text) {
        if (text == null) return 0;
        text = digitsOnly(text);
        if (text.length() == 0) {
            return 0;
        } else {
            return Integer.parseInt(text);
        }
    }
    
    public String formatYen(long price) {
        return formatter.format(price);
    }
    
    public String formatYenFromString(String price) {
        return formatter.format(parseDigits(price));
    }
    
}
