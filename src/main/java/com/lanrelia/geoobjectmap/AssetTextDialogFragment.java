/*
 * Shows a text file from the app's assets in a scrollable alert dialog in which web URLs are
 * clickable. onCreateDialog builds the view and reads the whole file on the calling thread through
 * readAssetText. If opening or reading fails, that method returns the literal "ERROR", so the
 * dialog still appears. The fragment is retained across configuration changes, and its single
 * positive button dismisses it while allowing state loss.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetTextDialogFragment extends DialogFragment
{
    /**
     * Every line is appended with a trailing newline, so the text ends in "\n" even when the file
     * does not; an empty file yields an empty string rather than "ERROR".
     */
    protected String readAssetText(Context context)
    {
        String result = "ERROR";
        BufferedReader reader = null;
        InputStream is = null;
        String fileName = context.getString(AppStrings.assetTextFileName);

        try{
            is = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb = new StringBuilder();
            while((line = reader.readLine()) != null){
                sb.append(line + "\n");
            }
            result = sb.toString();
        }catch (Exception e){

        }finally{
            // Each close has its own try, so a null reader or stream (left null when open failed)
            // or a failing close is swallowed and the other close still runs.
            try{reader.close();}catch(Exception e){}
            try{is.close();}catch(Exception e){}
        }

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(AppStrings.assetTextDialogTitle);
        TextView textView = new TextView(getActivity());
        // Set before setText so that URLs in the loaded text are turned into links when the text
        // is applied.
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        textView.setText(readAssetText(getActivity()));
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(textView);
        builder.setView(scrollView);
        builder.setPositiveButton(getString(AppStrings.positiveButtonText), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismissAllowingStateLoss();
            }
        });

        // screen rotation対策
        this.setRetainInstance(true);

        return builder.create();
    }
}
