/*
 * Lists SelectableItem rows, showing each name and a yes or no label for its state.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ItemArrayAdapter extends ArrayAdapter {

	
	private LayoutInflater inflater;
	
	public ItemArrayAdapter(Context context, List items) {
		// Resource id 0 is passed because getView inflates LayoutIds.item itself instead of using
		// a default layout.
		super(context, 0, items);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
            // Inflated only when no recycled row is given; otherwise the recycled row's views are
            // overwritten.
            convertView = inflater.inflate(LayoutIds.item, null);
        }
        
		SelectableItem item = (SelectableItem)getItem(position);
		TextView tvName = (TextView)convertView.findViewById(ViewIds.selectableItemName);
		TextView tvState = (TextView)convertView.findViewById(ViewIds.selectableItemState);
		tvName.setText(item.name);
		switch (item.state) {
			case 1:
				tvState.setText(StringIds.featureStateYes);
				break;
			case -1:
				tvState.setText(StringIds.featureStateNo);
				break;
			case 0:
				// State 0 shows a single space; values other than 1, -1 and 0 leave the state text
				// untouched.
				tvState.setText(" ");
		}

        return convertView;
    }

}
