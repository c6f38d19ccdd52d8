// Stand-in for Play services' FusedLocationProviderClient (outside code that cannot be had here): it gives the device's
// own position, the last known location of the host's LocationManager (GPS provider, else network). A request for
// updates is answered once, on the caller's looper and while it is still registered: "available" and that fix, or
// "location not available" where no provider is enabled or no location is known.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FusedLocationProviderClient
{
	private final Set<LocationCallback> callbacks = new HashSet<>();
	private final Context context;

	FusedLocationProviderClient(Context context)
	{
		this.context = context;
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper)
	{
		synchronized (callbacks) {
			callbacks.add(callback);
		}
		new Handler(looper).post(new Runnable() {
			@Override
			public void run()
			{
				if (!isRegistered(callback)) {
					return;
				}
				Location location = lastKnownLocation();
				callback.onLocationAvailability(new LocationAvailability(location != null));
				if (location != null && isRegistered(callback)) {
					callback.onLocationResult(new LocationResult(location));
				}
			}
		});
		return new Task<>();
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback)
	{
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
		return new Task<>();
	}

	private boolean isRegistered(LocationCallback callback)
	{
		synchronized (callbacks) {
			return callbacks.contains(callback);
		}
	}

	private Location lastKnownLocation()
	{
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (manager.isProviderEnabled(provider)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		}
		return null;
	}
}
