/*
 * Holds the single row a list adapter shows when there are no items, exposing its notice
 * `TextView`.
 */
package com.sylera.geegjob;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class EmptyListHeaderViewHolder extends RecyclerView.ViewHolder {

    public TextView noticeTextView;

    public EmptyListHeaderViewHolder(View itemView) {
        super(itemView);

        noticeTextView = itemView.findViewById(R.id.headerTitleTextView);

    }
}
