/*
 * Builds the map marker for an object's existing position. Objects with a sauna get the sauna pin,
 * otherwise objects with accommodations get that pin, and each pin gets its own anchor.
 */
package com.lannotro.sento_onsen_map;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanrelia.geoobjectmap.EditLatLngActivity;
import com.lanrelia.geoobjectmap.MapItemData;

public class EditSentoLatLngActivity extends EditLatLngActivity{
	@Override
	protected MarkerOptions createMarkerOptionsForOldMarker(MapItemData.SerializableMapItemData geoInfo) {
		// The cast assumes every marker here belongs to a SentoInfo.Builder.
		MarkerOptions options = super.createMarkerOptionsForOldMarker(geoInfo);
		// Applies when neither flag is 1; the icon from the base class is then kept.
		options.anchor(0.5f, 0.951515f);
		SentoInfo.Builder sentoInfo = (SentoInfo.Builder) geoInfo;
		// Sauna is checked first, so an object with both flags set gets the sauna pin.
		if(sentoInfo.sauna==1){
			options.anchor(0.5f, 0.958997f);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_sauna));
		}else if(sentoInfo.accommodations==1){
			options.anchor(0.5f, 0.951515f);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_accommodations));
		}
		
		return options;
	}
}
