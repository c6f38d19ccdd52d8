// Stand-in for Google Maps' Marker (outside code that cannot be had here): a marker kept by a GoogleMap stand-in;
// its info window is opened and closed through that map, which calls the adapter and the close listener.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker
{
	private final GoogleMap map;
	private final String id;
	private final String title;
	private final String snippet;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, String id, MarkerOptions options)
	{
		this.map = map;
		this.id = id;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public void showInfoWindow()
	{
		map.showInfoWindowOf(this);
	}

	public void hideInfoWindow()
	{
		map.hideInfoWindowOf(this);
	}

	public boolean isInfoWindowShown()
	{
		return map.isInfoWindowShownOf(this);
	}

	public void remove()
	{
		map.removeMarker(this);
	}
}
