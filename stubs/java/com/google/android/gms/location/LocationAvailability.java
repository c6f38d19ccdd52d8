// Stand-in for Play services' LocationAvailability (outside code that cannot be had here).
package com.google.android.gms.location;

public class LocationAvailability
{
	private final boolean available;

	LocationAvailability(boolean available)
	{
		this.available = available;
	}

	public boolean isLocationAvailable()
	{
		return available;
	}
}
