/*
 * Supplies the place-information filter used by the map's search panel. createItems builds
 * nineteen CheckableItem entries, each pairing a localized label with a fixed key string and a
 * null third argument, and OptionFragment receives them in the order shown. SentoMapActivity asks
 * this fragment to add its POST parameters whenever geo objects are requested.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.CheckableItem;
import com.lanrelia.geoobjectmap.OptionFragment;

import java.util.ArrayList;
import java.util.List;

public class SentoPlaceTwoStateANDSearchFragment extends OptionFragment {

	
	@Override
	protected String getOptionTitle() {
		return this.getString(R.string.place_info);
	}

	
	@Override
	protected List createItems() {
		final List items = new ArrayList<>();
		
		
		// Each key string matches its resource name. Editing a key changes only the identifier the
		// item carries, not the label the user sees, and adding a line here adds one more choice
		// to the list.
		items.add( new CheckableItem(this.getString(R.string.secret_hot_spring), "secret_hot_spring", null) );
		items.add( new CheckableItem(this.getString(R.string.charter), "charter", null) );
		items.add( new CheckableItem(this.getString(R.string.parking), "parking", null) );
		items.add( new CheckableItem(this.getString(R.string.restaurant), "restaurant", null) );
		items.add( new CheckableItem(this.getString(R.string.resting_space), "resting_space", null) );
		items.add( new CheckableItem(this.getString(R.string.barrier_free), "barrier_free", null) );
		items.add( new CheckableItem(this.getString(R.string.shampoo_bodysoap), "shampoo_bodysoap", null) );
		items.add( new CheckableItem(this.getString(R.string.yukata), "yukata", null) );
		items.add( new CheckableItem(this.getString(R.string.towel), "towel", null) );
		items.add( new CheckableItem(this.getString(R.string.natural_spring), "natural_spring", null) );
		items.add( new CheckableItem(this.getString(R.string.kakenagashi), "kakenagashi", null) );
		items.add( new CheckableItem(this.getString(R.string.rotenburo), "rotenburo", null) );
		items.add( new CheckableItem(this.getString(R.string.sauna), "sauna", null) );
		items.add( new CheckableItem(this.getString(R.string.ganbanyoku), "ganbanyoku", null) );
		items.add( new CheckableItem(this.getString(R.string.konyoku), "konyoku", null) );
		items.add( new CheckableItem(this.getString(R.string.massage), "massage", null) );
		items.add( new CheckableItem(this.getString(R.string.esthetic), "esthetic", null) );
		items.add( new CheckableItem(this.getString(R.string.cold_bath), "cold_bath", null) );
		items.add( new CheckableItem(this.getString(R.string.public_bath), "public_bath", null) );

		
		return items;
	}
	
	
}
