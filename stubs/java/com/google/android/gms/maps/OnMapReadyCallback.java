// Stand-in for Google Maps' OnMapReadyCallback (outside code that cannot be had here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
