/*
 * Shows a one-button dialog that lists icon-and-text rows supplied by a subclass through getItems,
 * under a header whose text comes from getTitle. Each subclass also names itself through
 * getDialogId, which selects its own boolean flag in the private "map" preferences file. The first
 * time the dialog resumes, onResume sets that flag, so isShownBefore then reports true.
 * setShownBefore can also set or clear the flag directly.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public abstract class InfoDialogFragment extends DialogFragment {
    /**
     * Fills each row from one InfoItem's icon and text, reusing a recycled row view when the list
     * passes one in.
     */
    protected static class InfoItemAdapter extends ArrayAdapter {
        private LayoutInflater inflater;

        public InfoItemAdapter(Context context, InfoItem[] items) {
            super(context, 0, items);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InfoItem item = (InfoItem)getItem(position);
            if(convertView == null)
                convertView = inflater.inflate(LayoutIds2.infoDialogItem, parent, false);

            ImageView imageView = convertView.findViewById(ViewIds.infoItemIcon);
            TextView textView = convertView.findViewById(ViewIds.infoItemText);

            imageView.setImageResource(item.iconResId);
            textView.setText(item.text);
            return convertView;
        }
    }

    protected abstract InfoItem[] getItems();

    protected abstract String getDialogId();

    public String getPrefKey() {
        // Two subclasses that return the same dialog id share one flag, because the key is this
        // fixed prefix plus the id.
        return "is_marker_pins_description_dialog_shown_" + getDialogId();
    }

    protected String getTitle() {
        return getString(AppResourceIds.infoDialogTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutIds2.infoDialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        InfoItem[] items = getItems();

        ListView listView = view.findViewById(ViewIds.infoList);
        listView.setAdapter(new InfoItemAdapter(getContext(), items));
        View header = inflater.inflate(LayoutIds2.infoDialogHeader, null, false);
        // As a header, this view sits above every adapter row, and its text is set after inflation
        // from getTitle.
        listView.addHeaderView(header);

        TextView headerText = header.findViewById(ViewIds.infoHeaderText);
        headerText.setText(getTitle());

        builder.setPositiveButton(AppResourceIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing with state loss allowed avoids an exception when the click arrives
                // after the host's state has been saved.
                dismissAllowingStateLoss();
            }
        });

        return builder.create();
    }

    public boolean isShownBefore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("map", Context.MODE_PRIVATE);
        return prefs.getBoolean(getPrefKey(), false);
    }

    public boolean setShownBefore(Context context, boolean shown) {
        SharedPreferences prefs = context.getSharedPreferences("map", Context.MODE_PRIVATE);
        String key = getPrefKey();
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously and returns whether the value reached storage, and this
        // method passes that result on.
        return editor.putBoolean(key, shown).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        // Only the false-to-true change is written, so a dialog that has been shown before causes
        // no further preference writes.
        if(context != null && !isShownBefore(context))
            setShownBefore(context, true);
    }

    public static abstract class InfoItem implements Serializable {
        public int iconResId;
        public String text;
    }
}
