// Stand-in for Google Maps' Polygon (outside code that cannot be had here): keeps its corners and stroke; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polygon
{
	private final List<LatLng> points;
	private float strokeWidth = 10.0f;
	private int strokeColor = 0xff000000;
	private boolean removed;

	/** Made by GoogleMap.addPolygon. */
	public Polygon(PolygonOptions options)
	{
		points = new ArrayList<>(options.points);
	}

	public void setStrokeWidth(float width)
	{
		strokeWidth = width;
	}

	public void setStrokeColor(int color)
	{
		strokeColor = color;
	}

	public void remove()
	{
		removed = true;
	}
}
