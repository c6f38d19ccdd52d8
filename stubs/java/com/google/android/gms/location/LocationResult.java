// Stand-in for Play services' LocationResult (outside code that cannot be had here): a fix, as the location stand-in
// hands it on.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult
{
	private final Location lastLocation;

	LocationResult(Location lastLocation)
	{
		this.lastLocation = lastLocation;
	}

	public Location getLastLocation()
	{
		return lastLocation;
	}
}
