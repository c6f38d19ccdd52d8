// Stand-in for Play services' LocationRequest (outside code that cannot be had here): keeps what is asked for.
package com.google.android.gms.location;

public class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval;
	private long fastestInterval;
	private float smallestDisplacement;
	private int priority;

	public LocationRequest setInterval(long millis)
	{
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis)
	{
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters)
	{
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setPriority(int priority)
	{
		this.priority = priority;
		return this;
	}
}
