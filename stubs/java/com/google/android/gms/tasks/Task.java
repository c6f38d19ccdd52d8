// Stand-in for Play services' Task (outside code that cannot be had here): a task that has already succeeded;
// listeners added to it are called at once. Other stand-ins return `new Task<...>()` or a subclass of it.
package com.google.android.gms.tasks;

public class Task<TResult>
{
	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
	{
		listener.onComplete(this);
		return this;
	}

	/** The task has not failed, so the listener is never called. */
	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		return this;
	}
}
