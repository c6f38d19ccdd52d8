// Stand-in for Play services' GoogleApiAvailability (outside code that cannot be had here): Play services are always
// there (SUCCESS), so no error dialog is ever shown.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	private GoogleApiAvailability()
	{
	}

	public static GoogleApiAvailability getInstance()
	{
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	/** Shows nothing and says so. */
	public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode)
	{
		return false;
	}
}
