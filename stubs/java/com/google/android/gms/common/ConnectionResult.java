// Stand-in for Play services' ConnectionResult (outside code that cannot be had here): the status code callers compare with.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;

	private ConnectionResult()
	{
	}
}
