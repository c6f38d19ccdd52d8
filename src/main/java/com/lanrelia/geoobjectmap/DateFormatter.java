/*
 * Formats a timestamp in seconds as the year, the two-digit month and day, three spaces, and the
 * two-digit hour and minute in the default time zone. One Calendar is reused per instance.
 */
package com.lanrelia.geoobjectmap;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    private Calendar calendar;
    
    public DateFormatter() {
        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeZone(TimeZone.getDefault());
    }
    
    /**
     * Prepends zeros up to width, so (7, 2) gives 07; longer numbers stay as they are.
     */
    public static final String padWithZeros(int n, int width) {
        StringBuilder padded = new StringBuilder(String.valueOf(n));
        while (padded.length() < width) {
            padded.insert(0, "0");
        }
        return padded.toString();
    }
    
    public String formatTimestamp(String timestamp) {
        String formatted = "---";
        try {
            calendar.setTimeInMillis(
                    Long.parseLong(timestamp) * 1000L);
            formatted = String.valueOf(calendar.get(Calendar.YEAR))
                    + "/" + padWithZeros(calendar.get(Calendar.MONTH) + 1, 2)
                    + "/" + padWithZeros(calendar.get(Calendar.DAY_OF_MONTH), 2)
                    + "   " + padWithZeros(calendar.get(Calendar.HOUR_OF_DAY), 2)
                    + ":" + padWithZeros(calendar.get(Calendar.MINUTE), 2);
        } catch (Exception e) {}
        return formatted;
    }
}
