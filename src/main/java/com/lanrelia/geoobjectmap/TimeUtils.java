/*
 * Parses, compares, shifts and formats clock times written as digits, a colon and digits, working
 * on pairs of hour and minute integers.
 */
package com.lanrelia.geoobjectmap;

import android.text.TextUtils;

import java.util.regex.Pattern;

public abstract class TimeUtils {
	public static String shiftTime(String time, int hh, int mm) {
	    // For example, shiftTime("08:45", 1, 30) gives 9 * 60 + 45 + 30 = 615 minutes, which
	    // formats as 10:15. Invalid input throws NumberFormatException from parseTime.
	    int[] parts = parseTime(time);
	    int[] shifted = shiftTimeParts(parts[0], parts[1], hh, mm);
	    return formatTime(shifted[0], shifted[1]);
    }
	
	/**
	 * Extra minutes carry into hours and missing ones borrow from them, so 10:05 minus 0:10 gives
	 * 09:55; hours never wrap at 24, so 23:30 plus 1:00 gives 24:30.
	 */
	public static int[] shiftTimeParts(int hh, int mm, int hh_shift, int mm_shift) {
		int total = (hh + hh_shift) * 60 + mm + mm_shift;
		return new int[] {total / 60, total % 60};
	}
	
	public static boolean isEarlierTime(String time1, String time2) {
		int[] parts1 = parseTime(time1);
		int[] parts2 = parseTime(time2);

		// Equal times give false, and minutes are compared only when the hours match.
		if(parts1[0] == parts2[0])
			return parts1[1] < parts2[1];
		return parts1[0] < parts2[0];
	}
	
	public static int[] parseTime(String time) {
		// Only digits, a colon and digits get past this check, so split yields two parts and
		// parseInt sees no signs. A number too large for an int still throws
		// NumberFormatException.
		if(!isValidTime(time))
			throw new NumberFormatException();

		int[] result = new int[2];
		String[] parts = time.split(":");
		result[0] = Integer.parseInt(parts[0]);
		result[1] = Integer.parseInt(parts[1]);
		return result;
	}

    public static String formatTime(int hours, int minutes) {
        String hh = String.valueOf(hours);
        String mm = String.valueOf(minutes);
        // Only one-character values get a leading zero, so 9 gives 09 while 123 stays 123.
        if(hh.length() == 1)
            hh = "0" + hh;
        if(mm.length() == 1)
            mm = "0" + mm;

        return hh + ":" + mm;
    }

	public static boolean isValidTime(String time) {
		if(TextUtils.isEmpty(time))
			return false;

		Pattern p = Pattern.compile("^\\d+:\\d+$");
		return p.matcher(time).matches();
	}

	public static int diffMinutesParts(int hh1, int mm1, int hh2, int mm2) {
	    // The result is the first time minus the second in minutes, so ("10:00", "09:30") gives 30
	    // and swapping them gives -30.
	    return (hh1 * 60 + mm1) - (hh2 * 60 + mm2);
    }

	public static int diffMinutes(String time1, String time2) {
		int[] parts1 = parseTime(time1);
		int[] parts2 = parseTime(time2);
	    return diffMinutesParts(parts1[0], parts1[1], parts2[0], parts2[1]);
    }
}
