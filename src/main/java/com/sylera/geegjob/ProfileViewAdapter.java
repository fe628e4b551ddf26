package com.sylera.geegjob;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the profile screen. Each row maps "name" to the label and "value" to the value shown
 * under it.
 */
public class ProfileViewAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<HashMap<String, String>> mData;

    public ProfileViewAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.profileview_list_row, parent, false);
        }

        TextView nameTextView = rowView.findViewById(R.id.profileRowNameTextView);
        TextView valueTextView = rowView.findViewById(R.id.profileRowValueTextView);

        HashMap<String, String> row = mData.get(position);
        nameTextView.setText(row.get("name"));
        valueTextView.setText(row.get("value"));

        return rowView;
    }
}
