/*
 * Configures the spring-type selector for posting on top of SmokingOptionsFragment. It turns
 * checkboxes off, uses the spring_type title and the options from
 * SentoInfo.Builder.getTypeOptions, and labels the first choice R.string.ari and the second
 * R.string.nashi.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.SmokingOptionsFragment;

import java.util.List;

public class SpringTypeThreeStatePostFragment extends SmokingOptionsFragment {

    @Override
    protected boolean showsCheckBoxes() {
        return false;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.spring_type);
    }

    @Override
    protected List getDefaultItems() {
        return SentoInfo.Builder.getTypeOptions(getActivity());
    }

    @Override
    protected String getSecondOptionLabel() {
        return getString(R.string.nashi);
    }

    @Override
    protected String getFirstOptionLabel() {
        return getString(R.string.ari);
    }
}
