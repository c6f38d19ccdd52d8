// Stand-in for Google Maps' CameraUpdate (outside code that cannot be had here): a change of camera, made by
// CameraUpdateFactory and applied by the GoogleMap stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate
{
	/** New target, or null to keep the current one. */
	final LatLng target;
	/** New zoom, or NaN to keep the current one. */
	final float zoom;
	/** Whole new position (tilt and bearing too), or null. */
	final CameraPosition position;

	CameraUpdate(LatLng target, float zoom, CameraPosition position)
	{
		this.target = target;
		this.zoom = zoom;
		this.position = position;
	}
}
