// Stand-in for Google Maps' CameraUpdateFactory (outside code that cannot be had here): makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition)
	{
		return new CameraUpdate(null, Float.NaN, cameraPosition);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(latLng, zoom, null);
	}

	public static CameraUpdate newLatLng(LatLng latLng)
	{
		return new CameraUpdate(latLng, Float.NaN, null);
	}
}
