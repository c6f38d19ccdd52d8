/*
 * Supplies the shared business-hours editor with its title, checkbox label, and the labels and
 * parameter names for two start/end time ranges.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.BusinessHoursFragment;

public class SentoBusinessHourPostFragment extends BusinessHoursFragment
{
    @Override
    protected String getCheckBoxLabel()
    { return this.getString(R.string.businesss_hour_24); }

    @Override
    protected String getTitle()
    { return this.getString(R.string.business_hour); }

    @Override
    protected String getFirstEndLabel()
    { return this.getString(R.string.business_hour_end_time); }

    @Override
    protected String getFirstStartLabel()
    { return this.getString(R.string.business_hour_start_time); }

    @Override
    protected String getSecondEndLabel()
    { return this.getString(R.string.business_hour_end_time_2); }

    @Override
    protected String getSecondStartLabel()
    { return this.getString(R.string.business_hour_start_time_2); }

    /**
     * The bh1 keys belong to the first range labels and the bh2 keys to the second, so a label and
     * its key must refer to the same field.
     */
    @Override
    protected String getFirstEndParam()
    { return "bh1_end"; }

    @Override
    protected String getFirstStartParam()
    { return "bh1_start"; }

    @Override
    protected String getSecondEndParam()
    { return "bh2_end"; }

    @Override
    protected String getSecondStartParam()
    { return "bh2_start"; }
}
