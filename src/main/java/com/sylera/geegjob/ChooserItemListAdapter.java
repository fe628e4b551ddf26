package com.sylera.geegjob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sylera.geegjob.models.ChooserItem;

/**
 * Shows the name of each ChooserItem in the given row layout, whose text view has the id
 * android.R.id.text1 (as in android.R.layout.simple_list_item_1).
 */
public class ChooserItemListAdapter extends ArrayAdapter<ChooserItem> {

    private int layoutResource;

    public ChooserItemListAdapter(Context context, int layoutResource, ChooserItem[] items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        }

        TextView itemNameTextView = (TextView) rowView.findViewById(android.R.id.text1);
        itemNameTextView.setText(getItem(position).getItemName());

        return rowView;
    }
}
