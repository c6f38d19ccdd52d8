// Stand-in for Google Maps' SupportMapFragment (outside code that cannot be had here): a fragment with a blank view
// that owns one GoogleMap stand-in and hands it over on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment
{
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Where the map would be drawn; nothing is.
		return new FrameLayout(inflater.getContext());
	}

	/** As a map does once it is loaded: onMapReady, then one camera idle for the first camera. */
	public void getMapAsync(final OnMapReadyCallback callback)
	{
		if (map == null) {
			map = new GoogleMap();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				callback.onMapReady(map);
				map.postCameraIdle();
			}
		});
	}
}
