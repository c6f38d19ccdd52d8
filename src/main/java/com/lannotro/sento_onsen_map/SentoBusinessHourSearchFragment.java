/*
 * Configures the shared business-hour search panel with a visible duration setting, its mode and
 * default index, the visit-time labels, the start and end keys, and the preference names.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.BusinessHourSearchFragment;

public class SentoBusinessHourSearchFragment extends BusinessHourSearchFragment
{
    /**
     * Mode 2 and default index 4 are passed to the base class, which interprets them.
     */
    @Override
    protected int getDurationMode()
    { return 2; }

    @Override
    protected boolean isDurationVisible()
    { return true; }

    @Override
    protected int getDefaultDurationIndex()
    { return 4; }

    @Override
    protected String getCheckBoxLabel()
    { return this.getString(R.string.search_from_business_hour); }

    @Override
    protected String getTimeLabel()
    { return this.getString(R.string.visit_time); }

    @Override
    protected String getEndTimeKey()
    { return "bh_end"; }

    @Override
    protected String getStartTimeKey()
    { return "bh_start"; }

    /**
     * The preferences name "map" and the duration key together name where the base class keeps the
     * last chosen duration.
     */
    @Override
    protected String getPrefsName()
    { return "map"; }

    @Override
    protected String getDurationKey()
    { return "last_duration_time_index"; }
}
