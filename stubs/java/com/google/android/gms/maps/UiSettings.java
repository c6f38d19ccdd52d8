// Stand-in for Google Maps' UiSettings (outside code that cannot be had here): keeps the switches; shows no controls.
package com.google.android.gms.maps;

public class UiSettings
{
	private boolean mapToolbarEnabled = true;
	private boolean zoomControlsEnabled;

	UiSettings()
	{
	}

	public void setMapToolbarEnabled(boolean enabled)
	{
		mapToolbarEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		zoomControlsEnabled = enabled;
	}
}
