/*
 * Base fragment for one switchable group of options. A title checkbox turns the group on, and a
 * collapsible list of item checkboxes sits below it; subclasses supply the items and the title.
 * onCreateView builds the items fresh or restores them from saved state, and onSaveInstanceState
 * stores them again. addPostParameters emits request pairs only while the title is checked.
 * Animation needs the host to call onHostWindowFocusChanged once the layout has its real height.
 * Each user change marks the host GeoMapActivity for re-download.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class OptionFragment
	extends Fragment
	implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * The row checkbox writes straight into its CheckableItem. This lets onSaveInstanceState and
	 * addPostParameters see the current state.
	 */
	private class CheckableItemAdapter extends ArrayAdapter {
		
		private LayoutInflater inflater;
		
		public CheckableItemAdapter(Context context, List items) {
			super(context, 0, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds2.checkableItem, null);
			}
			// The listener is replaced on every bind, so a recycled row writes only into its
			// current item.
			final CheckableItem item = (CheckableItem)getItem(position);
			CheckBox checkBox = (CheckBox)convertView.findViewById(ViewIds.itemCheckboxId);
			checkBox.setText(item.label);
			checkBox.setChecked(item.checked);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.checked = ((CheckBox)v).isChecked();
					((GeoMapActivity)getActivity()).setIsNeedToReDownload(true);
				}
			});
			return convertView;
		}
		
	}
	
	private HeightAnimator heightAnimator;
	protected ExpandableHeightListView listView;
	protected List items = new ArrayList();
	
	private LinearLayout container;
	private CheckBox toggleCheckBox;
	private View collapsibleView;
	
	/**
	 * -1 until onHostWindowFocusChanged records the real height. Animations run only when this is
	 * above 0, so a captured height of 0 also disables them.
	 */
	private int expandedHeight = -1;
	
	/**
	 * Each checked item appends its paramName with the value "1". An unchecked title or an
	 * unchecked item appends nothing.
	 */
	public void addPostParameters(List pairs) {
		boolean optionChecked = toggleCheckBox.isChecked();
		if (optionChecked) {
			for (Object rawItem : items) {
				CheckableItem item = (CheckableItem)rawItem;
				if (item.checked) {
					pairs.add(new BasicNameValuePair(item.paramName, "1"));
				}
			}
		}
	}
	
	public void onHostWindowFocusChanged(boolean isExpanded) {
		// Only the first call made while expanded captures the height; later calls do nothing
		// because expandedHeight is no longer below 0.
		if (expandedHeight < 0 && isExpanded) {
			// Capture the expanded height
			expandedHeight = collapsibleView.getHeight();
			// Collapse the view while the option is unchecked.
			if (!toggleCheckBox.isChecked()) {
				// The height was measured while the view was fully laid out; when the option is
				// off, the view now snaps to 0 without animating.
				ViewGroup.LayoutParams params = collapsibleView.getLayoutParams();
				params.height = 0;
				container.updateViewLayout(collapsibleView, params);
				container.invalidate();
			}
		}
	}
	
	protected abstract List createItems();
	
	protected abstract String getOptionTitle();
	
	protected void refreshAdapter() {
		// Refresh the checkboxes of the list view.
		((CheckableItemAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		((GeoMapActivity)getActivity()).setIsNeedToReDownload(true);
	}
	
	@Override
	public void onClick(View v) {
		((GeoMapActivity)getActivity()).setIsNeedToReDownload(true);
		
		// Only the title checkbox animates. Checking it expands to the captured height, and
		// unchecking it animates down to 0.
		if (v.getId() == ViewIds.checkboxId) {
			boolean isChecked = ((CheckBox)v).isChecked();
			if (isChecked) {
				if (expandedHeight > 0) {
					heightAnimator.expandTo(expandedHeight);
				}
			} else {
				if (expandedHeight > 0) {
					heightAnimator.collapse();
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds2.optionLayout, container, false);
		// Set title (checkbox label)
		toggleCheckBox = (CheckBox)view.findViewById(ViewIds.checkboxId);
		toggleCheckBox.setText(getOptionTitle());
		toggleCheckBox.setOnCheckedChangeListener(this);
		toggleCheckBox.setOnClickListener(this);
		
		// Assign view reference
		this.container = (LinearLayout)view.findViewById(ViewIds.containerId);
		collapsibleView = view.findViewById(ViewIds.collapsibleViewId);
		
		listView = (ExpandableHeightListView)view.findViewById(ViewIds.listViewId);
		listView.setExpanded(true);
		
		// Set items
		if (savedInstanceState == null) {
			// A fresh start begins with the option off and new items from the subclass.
			toggleCheckBox.setChecked(false);
			items = createItems();
		}
		else {
			boolean isOptionChecked = savedInstanceState.getBoolean("is_option_checked");
			toggleCheckBox.setChecked(isOptionChecked);
			// The restored list keeps each item's checked state, so createItems is not called
			// again.
			items = (List) savedInstanceState.getSerializable("item_list");
		}
		listView.setAdapter(new CheckableItemAdapter(getActivity(), items));
		
		// Create animator
		heightAnimator = new HeightAnimator(collapsibleView, this.container, 190);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows so each checkbox matches its item's current checked value.
		refreshAdapter();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_option_checked", toggleCheckBox.isChecked());
		// The cast requires the list in items to be Serializable, or this throws
		// ClassCastException.
		outState.putSerializable("item_list", (Serializable)items);
	}
	
}
