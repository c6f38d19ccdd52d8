/*
 * Builds the info window of a map marker from a layout holding a title and a phone line. The place
 * behind the marker comes from the GeoObjectFinder given at construction. release drops both the
 * context and the finder, so the owner calls it once the map no longer needs the adapter.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The info window of a place's marker: its name and phone number, found through the map's
 * GeoObjectFinder.
 */
public class GeoInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	/** Finds the place a marker stands for; null when none. */
	public interface GeoObjectFinder {
		MapItemData findGeoObject(Marker marker);
	}

	protected Context context;
	protected GeoObjectFinder geoObjectFinder;

	public GeoInfoWindowAdapter(Context context, GeoObjectFinder finder) {
		this.context = context;
		this.geoObjectFinder = finder;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A new view is inflated for each marker, so hiding the phone line for one marker never
		// carries over to the next.
		View rootView = LayoutInflater.from(context).inflate(LayoutIds2.infoWindow, null);
		MapItemData data = geoObjectFinder.findGeoObject(marker);
		TextView title = (TextView) rootView.findViewById(ViewIds.infoWindowTitle);
		TextView phone = (TextView) rootView.findViewById(ViewIds.infoWindowPhoneNumber);
		// With no matching place, the marker's own title is shown instead of the description.
		title.setText(data != null ? data.description : marker.getTitle());
		// A null or empty phone number removes the line entirely, so it takes no space in the
		// window.
		if (data != null && !TextUtils.isEmpty(data.phoneNumber)) {
			phone.setText(data.phoneNumber);
		} else {
			phone.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// The map only asks for contents when getInfoWindow returns null, which it does not do
		// here.
		return null;
	}

	public void release() {
		geoObjectFinder = null;
		context = null;
	}
}
