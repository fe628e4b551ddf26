/*
 * Shows SearchCategoryItem rows in a RecyclerView and appends a loading row after the items while
 * more can load. The item list is the one handed to the constructor, so its owner and the adapter
 * share it, and refreshListWithData replaces its contents in place. Each row gets a right-hand
 * icon: a checkmark on the previously selected item, an arrow when a tap leads deeper, or none.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.models.SearchCategoryItem;

import java.util.ArrayList;
import java.util.List;

public class SearchCategoryElementListAdapter extends GeneralListAdapter<SearchCategoryItem> {
    private final int VIEW_TYPE_ITEM = 1;
    /**
     * ID of the item marked with a checkmark; null marks none.
     */
    private String previouslySelectedID;
    /**
     * When true, rows without the checkmark show an arrow.
     */
    private boolean showRightAccessory = false;

    public SearchCategoryElementListAdapter(List<SearchCategoryItem> categoryItemList, Context context, RecyclerView recyclerView, boolean showRightAccessory, String previouslySelectedID) {
        super(context, recyclerView);

        itemList = categoryItemList;
        this.previouslySelectedID = previouslySelectedID;
        this.showRightAccessory = showRightAccessory;
    }

    /**
     * The position just past the last item is the loading row that getItemCount counts in.
     */
    @Override
    public int getItemViewType(int position) {
        return position == itemList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public void refreshListWithData(List<SearchCategoryItem> categoryItemList, boolean shouldFullNotify){
        // A copy, so passing itemList itself does not lose the items when it is cleared.
        categoryItemList = new ArrayList<>(categoryItemList);
        super.refreshListWithData(categoryItemList, shouldFullNotify);
        // Clearing and refilling keeps the same list object, so anyone else holding the reference
        // sees the new items.
        itemList.clear();
        itemList.addAll(categoryItemList);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_categoryitem_item, parent, false);
            viewHolder = new SearchCategoryItemViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchCategoryItemViewHolder) {
            SearchCategoryItemViewHolder categoryItemViewHolder = (SearchCategoryItemViewHolder)holder;
            SearchCategoryItem searchCategoryItem = itemList.get(position);

            categoryItemViewHolder.categoryItemNameTextView.setText(searchCategoryItem.getCategoryItemText());

            // значок справа: галочка у ранее выбранного элемента, стрелка для перехода дальше
            if((showRightAccessory == false)&&(previouslySelectedID == null)){
                categoryItemViewHolder.rightArrowImageView.setVisibility(View.GONE);
            }
            else{
                categoryItemViewHolder.rightArrowImageView.setVisibility(View.VISIBLE);
                // Each branch sets both visibility and drawable, because recycled holders keep the
                // previous row's icon. With previouslySelectedID "5" and no arrows, item 5 shows
                // the checkmark and every other row hides the icon.
                if ((previouslySelectedID != null)&&(searchCategoryItem.getCategoryItemID().equals(previouslySelectedID))){
                    categoryItemViewHolder.rightArrowImageView.setImageDrawable(ContextCompat.getDrawable(mContext, com.sylera.geegjob.R.drawable.checkmark_full));
                }
                else{
                    if (showRightAccessory == true){
                        categoryItemViewHolder.rightArrowImageView.setImageDrawable(ContextCompat.getDrawable(mContext, com.sylera.geegjob.R.drawable.arrow_right_gray));
                    }
                    else{
                        categoryItemViewHolder.rightArrowImageView.setVisibility(View.GONE);
                    }
                }
            }

            // Taps on a row go to the base adapter's onClick.
            if (categoryItemViewHolder.itemView != null){
                categoryItemViewHolder.itemView.setOnClickListener(this);
            }
        }
        else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * A null or empty list shows no rows, not even the loading row; otherwise the loading row adds
     * one, so 20 items give 21 while more can load.
     */
    @Override
    public int getItemCount() {
        if(itemList == null || itemList.size() == 0){
            return 0;
        }
        else{
            return itemList.size() + (shouldShowLoadMore ? 1 : 0);
        }
    }

    class SearchCategoryItemViewHolder extends RecyclerView.ViewHolder {
        private TextView categoryItemNameTextView;
        private ImageView rightArrowImageView;

        public SearchCategoryItemViewHolder(View view){
            super(view);

            categoryItemNameTextView = view.findViewById(R.id.searchCategoryItemNameTextView);
            rightArrowImageView = view.findViewById(R.id.rightArrowImageView);
        }
    }
}
