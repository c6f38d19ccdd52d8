// Stand-in for Google Maps' Projection (outside code that cannot be had here): the visible region of a camera,
// taken as a square box around the target, 360 / 2^zoom degrees on each side (it halves per zoom level).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection
{
	private final CameraPosition camera;

	Projection(CameraPosition camera)
	{
		this.camera = camera;
	}

	/** Example: target (35.68, 139.76) at zoom 15 gives about 35.6745..35.6855 by 139.7545..139.7655. */
	public VisibleRegion getVisibleRegion()
	{
		double half = 180.0 / Math.pow(2.0, camera.zoom);
		LatLng target = camera.target;
		LatLng southwest = new LatLng(target.latitude - half, target.longitude - half);
		LatLng northeast = new LatLng(target.latitude + half, target.longitude + half);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
