// Stand-in for Google Maps' PolygonOptions (outside code that cannot be had here): the corners of a new polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolygonOptions
{
	final List<LatLng> points = new ArrayList<>();

	public PolygonOptions add(LatLng... points)
	{
		this.points.addAll(Arrays.asList(points));
		return this;
	}
}
