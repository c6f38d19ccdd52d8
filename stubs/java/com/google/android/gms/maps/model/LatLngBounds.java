// Stand-in for Google Maps' LatLngBounds (outside code that cannot be had here): a box of latitude and longitude
// that may cross the 180th meridian (then southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

public class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		if (southwest.latitude > northeast.latitude) {
			throw new IllegalArgumentException("southern latitude " + southwest.latitude + " is above northern latitude " + northeast.latitude);
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public boolean contains(LatLng point)
	{
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude && containsLongitude(point.longitude);
	}

	/** The smallest box holding this one and the point; it grows east or west, whichever is shorter. */
	public LatLngBounds including(LatLng point)
	{
		double south = Math.min(southwest.latitude, point.latitude);
		double north = Math.max(northeast.latitude, point.latitude);
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (!containsLongitude(point.longitude)) {
			if (eastwardDistance(east, point.longitude) < eastwardDistance(point.longitude, west)) {
				east = point.longitude;
			} else {
				west = point.longitude;
			}
		}
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}

	private boolean containsLongitude(double longitude)
	{
		if (southwest.longitude <= northeast.longitude) {
			return southwest.longitude <= longitude && longitude <= northeast.longitude;
		}
		return southwest.longitude <= longitude || longitude <= northeast.longitude;
	}

	/** Degrees travelled going east from one longitude to the other (0..360). */
	private static double eastwardDistance(double from, double to)
	{
		return ((to - from) % 360.0 + 360.0) % 360.0;
	}

	public static class Builder
	{
		private LatLngBounds bounds;

		public Builder include(LatLng point)
		{
			bounds = (bounds == null) ? new LatLngBounds(point, point) : bounds.including(point);
			return this;
		}

		public LatLngBounds build()
		{
			if (bounds == null) {
				throw new IllegalStateException("no point included");
			}
			return bounds;
		}
	}
}
