// Stand-in for the Maps utility's MarkerManager (outside code that cannot be had here): sorts a map's markers into
// collections and answers the map's info-window requests with the adapter of the collection holding the marker.
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager implements GoogleMap.InfoWindowAdapter
{
	private final GoogleMap map;
	private final List<Collection> collections = new ArrayList<>();

	public MarkerManager(GoogleMap map)
	{
		this.map = map;
	}

	public Collection newCollection()
	{
		Collection collection = new Collection();
		collections.add(collection);
		return collection;
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
		return adapter == null ? null : adapter.getInfoWindow(marker);
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
		return adapter == null ? null : adapter.getInfoContents(marker);
	}

	private GoogleMap.InfoWindowAdapter adapterFor(Marker marker)
	{
		for (Collection collection : collections) {
			if (collection.markers.contains(marker)) {
				return collection.adapter;
			}
		}
		return null;
	}

	public class Collection
	{
		private final List<Marker> markers = new ArrayList<>();
		private GoogleMap.InfoWindowAdapter adapter;

		public Marker addMarker(MarkerOptions options)
		{
			Marker marker = map.addMarker(options);
			markers.add(marker);
			return marker;
		}

		/** Removes every marker of this collection from the map. */
		public void clear()
		{
			for (Marker marker : markers) {
				marker.remove();
			}
			markers.clear();
		}

		/** The markers of this collection. */
		public java.util.Collection<Marker> getMarkers()
		{
			return new ArrayList<>(markers);
		}

		/** The adapter for the info windows of this collection's markers. */
		public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter)
		{
			this.adapter = adapter;
		}
	}
}
