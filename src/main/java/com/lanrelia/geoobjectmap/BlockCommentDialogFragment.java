/*
 * Shows a confirm dialog for blocking one comment by id. On confirmation the id is stored through
 * the GeoDatabaseHelper singleton, and a local broadcast then announces the change. Any exception
 * in those steps shows a toast instead.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BlockCommentDialogFragment extends DialogFragment {


    public static BlockCommentDialogFragment newInstance(String commentId) {

        BlockCommentDialogFragment fragment = new BlockCommentDialogFragment();

        Bundle args = new Bundle();
        // Must match the key read in onCreateDialog; the arguments bundle keeps the id across
        // fragment recreation.
        args.putString("comment_id", commentId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String commentId = getArguments().getString("comment_id");

        builder.setTitle(StringIds.blockCommentTitle);
        builder.setMessage(StringIds.blockCommentMessage);
        builder.setPositiveButton(StringIds.blockCommentPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Application app = getActivity().getApplication();
                    GeoDatabaseHelper helper =
                            GeoDatabaseHelper.getInstance(app);
                    // The broadcast is sent only after this call returns without throwing.
                    helper.addBlockedComment(commentId);

                    // Notify that this comment has been added to the local "blocked" list.
                    Intent localIntent = new Intent("comment_blocking_state_changed");
                    localIntent.putExtra("comment_id", commentId);
                    // Receivers get the action comment_blocking_state_changed with the same
                    // comment_id extra, delivered only within this app.
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
                    manager.sendBroadcast(localIntent);
                }
                catch (Exception e) {
                    // Reached if the activity is gone or storing or broadcasting throws; the
                    // dialog still closes after the click.
                    Toast toast = Toast.makeText(getContext(), StringIds.blockCommentFailed, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        // A null listener makes Cancel only dismiss the dialog.
        builder.setNegativeButton(StringIds.cancel, null);

        return builder.create();
    }
}
