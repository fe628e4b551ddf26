/*
 * Turns a list of drawer entries into ListView rows and highlights the one row whose position
 * equals the index given to setSelectedIndex. Inflated rows are reused through a holder kept in
 * the view tag. Every getView call rebinds the icon, title, badge and colours from scratch,
 * because a recycled row still carries the previous entry's state. Changing the selection redraws
 * all visible rows through notifyDataSetChanged.
 */
package com.sylera.geegjob.menu;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.R;

import java.util.List;

/**
 * Rows of the drawer menu: the entry's icon (none for -1), its title and, when showRightMenuIcon
 * is set, a badge on the right. The row at the selected index is highlighted.
 */
public class MainMenuAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The list is stored as passed, not copied, and is read on each getCount and getView, so
     * changes to it show only after notifyDataSetChanged.
     */
    private List<MenuNavigationItem> mMenuItems;

    /**
     * -1 until the activity selects an entry, so no row is highlighted before that.
     */
    private int selectedIndex = -1;

    public MainMenuAdapter(Context context, List<MenuNavigationItem> menuItems) {
        mContext = context;
        mMenuItems = menuItems;
    }

    /**
     * Any int is accepted; an index outside 0..count-1, such as -1, simply highlights no row.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMenuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        MenuRowViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated with
        // attachToRoot false (the ListView adds it itself) and its child views are looked up once
        // and stored in the tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(mContext).inflate(R.layout.main_menu_row, parent, false);
            holder = new MenuRowViewHolder();
            holder.iconImageView = rowView.findViewById(R.id.menuIconImageView);
            holder.titleTextView = rowView.findViewById(R.id.menuTitleTextView);
            holder.rightIconView = rowView.findViewById(R.id.menuRightIconView);
            rowView.setTag(holder);
        } else {
            holder = (MenuRowViewHolder) rowView.getTag();
        }

        MenuNavigationItem menuItem = mMenuItems.get(position);

        holder.titleTextView.setText(menuItem.menuTitle);

        // Entries built without an icon carry -1 and show no image.
        if (menuItem.menuIcon != -1) {
            holder.iconImageView.setImageResource(menuItem.menuIcon);
            holder.iconImageView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the drawable as well as hiding the view keeps a recycled row from holding
            // on to the icon of the entry it showed before.
            holder.iconImageView.setImageDrawable(null);
            holder.iconImageView.setVisibility(View.GONE);
        }

        if (menuItem.showRightMenuIcon) {
            holder.rightIconView.setVisibility(View.VISIBLE);
        } else {
            holder.rightIconView.setVisibility(View.GONE);
        }

        // Both branches set the background and the text colour, so a recycled row that was
        // highlighted returns to transparent with dark text.
        if (position == selectedIndex) {
            rowView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            holder.titleTextView.setTextColor(Color.WHITE);
        } else {
            rowView.setBackgroundColor(Color.TRANSPARENT);
            holder.titleTextView.setTextColor(Color.parseColor("#212121"));
        }

        return rowView;
    }

    private static class MenuRowViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        View rightIconView;
    }
}
