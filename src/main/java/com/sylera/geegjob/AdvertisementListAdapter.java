/*
 * Feeds a RecyclerView of job advertisements, extending the generic list adapter and reusing its
 * item list, context, empty-header helpers and loading-row state. RecyclerView asks getItemCount
 * and getItemViewType, which together decide whether the list shows one empty-header row, only
 * advertisement rows, or advertisement rows followed by one loading row. onCreateViewHolder
 * inflates a layout for each type. onBindViewHolder fills an advertisement row and wires its two
 * swipe-menu buttons to the swipe listener, which the owner sets through setSwipeListener.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.Advertisement;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdvertisementListAdapter extends GeneralListAdapter<Advertisement> {

    /**
     * Receives delete and favorite presses from the rows' swipe buttons; it may stay null, and
     * presses are then ignored.
     */
    private AdvertisementListSwipeListener swipeListener;

    /**
     * Type code for advertisement rows; the empty-header and loading codes come from the parent
     * adapter.
     */
    private final int VIEW_TYPE_ITEM = 1;


    public AdvertisementListAdapter(List<Advertisement> advertisementList, Context context, RecyclerView recyclerView) {

        super(context, recyclerView);

        // The adapter keeps a reference to the caller's list, so the caller and the adapter work
        // on the same items.
        this.itemList = advertisementList;
        emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_advertisements);

    }

    public AdvertisementListSwipeListener getSwipeListener() {
        return swipeListener;
    }

    public void setSwipeListener(AdvertisementListSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public int getItemViewType(int position) {

        // An empty list shows the empty-header row unless the first load is still running;
        // otherwise the slot one past the last advertisement is the loading row. With 3
        // advertisements, positions 0 to 2 are items and position 3 is the loading row.
        if (itemList.size() == 0 && !isInitialEmptyLoading) {
            return VIEW_TYPE_EMPTYHEADERTEXT; // Empty header
        } else {
            return position == itemList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Stays null for a view type that none of the branches handle.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT) {

            viewHolder = inflateEmptyListHeaderViewHolder(viewGroup);

        } else if (viewType == VIEW_TYPE_ITEM) {

            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.advertisement_list_row, viewGroup, false);

            viewHolder = new AdvertismentViewHolder(itemView);

        } else if (viewType == VIEW_TYPE_LOADING) {

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_item, viewGroup, false);

            viewHolder = new LoadingViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof EmptyListHeaderViewHolder) {

            EmptyListHeaderViewHolder emptyListViewHolder = (EmptyListHeaderViewHolder)viewHolder;

            bindEmptyListHeaderViewHolder(emptyListViewHolder);

        } else if (viewHolder instanceof AdvertismentViewHolder) {

            final AdvertismentViewHolder advertisementViewHolder = (AdvertismentViewHolder)viewHolder;

            // The row is bound from the item at the same index; empty-header and loading rows
            // never reach this branch.
            final Advertisement advertisement = itemList.get(position);

            // The background is set in both branches because rows are recycled and would otherwise
            // keep a previous advertisement's style.
            if (advertisement.getAdIsPrioritized()) {

                advertisementViewHolder.itemView.setBackground(ContextCompat.getDrawable(mContext,R.drawable.listitem_selector_prioritorized));

            } else {

                advertisementViewHolder.itemView.setBackground(ContextCompat.getDrawable(mContext,R.drawable.listitem_selector));

            }


            advertisementViewHolder.position.setText(advertisement.getAdPosition());
            advertisementViewHolder.advertiser.setText(advertisement.getAdAdvertiser());
            advertisementViewHolder.workPlace.setText(advertisement.getAdAddress());
            advertisementViewHolder.dateTextView.setText(advertisement.getFromToDateAsString());

            // The answered marker is also set both ways, so a recycled row hides it when it moves
            // to an unanswered advertisement.
            if (advertisement.getAdAnswered()) {

                advertisementViewHolder.advertisementAnsweredImageView.setVisibility(View.VISIBLE);

            } else {

                advertisementViewHolder.advertisementAnsweredImageView.setVisibility(View.GONE);

            }


            // Picasso shows the placeholder until the picture has loaded into the thumbnail.
            Picasso.with(mContext)
                    .load(advertisement.getAdPictureURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(advertisementViewHolder.thumbnailImageView);

            // The advertisement is captured at bind time, but the position is read from the holder
            // at click time, so it accounts for rows removed since binding.
            advertisementViewHolder.swipeDeleteButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {

                    if (getSwipeListener() != null) {

                        getSwipeListener().onAdvertisementDeleteSwipeButtonPressed(advertisement,advertisementViewHolder.getAdapterPosition());

                    }
                }
            });

            advertisementViewHolder.swipeFavoriteButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {

                    if (getSwipeListener() != null) {

                        getSwipeListener().onAdvertisementFavoriteSwipeButtonPressed(advertisement,advertisementViewHolder.getAdapterPosition());

                    }
                }
            });

            // Swiping kezelése

            final GEEGSwipeMenuHorizontalLayout swipeMenuHorizontalLayout = (GEEGSwipeMenuHorizontalLayout)advertisementViewHolder.itemView;

            // The row's root view must be the swipe layout for this cast to succeed. The adapter
            // handles clicks on it, and an open menu is closed so that a recycled row starts
            // closed.
            if (swipeMenuHorizontalLayout != null) {

                swipeMenuHorizontalLayout.setOnClickListener(this);

                if (swipeMenuHorizontalLayout.isMenuOpen()) {

                    swipeMenuHorizontalLayout.closeBeginMenu();
                    swipeMenuHorizontalLayout.closeEndMenu();
                }

            }

        } else {

            // Any holder that is neither an empty header nor an advertisement row is treated as
            // the loading row.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    @Override
    public int getItemCount() {

        // There are zero rows while the first load of an empty list runs and one empty-header row
        // after it. Otherwise the count is the advertisements plus one loading row when
        // shouldShowLoadMore is set, so 5 items give 6.
        int count = 0;

        if (itemList != null && itemList.size() != 0) {

            count = itemList.size() + ((!shouldShowLoadMore) ? 0 : 1);

        } else if (!isInitialEmptyLoading) {

            count = 1; // Empty header

        }

        return count;
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search for them again.
     */
    class AdvertismentViewHolder extends RecyclerView.ViewHolder {

        private TextView position;
        private TextView advertiser;
        private ImageView thumbnailImageView;
        private TextView dateTextView;
        private TextView workPlace;

        private Button swipeDeleteButton;
        private Button swipeFavoriteButton;

        private ImageView advertisementAnsweredImageView;

        public AdvertismentViewHolder(View view){

            super(view);

            position = view.findViewById(R.id.advertisementPosition);
            advertiser = view.findViewById(R.id.advertismentAdvertiser);
            thumbnailImageView = view.findViewById(R.id.advertisementThumbnail);

            dateTextView = view.findViewById(R.id.advertisementDateTextView);

            workPlace = view.findViewById(R.id.adverisementAddress);

            swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
            swipeFavoriteButton = view.findViewById(R.id.swipeFavoriteButton);

            advertisementAnsweredImageView = view.findViewById(R.id.advertisementAlreadyAnsweredImageView);

        }

    }

}
