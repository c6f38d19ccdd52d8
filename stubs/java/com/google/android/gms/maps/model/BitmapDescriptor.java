// Stand-in for Google Maps' BitmapDescriptor (outside code that cannot be had here): an icon handle; holds no image.
package com.google.android.gms.maps.model;

public class BitmapDescriptor
{
	BitmapDescriptor()
	{
	}
}
