// Stand-in for Play services' LocationCallback (outside code that cannot be had here): callers override both methods
// and call super, which does nothing.
package com.google.android.gms.location;

public abstract class LocationCallback
{
	public void onLocationAvailability(LocationAvailability locationAvailability)
	{
	}

	public void onLocationResult(LocationResult locationResult)
	{
	}
}
