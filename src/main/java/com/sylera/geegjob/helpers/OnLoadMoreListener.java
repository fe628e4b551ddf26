package com.sylera.geegjob.helpers;

/**
 * Called by GeneralListAdapter when the list is scrolled near its end (or its top, for a reversed
 * list) and another page should be loaded.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
