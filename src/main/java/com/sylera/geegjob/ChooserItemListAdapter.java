package com.sylera.geegjob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sylera.geegjob.models.ChooserItem;

/**
 * Shows the name of each ChooserItem in the given row layout, which is a single TextView (such as
 * android.R.layout.simple_list_item_1).
 */
public class ChooserItemListAdapter extends ArrayAdapter<ChooserItem> {

    public ChooserItemListAdapter(Context context, int layoutResource, ChooserItem[] items) {
        super(context, layoutResource, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView itemNameTextView = (TextView) super.getView(position, convertView, parent);
        itemNameTextView.setText(getItem(position).getItemName());
        return itemNameTextView;
    }
}
