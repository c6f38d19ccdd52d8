/*
 * Lets a ListView take the full height of all its rows when expanded, so the whole list can sit
 * inside a ScrollView. setExpanded stores a flag that onMeasure reads on each pass; while it is
 * false, the view measures like a plain ListView.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that, when expanded, measures to the height of all its rows, so it can sit inside a
 * ScrollView.
 */
public class ExpandableHeightListView extends ListView {

    private boolean expanded = false;

    public ExpandableHeightListView(Context context) {
        super(context);
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // The AT_MOST spec with a huge bound lets the list measure every row and take their
            // summed height. Shifting by 2 keeps the size within the 30 bits a MeasureSpec leaves
            // beside its two mode bits.
            super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
