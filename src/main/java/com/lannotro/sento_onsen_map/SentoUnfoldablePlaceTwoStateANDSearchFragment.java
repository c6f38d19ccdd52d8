/*
 * Builds the checkable search options for day trip, accommodations and tattoo friendly, in that
 * order. Each key is the same name as the geo object attribute GeoObjectXmlParser reads for that
 * feature.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.CheckableItem;
import com.lanrelia.geoobjectmap.CheckableListFragment;

import java.util.ArrayList;
import java.util.List;

public class SentoUnfoldablePlaceTwoStateANDSearchFragment extends CheckableListFragment {

    @Override
    protected List createItems() {
        List options = new ArrayList();
        options.add(new CheckableItem(getString(R.string.day_trip), "day_trip", null));
        options.add(new CheckableItem(getString(R.string.accommodations), "accommodations", null));
        options.add(new CheckableItem(getString(R.string.tattoo_friendly), "tattoo_friendly", null));
        return options;
    }
}
