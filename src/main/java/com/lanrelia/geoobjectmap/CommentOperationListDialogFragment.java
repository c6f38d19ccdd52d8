/*
 * Dialog of actions for one comment, whose id travels in the arguments set by newInstance. Report
 * and block entries appear only when the application enables them; cancel is always present. A
 * choice is passed as an operation code to the parent fragment if it implements the interface,
 * otherwise to the activity.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class CommentOperationListDialogFragment extends DialogFragment {
	
	public static interface CommentOperationListDialogFragmentInterface{
		public void onCommentOperationSelected(CommentOperationListDialogFragment df, int operation, String commentId);
	}	
	
	public static CommentOperationListDialogFragment newInstance(String commentId){
		CommentOperationListDialogFragment df = new CommentOperationListDialogFragment();
		Bundle args = new Bundle();
		args.putString("comment_id", commentId);
		df.setArguments(args);
		return df;
	}	
	
	/**
	 * Prefers the parent fragment; when there is none, or it does not implement the interface, the
	 * cast fails and the activity is tried. Returns null if the activity cannot be cast.
	 */
	protected CommentOperationListDialogFragmentInterface getOperationListener(){
		try{
			Fragment result = this.getParentFragment();
			if(result == null) throw new Exception();
			return (CommentOperationListDialogFragmentInterface)result;
		}
		catch(Exception e){
			try{
				return (CommentOperationListDialogFragmentInterface)this.getActivity();
			}
			catch(Exception se){
                return null;
            }
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		
		final String commentId = this.getArguments().getString("comment_id");

		builder.setTitle(StringIds.commentOperationTitle);
		
		final ArrayList<String> items = new ArrayList<String>();
		final String strReportComment = this.getString(StringIds.reportComment);
		final String strBlockComment = this.getString(StringIds.blockComment);
		
		if(((BaseMapApplication)(this.getActivity().getApplication())).isCommentReportEnabled()) items.add(strReportComment);
		if(((BaseMapApplication)(this.getActivity().getApplication())).isCommentBlockingEnabled()) items.add(strBlockComment);
		
		// With both features off, the dialog shows only the title and the cancel button.
		if(items.size()>0){
			final String[] arrItems = items.toArray(new String[items.size()]);
			
			builder.setItems(arrItems, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CommentOperationListDialogFragmentInterface operationListener = getOperationListener();
					if(operationListener == null) return;
					
					// Matched by label rather than position because the list varies: with only
					// blocking enabled, index 0 is the block entry.
					String option = arrItems[which];
					if(strReportComment.equals(option)){
						// Operation codes: 1 reports the comment, 0 blocks it, -1 is an unrecognised
						// label.
						operationListener.onCommentOperationSelected(CommentOperationListDialogFragment.this, 1, commentId);
					}
					else if(strBlockComment.equals(option)){
						// The block entry sends code 0.
						operationListener.onCommentOperationSelected(CommentOperationListDialogFragment.this, 0, commentId);
					}
					else operationListener.onCommentOperationSelected(CommentOperationListDialogFragment.this, -1, commentId);
				}
			});
		}
		
		builder.setNegativeButton(StringIds.cancel, null);
		
		return builder.create();
	}
}
