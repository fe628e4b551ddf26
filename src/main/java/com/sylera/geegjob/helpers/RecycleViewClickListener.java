package com.sylera.geegjob.helpers;

import android.view.View;

/**
 * Row taps of a RecyclerView, with the adapter position of the tapped row.
 */
public interface RecycleViewClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
