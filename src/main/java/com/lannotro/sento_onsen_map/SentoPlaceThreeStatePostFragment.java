/*
 * Adapts the inherited SmokingOptionsFragment into a place-feature editor with checkboxes hidden,
 * items from SentoInfo.Builder.getFeatureOptions, and the ari and nashi strings as first and
 * second option labels.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.SmokingOptionsFragment;

import java.util.List;

public class SentoPlaceThreeStatePostFragment extends SmokingOptionsFragment {


	@Override
	protected boolean showsCheckBoxes() {
		return false;
	}
	
	
	@Override
	protected String getTitle() {
		return this.getString(R.string.place_info);
	}


	@Override
	protected List getDefaultItems() {
		return SentoInfo.Builder.getFeatureOptions(this.getActivity());
	}
	

	@Override
	protected String getSecondOptionLabel() {
		return this.getString(R.string.nashi);
	}

	
	@Override
	protected String getFirstOptionLabel() {
		return this.getString(R.string.ari);
	}

}
