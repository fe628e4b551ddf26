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
        int totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
        setSpanCount(Math.max(1, totalSpace / columnWidth));

        super.onLayoutChildren(recycler, state);
    }
}
