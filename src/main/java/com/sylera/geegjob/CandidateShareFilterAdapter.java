/*
 * Shows share filter options as rows with toggles, with an optional header row before them and an
 * optional loading row after them. Options in previousShareFilterOptions are the ones turned off,
 * and every other option shows as checked. Tapping a row moves its option into or out of that list
 * and redraws the list, but it won't turn off the last checked option. objectAtAdapterPosition,
 * getItemViewType and getItemCount all rely on the same row order of header, options, then loading
 * row, so they must change together.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sylera.geegjob.models.CandidateFilterShareOption;

import java.util.ArrayList;
import java.util.List;

public class CandidateShareFilterAdapter extends GeneralListAdapter<CandidateFilterShareOption> {

    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_SHARE_OPTION = 2;

    public boolean changed = false;

    private boolean showHeaderTitleView = false;

    private String headerTitleViewText;

    /**
     * These are the options the user has turned off. When the caller passes a list, the
     * constructor keeps that list itself, so toggles made here show up in the caller's list too.
     */
    public List<CandidateFilterShareOption> previousShareFilterOptions = new ArrayList<>();


    public CandidateShareFilterAdapter(List<CandidateFilterShareOption> filterOptions, List<CandidateFilterShareOption> previouslyFilteredOutShareOptionList, String headerTitleViewText, Context context, RecyclerView recyclerView) {

        super(context, recyclerView);
        changed = false;

        this.headerTitleViewText = headerTitleViewText;

        // Null or whitespace-only text counts as no header, so position 0 then holds the first
        // option instead of a header.
        if (headerTitleViewText != null && headerTitleViewText.trim().length() != 0) {
            showHeaderTitleView = true;
        }

        if (previouslyFilteredOutShareOptionList == null) {
            previousShareFilterOptions = new ArrayList<>();
        } else {
            previousShareFilterOptions = previouslyFilteredOutShareOptionList;
        }
        this.itemList = filterOptions;
    }


    /**
     * Returns the option at an adapter position, or null for the header or loading row. With a
     * header and three options, position 0 gives null, positions 1 to 3 give itemList indices 0 to
     * 2, and position 4 gives null.
     */
    public Object objectAtAdapterPosition(int position) {

        Object item = null;

        if (showHeaderTitleView) {
            if (position != 0 && position < itemList.size() + 1) {
                item = itemList.get(position - 1);
            }
        } else {
            if (position < itemList.size()) {
                item = itemList.get(position);
            }
        }

        return item;
    }


    @Override
    public void onClick(View v) {

        // The clicked row's layout position goes back through objectAtAdapterPosition, so a click
        // on the header or loading row fails the instanceof check and does nothing.
        int position = mRecyclerView.getChildLayoutPosition(v);

        Object clickedObject = objectAtAdapterPosition(position);

        if (clickedObject instanceof CandidateFilterShareOption) {

            CandidateFilterShareOption option = (CandidateFilterShareOption)clickedObject;

            // Options are matched with equals through contains and remove.
            if (previousShareFilterOptions.contains(option)) {
                previousShareFilterOptions.remove(option);
                // Every row is rebound, and each toggle's checked state is redrawn from the list
                // rather than kept by the button.
                notifyDataSetChanged();

            } else {

                // Keep at least one option selected
                if (previousShareFilterOptions.size() < itemList.size() - 1) {
                    // With four options the off list can reach three entries and no more, so one
                    // row stays checked. This holds only while that list contains nothing but
                    // options from itemList.
                    previousShareFilterOptions.add(option);
                    notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public int getItemViewType(int position) {

        // VIEW_TYPE_LOADING comes from GeneralListAdapter and marks the row one past the last
        // option.
        int viewType = VIEW_TYPE_LOADING;

        if (showHeaderTitleView) {
            if (position == 0) {
                viewType = VIEW_TYPE_HEADER;
            } else if (position == itemList.size() + 1) {
                viewType = VIEW_TYPE_LOADING;
            } else {
                viewType = VIEW_TYPE_SHARE_OPTION;
            }
        } else {
            if (position == itemList.size()) {
                viewType = VIEW_TYPE_LOADING;
            } else {
                viewType = VIEW_TYPE_SHARE_OPTION;
            }
        }

        return viewType;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // An unknown view type leaves this null.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_SHARE_OPTION) {

            View shareOptionRowItemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.toggle_list_row_item, parent, false);
            viewHolder = new ShareOptionViewHolder(shareOptionRowItemLayoutView);

        } else if (viewType == VIEW_TYPE_HEADER) {

            View headerRowItemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.general_list_black_header, parent, false);
            viewHolder = new HeaderViewHolder(headerRowItemLayoutView);

        } else if (viewType == VIEW_TYPE_LOADING) {

            View loadingRowItemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            viewHolder = new LoadingViewHolder(loadingRowItemLayoutView);
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CandidateShareFilterAdapter.ShareOptionViewHolder) {

            CandidateShareFilterAdapter.ShareOptionViewHolder shareOptionViewHolder = (ShareOptionViewHolder)holder;

            Object objectAtPosition = objectAtAdapterPosition(position);

            if (objectAtPosition instanceof CandidateFilterShareOption) {

                CandidateFilterShareOption currentShareOption = (CandidateFilterShareOption)objectAtPosition;

                shareOptionViewHolder.toggleTitleTextView.setText(currentShareOption.getFilterName());

                // A resource of -1 marks an option without an icon, and its image view is hidden
                // so the title stands alone.
                if (currentShareOption.getImageResource() != -1) {

                    shareOptionViewHolder.toggleTitleImageView.setVisibility(View.VISIBLE);
                    shareOptionViewHolder.toggleTitleImageView.setImageResource(currentShareOption.getImageResource());

                } else {
                    shareOptionViewHolder.toggleTitleImageView.setVisibility(View.GONE);
                }

                // The toggle shows the inverse of membership, so an option in the off list appears
                // unchecked.
                if (previousShareFilterOptions.contains(currentShareOption)) {
                    shareOptionViewHolder.toggleButton.setChecked(false);
                } else {
                    shareOptionViewHolder.toggleButton.setChecked(true);
                }

                // The listener is set on every bind because holders are reused across positions,
                // and the adapter's own onClick handles the tap.
                shareOptionViewHolder.itemView.setOnClickListener(this);
            }

        } else if (holder instanceof CandidateShareFilterAdapter.HeaderViewHolder) {

            CandidateShareFilterAdapter.HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;

            headerViewHolder.headerTitleTextView.setText(headerTitleViewText);

            if (headerTitleViewText != null && headerTitleViewText.trim().length() != 0) {
                headerViewHolder.headerTitleTextView.setVisibility(View.VISIBLE);
            } else {
                headerViewHolder.headerTitleTextView.setVisibility(View.GONE);
            }
        } else {

            // Any holder that is neither an option nor a header is treated as the loading row, and
            // its progress bar spins without a set value.
            CandidateShareFilterAdapter.LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }


    @Override
    public int getItemCount() {

        int count = 0;

        // When the list is null or empty, only the header row is counted if there is one, so no
        // loading row appears even if shouldShowLoadMore from GeneralListAdapter is set.
        if (itemList != null && itemList.size() != 0) {

            // For example, three options with a header and load-more on give 3 + 1 + 1 = 5 rows.
            count = itemList.size() + (shouldShowLoadMore ? 1 : 0) + (showHeaderTitleView ? 1 : 0);
        } else {
            count = (showHeaderTitleView ? 1 : 0);
        }

        return count;
    }


    /**
     * Holds the header row's title view, found in general_list_black_header.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerTitleTextView;

        public HeaderViewHolder(View itemView) {

            super(itemView);

            headerTitleTextView = itemView.findViewById(R.id.headerTitleTextView);
        }
    }


    /**
     * Holds one option row's icon, title and toggle, found by id in toggle_list_row_item.
     */
    class ShareOptionViewHolder extends RecyclerView.ViewHolder {

        private ImageView toggleTitleImageView;
        private TextView toggleTitleTextView;
        private ToggleButton toggleButton;

        public ShareOptionViewHolder(View itemView) {

            super(itemView);

            toggleTitleImageView = itemView.findViewById(R.id.toggleTitleImageView);
            toggleTitleTextView = itemView.findViewById(R.id.toggleTitleTextView);
            toggleButton = itemView.findViewById(R.id.toggleButton);
        }
    }
}
