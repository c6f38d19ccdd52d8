/*
 * Shows a dialog with a title and a message, whose positive button copies the message to the
 * clipboard as plain text.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

// ボタンを押すとmsgをクリップボードにコピーするダイアログ
public class CopyableMessageDialogFragment extends DialogFragment {
    
    /**
     * The title and message travel in the arguments bundle, which the framework restores when it
     * recreates the fragment, so create instances through this method rather than the constructor.
     */
    public static CopyableMessageDialogFragment newInstance(String title, String message) {
        CopyableMessageDialogFragment f = new CopyableMessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("msg", message);
        f.setArguments(bundle);
        return f;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        Bundle args = getArguments();
        // Final so that the button listener can capture it.
        final String message = args.getString("msg");
        
        builder.setTitle(args.getString("title"));
        builder.setMessage(message);
        
        builder.setPositiveButton(StringIds.copyToClipboard,
            new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface d, int whichButton) {
                    android.content.ClipData.Item item = new ClipData.Item(message);
                    String[] mimeTypes = {
                            ClipDescription.MIMETYPE_TEXT_PLAIN
                    };
                    // Wraps the message as a single item labelled text_data with the plain-text
                    // MIME type; setPrimaryClip replaces the clipboard's current contents.
                    ClipData cd = new ClipData(
                            new ClipDescription("text_data", mimeTypes), item);
                    ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(cd);
                }
            }
        );
        // The positive button closes the dialog after the copy, as AlertDialog buttons do by
        // default.
        return builder.create();
    }

}
