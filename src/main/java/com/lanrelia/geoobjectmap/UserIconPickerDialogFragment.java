/*
 * Shows a fixed set of user icon names in a grid dialog; when one is tapped, it passes that name
 * to the parent fragment's setIcon and closes.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

// ユーザアイコンをグリッド表示するダイアログ
public class UserIconPickerDialogFragment extends DialogFragment {
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Twenty names are handed to DrawableListAdapter in this order, and the adapter's getItem
        // is later read back as a String name.
        List<String> iconNames = new ArrayList<String>();
        iconNames.add("user_icon_old_man_01");
        iconNames.add("user_icon_old_man_02");
        iconNames.add("user_icon_old_man_03");
        iconNames.add("user_icon_old_woman_01");
        iconNames.add("user_icon_old_woman_02");
        iconNames.add("user_icon_old_woman_03");
        iconNames.add("user_icon_man_01");
        iconNames.add("user_icon_man_02");
        iconNames.add("user_icon_man_03");
        iconNames.add("user_icon_woman_01");
        iconNames.add("user_icon_woman_02");
        iconNames.add("user_icon_woman_03");
        iconNames.add("user_icon_young_man_01");
        iconNames.add("user_icon_young_man_02");
        iconNames.add("user_icon_young_man_03");
        iconNames.add("user_icon_young_man_04");
        iconNames.add("user_icon_young_woman_01");
        iconNames.add("user_icon_young_woman_02");
        iconNames.add("user_icon_young_woman_03");
        iconNames.add("user_icon_young_woman_04");
        
        DrawableListAdapter adapter = new DrawableListAdapter(getActivity(), iconNames);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the dialog builder takes the view as its content.
        GridView contentView = (GridView) inflater.inflate(LayoutIds2.userIconGrid, null);
        contentView.setAdapter(adapter);
        contentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent fragment must be a WriteCommentFragment. Any exception here,
                // including a wrong or absent parent, is swallowed and leaves the dialog open.
                try {
                    DrawableListAdapter adapter = (DrawableListAdapter) parent.getAdapter();
                    // Reads the name back by the tapped position from the adapter the grid holds.
                    String iconName = (String) adapter.getItem(position);
                    ((WriteCommentFragment) getParentFragment()).setIcon(iconName);
                    // dismissAllowingStateLoss closes the dialog even if the host has already
                    // saved its state.
                    dismissAllowingStateLoss();
                } catch (Exception ignored) {}
            }
        });
        builder.setView(contentView);
        
        return builder.create();
    }

}
