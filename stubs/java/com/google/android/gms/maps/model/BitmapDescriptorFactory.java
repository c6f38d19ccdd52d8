// Stand-in for Google Maps' BitmapDescriptorFactory (outside code that cannot be had here): hands out icon handles;
// keeps neither the resource nor the bitmap (callers may recycle the bitmap right after).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	public static BitmapDescriptor fromResource(int resourceId)
	{
		return new BitmapDescriptor();
	}

	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor();
	}
}
