// Stand-in for Play services' LocationServices (outside code that cannot be had here): hands out the location client stand-in.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices
{
	private LocationServices()
	{
	}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity)
	{
		return new FusedLocationProviderClient(activity);
	}
}
