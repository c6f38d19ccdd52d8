/*
 * Shows a list of checkbox items; each checked item becomes a request parameter with the value 1.
 * Subclasses build the initial items, and the list survives recreation through the saved bundle.
 * The adapter writes each tap straight into the shared items list, which addPostParameters and
 * onSaveInstanceState read. Each tap also sets the GeoMapActivity re-download flag.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class CheckableListFragment extends Fragment {

    /**
     * Replaced in onCreateView by createItems or by the saved list; the adapter is then built over
     * this same list.
     */
    protected List<CheckableItem> items = new ArrayList<CheckableItem>();
    protected ExpandableHeightListView listView;

    // チェックボックス内容を、リクエストパラメータとしてマッピング
    public void addPostParameters(List<? super BasicNameValuePair> params) {
        // Unchecked items add nothing, so only ticked parameter names appear in params.
        for (CheckableItem item : items) {
            if (item.checked) {
                params.add(new BasicNameValuePair(item.paramName, "1"));
            }
        }
    }
    
    protected void refreshList() {
        ((ItemAdapter) listView.getAdapter()).notifyDataSetChanged();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 項目リストを作成もしくは読み込み
        
        if (savedInstanceState == null) {
            // The bundle restores the list written by onSaveInstanceState, so createItems runs
            // only on first creation.
            items = createItems();
        } else {
            items = (List<CheckableItem>) savedInstanceState.getSerializable("item_list");
        }
        
        View contents = inflater.inflate(LayoutIds2.checkableList, container, false);
        listView = (ExpandableHeightListView) contents.findViewById(ViewIds.checkableListView);
        listView.setExpanded(true);
        listView.setAdapter(new ItemAdapter(getActivity(), items));
        
        return contents;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so each checkbox shows its item's current checked value.
        refreshList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast requires the list from createItems or from the bundle to be Serializable, as
        // ArrayList is.
        outState.putSerializable("item_list", (Serializable) items);
    }
    
    protected abstract List<CheckableItem> createItems();
    
    private class ItemAdapter extends ArrayAdapter<CheckableItem> {
        
        private LayoutInflater inflater;

        public ItemAdapter(Context context, List<CheckableItem> objects) {
            // Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, objects);
            inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CheckableItem item;
            final CheckBox checkBox;
            // Rows are reused, so the text, check state and listener are all reset for the current
            // item below.
            if (convertView == null) {
                convertView = inflater.inflate(LayoutIds2.checkableListItem, null);
            }
            item = getItem(position);
            checkBox = (CheckBox) convertView.findViewById(ViewIds.itemCheckboxId);
            checkBox.setText(item.label);
            checkBox.setChecked(item.checked);
            // A new listener bound to this position's item replaces any listener from an earlier
            // use of the row, so a tap never updates the wrong item.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox chx = (CheckBox) v;
                    // Writes into the shared item, which is what addPostParameters and the saved
                    // state read.
                    item.checked = chx.isChecked();
                    GeoMapActivity activity = (GeoMapActivity) getActivity();
                    activity.setIsNeedToReDownload(true);
                }
            });
            
            return convertView;
        }
        
    }

}
