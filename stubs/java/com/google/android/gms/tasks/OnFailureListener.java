// Stand-in for Play services' OnFailureListener (outside code that cannot be had here).
package com.google.android.gms.tasks;

public interface OnFailureListener
{
	void onFailure(Exception e);
}
