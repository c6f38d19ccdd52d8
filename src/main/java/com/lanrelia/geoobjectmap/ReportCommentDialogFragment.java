/*
 * Asks the user to confirm reporting a comment and, when the positive button is pressed, hands the
 * comment ID to a listener. newInstance stores the ID in the arguments bundle, which survives
 * recreation, and onCreateDialog reads it back. getListener prefers a parent fragment that
 * implements the callback and otherwise falls back to the host activity.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// PUBLIC CLASS
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class ReportCommentDialogFragment extends DialogFragment {

	//-------------------------------------------------------------------------------------------------------------------
	// PUBLIC INTERFACE FOR EVENT LISTENER
	//-------------------------------------------------------------------------------------------------------------------
	public interface ReportCommentDialogFragmentInterface {
		/**
		 * Called with this dialog and the comment ID given to newInstance, only after the user
		 * confirms.
		 */
		public void onCommentReportingRequested(ReportCommentDialogFragment source, String commentId);
	}

	//-------------------------------------------------------------------------------------------------------------------
	// PUBLIC STATIC METHODS
	//-------------------------------------------------------------------------------------------------------------------
	public static ReportCommentDialogFragment newInstance(String commentId) {
		// The ID is put in the arguments so that onCreateDialog can still read it after the
		// fragment is recreated.
		ReportCommentDialogFragment newInstance = new ReportCommentDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("comment_id", commentId);
		newInstance.setArguments(bundle);
		return newInstance;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// PROTECTED METHODS
	//-------------------------------------------------------------------------------------------------------------------
	protected ReportCommentDialogFragmentInterface getListener() {
		try {
			// A missing parent and a parent that fails the cast both fall through to the activity;
			// when that cast also fails, the result is null and no callback happens.
			Fragment targetFragment = getParentFragment();
			if (targetFragment == null) throw new Exception();
			return (ReportCommentDialogFragmentInterface) targetFragment;
		}
		catch (Exception e1) {
			try {
				return (ReportCommentDialogFragmentInterface) getActivity();
			}
			catch (Exception e2) {
				return null;
			}
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// OVERRIDING PUBLIC/PROTECTED METHODS OF BASE CLASS
	//-------------------------------------------------------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Retrieve the ID of the comment to report.
		final String commentId = getArguments().getString("comment_id");

		builder.setTitle(StringIds.reportCommentTitle);
		builder.setMessage(StringIds.reportCommentMessage);
		builder.setPositiveButton(StringIds.reportCommentPositiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				// The listener is looked up at click time, so it is the current host even after
				// recreation.
				ReportCommentDialogFragmentInterface listener = getListener();
				if (listener != null) listener.onCommentReportingRequested(ReportCommentDialogFragment.this, commentId);
			}
		});
		// A null listener makes the negative button just dismiss the dialog without a callback.
		builder.setNegativeButton(StringIds.reportCommentNegativeButton, null);

		return builder.create();
	}

}
