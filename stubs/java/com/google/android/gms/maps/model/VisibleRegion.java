// Stand-in for Google Maps' VisibleRegion (outside code that cannot be had here): the box the camera shows.
package com.google.android.gms.maps.model;

public class VisibleRegion
{
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds)
	{
		this.latLngBounds = latLngBounds;
	}
}
