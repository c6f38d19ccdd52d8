package com.lanrelia.geoobjectmap;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a billing period in ISO 8601 form, as SkuDetails.getFreeTrialPeriod() gives it ("P1W",
 * "P7D", "P1M", "P1Y2M"), into text for the free-trial lines, e.g. "1 week". Text it cannot read
 * is returned unchanged.
 */
public abstract class PriceFormatter {

    private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");
    private static final int[] UNITS = {R.plurals.period_years, R.plurals.period_months, R.plurals.period_weeks, R.plurals.period_days};

    public static String format(Context context, String period) {
        Matcher m = PERIOD.matcher(period.trim());
        if (!m.matches()) {
            return period;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < UNITS.length; i++) {
            if (m.group(i + 1) == null) {
                continue;
            }
            int n = Integer.parseInt(m.group(i + 1));
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(context.getResources().getQuantityString(UNITS[i], n, n));
        }
        return sb.length() > 0 ? sb.toString() : period;
    }
}
