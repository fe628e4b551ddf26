package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A vertical grid whose column count is the available width divided by the given column width,
 * at least one. The count is worked out again whenever the width changes.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        // The span count is set properly on the first layout, once the width is known.
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int totalSpace;
        if (getOrientation() == VERTICAL) {
            totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
        } else {
            totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
        }

        if (columnWidth > 0 && totalSpace > 0) {
            int spanCount = Math.max(1, totalSpace / columnWidth);
            if (spanCount != getSpanCount()) {
                setSpanCount(spanCount);
            }
        }

        super.onLayoutChildren(recycler, state);
    }
}
