package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, when expanded, measures to the height of all its cells, so it can sit inside
 * a scrolling list header.
 */
public class ExpandbleHeightGridView extends GridView {

    private boolean expanded = false;

    public ExpandbleHeightGridView(Context context) {
        super(context);
    }

    public ExpandbleHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandbleHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
