// Stand-in for Google Maps' LatLng (outside code that cannot be had here): a point in degrees.
package com.google.android.gms.maps.model;

public class LatLng
{
	public final double latitude;
	public final double longitude;

	/** Latitude is held within -90..90; longitude is wrapped into -180..180 (180 itself becomes -180). */
	public LatLng(double latitude, double longitude)
	{
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		if (longitude >= -180.0 && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
	}
}
