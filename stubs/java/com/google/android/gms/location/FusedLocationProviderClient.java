// Stand-in for Play services' FusedLocationProviderClient (outside code that cannot be had here): no location is ever
// known here. A request for updates is answered, on the caller's looper, with "location not available" and no fix.
package com.google.android.gms.location;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FusedLocationProviderClient
{
	private final Set<LocationCallback> callbacks = new HashSet<>();

	FusedLocationProviderClient()
	{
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
				boolean stillRequested;
				synchronized (callbacks) {
					stillRequested = callbacks.contains(callback);
				}
				if (stillRequested) {
					callback.onLocationAvailability(new LocationAvailability(false));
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
}
