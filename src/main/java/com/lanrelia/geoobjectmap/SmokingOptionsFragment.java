/*
 * Lists SelectableItem rows, each with a yes/no checkbox pair whose choice is stored in the item's
 * state, plus three checkboxes forming a single smoking choice when the subclass enables them. The
 * adapter works on the items list itself, so row edits change that list and addParams reads it
 * directly. setData may arrive before onCreateView and waits in pending fields; saved state holds
 * the list and style, and refreshView in onResume pushes them into the checkboxes.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class SmokingOptionsFragment extends Fragment {
    protected ExpandableHeightListView listView;
    protected CheckBox option1Box;
    protected CheckBox option2Box;
    protected CheckBox option3Box;
    /**
     * The adapter is built on this list object, so setItems refills it in place and it is never
     * reassigned.
     */
    protected List<SelectableItem> items = new ArrayList<SelectableItem>();
    // 0 = none checked, 1-3 = the checked smoking option
    protected int smokingStyle;

    /**
     * Set by setData before the list view exists; onCreateView applies it in place of the
     * defaults.
     */
    private List<SelectableItem> pendingItems = null;
    private int pendingStyle;

    private class OptionAdapter extends ArrayAdapter<SelectableItem> {
        private LayoutInflater inflater;
        private String firstLabel;
        private String secondLabel;

        public OptionAdapter(Context context, List<SelectableItem> objects,
                String firstLabel, String secondLabel) {
            super(context, 0, objects);
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.firstLabel = firstLabel;
            this.secondLabel = secondLabel;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each bind resets both boxes from the current item and installs
            // new listeners for it; old listeners would write into the item the row showed before.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_selectable, null);
            }

            final SelectableItem item = getItem(position);

            TextView nameText = (TextView) convertView.findViewById(R.id.text_item_name);
            final CheckBox checkBoxYes = (CheckBox) convertView
                    .findViewById(R.id.check_item_yes);
            final CheckBox checkBoxNo = (CheckBox) convertView
                    .findViewById(R.id.check_item_no);
            nameText.setText(item.name);

            // 1 = yes, -1 = no, anything else = not set
            switch (item.state) {
            case 1:
                checkBoxYes.setChecked(true);
                checkBoxNo.setChecked(false);
                break;

            case -1:
                checkBoxYes.setChecked(false);
                checkBoxNo.setChecked(true);
                break;

            default:
                checkBoxYes.setChecked(false);
                checkBoxNo.setChecked(false);
                break;
            }

            checkBoxYes.setText(firstLabel);
            checkBoxNo.setText(secondLabel);
            checkBoxYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;

                    // Checking one box unchecks the other, and unchecking resets the item to 0.
                    // setChecked from code does not call OnClickListener, so item.state changes
                    // only in these handlers.
                    if (cb.isChecked()) {
                        item.state = 1;
                        checkBoxNo.setChecked(false);
                    } else {
                        item.state = 0;
                    }
                }
            });
            checkBoxNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;

                    if (cb.isChecked()) {
                        item.state = -1;
                        checkBoxYes.setChecked(false);
                    } else {
                        item.state = 0;
                    }
                }
            });
            return convertView;
        }
    }

    public SmokingOptionsFragment() {
    }

    protected abstract String getTitle();

    protected abstract String getFirstOptionLabel();

    protected abstract String getSecondOptionLabel();

    protected abstract boolean showsCheckBoxes();

    protected abstract List<SelectableItem> getDefaultItems();

    /**
     * Style 0 clears all three checkboxes. The null check covers subclasses that do not show the
     * checkboxes.
     */
    public void refreshView() {
        // Needs listView from onCreateView; the notify redraws the rows from the items' current
        // states.
        OptionAdapter adapter = (OptionAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();

        if (option1Box != null && option2Box != null && option3Box != null) {
            switch (smokingStyle) {
            case 0:
                option1Box.setChecked(false);
                option2Box.setChecked(false);
                option3Box.setChecked(false);
                break;

            case 1:
                option1Box.setChecked(true);
                option2Box.setChecked(false);
                option3Box.setChecked(false);
                break;

            case 2:
                option1Box.setChecked(false);
                option2Box.setChecked(true);
                option3Box.setChecked(false);
                break;

            case 3:
                option1Box.setChecked(false);
                option2Box.setChecked(false);
                option3Box.setChecked(true);
                break;
            }
        }
    }

    protected void setItems(List<SelectableItem> selectableItems) {
        // Clears before copying, so passing the items list itself would leave it empty.
        items.clear();
        items.addAll(selectableItems);
    }

    /**
     * One parameter per item, named by its detail field with its state as a decimal string, plus
     * "smoking" with 0–3 only for subclasses that show the checkboxes.
     */
    public void addParams(List params) {
        for (SelectableItem item : items) {
            params.add(new BasicNameValuePair(item.detail, String.valueOf(item.state)));
        }

        if (showsCheckBoxes()) {
            params.add(new BasicNameValuePair("smoking", String
                    .valueOf(smokingStyle)));
        }
    }

    protected void setupCheckBoxes(View rootView) {
        // The three boxes act like radio buttons that can be cleared: a click sets smokingStyle to
        // the box's number, or 0 if the click unchecked it, and unchecks the other two.
        View smokingLayout = rootView.findViewById(R.id.layout_smoking);
        smokingLayout.setVisibility(View.VISIBLE);

        option1Box = (CheckBox) rootView.findViewById(R.id.check_smoking_1);
        option1Box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                if (cb.isChecked()) {
                    smokingStyle = 1;
                } else {
                    cb.setChecked(false);
                    smokingStyle = 0;
                }

                option2Box.setChecked(false);
                option3Box.setChecked(false);
            }
        });

        option2Box = (CheckBox) rootView.findViewById(R.id.check_smoking_2);
        option2Box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                if (cb.isChecked()) {
                    smokingStyle = 2;
                } else {
                    cb.setChecked(false);
                    smokingStyle = 0;
                }

                option1Box.setChecked(false);
                option3Box.setChecked(false);
            }
        });

        option3Box = (CheckBox) rootView.findViewById(R.id.check_smoking_3);
        option3Box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                if (cb.isChecked()) {
                    smokingStyle = 3;
                } else {
                    cb.setChecked(false);
                    smokingStyle = 0;
                }

                option1Box.setChecked(false);
                option2Box.setChecked(false);
            }
        });
    }

    /**
     * A null list is ignored. Before onCreateView the data waits in pending fields; afterwards it
     * replaces the items and redraws at once. A style outside 0–3 leaves the smoking boxes
     * unchanged in refreshView.
     */
    public void setData(List<SelectableItem> itemList, int style) {
        if (itemList == null) {
            return;
        }

        if (listView == null) {
            pendingItems = itemList;
            pendingStyle = style;
        } else {
            setItems(itemList);
            smokingStyle = style;
            pendingItems = null;
            pendingStyle = 0;
            refreshView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selectable_items, container, false);
        TextView tv = (TextView) rootView.findViewById(R.id.text_items_title);
        tv.setText(getTitle());

        if (showsCheckBoxes()) {
            setupCheckBoxes(rootView);
        }

        // prepare the list of items
        listView = (ExpandableHeightListView) rootView
                .findViewById(R.id.list_items);
        listView.setExpanded(true);
        listView.setAdapter(new OptionAdapter(getActivity(), items,
                getFirstOptionLabel(), getSecondOptionLabel()));
        listView.invalidate();
        listView.requestLayout();

        // A fresh view uses data given to setData earlier, else the subclass defaults with no
        // smoking choice; a recreated view takes the saved list and style. The checkboxes are
        // updated later by refreshView in onResume.
        if (savedInstanceState == null) {
            if (pendingItems != null) {
                // listView is set by now, so setData applies the data directly and clears the
                // pending fields.
                setData(pendingItems, pendingStyle);
            } else {
                setItems(getDefaultItems());
                smokingStyle = 0;
            }
        } else {
            setItems((List<SelectableItem>) savedInstanceState
                    .getSerializable("item_list"));
            smokingStyle = savedInstanceState.getInt("smoking_style");
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because items is an ArrayList; serializing it also needs every
        // SelectableItem in it to be serializable.
        outState.putSerializable("item_list", (Serializable) items);
        outState.putInt("smoking_style", smokingStyle);
    }
}
