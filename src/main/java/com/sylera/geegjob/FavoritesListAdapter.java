/*
 * Adapts the user's favorite advertisements for a `RecyclerView`, building on
 * `GeneralListAdapter`'s shared fields (`itemList`, `mContext`, `isInitialEmptyLoading`,
 * `shouldShowLoadMore`). It produces three kinds of row: an empty-list notice, one row per
 * advertisement, and a trailing loading row. `getItemCount` and `getItemViewType` must agree on
 * which positions exist. Each row's un-favorite swipe button is forwarded to an optional
 * `swipeListener`, and row taps go to the adapter itself.
 */
package com.sylera.geegjob;

import android.content.Context;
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

public class FavoritesListAdapter extends GeneralListAdapter<Advertisement> {

    /**
     * The advertisement row type; the empty-header and loading types come from
     * `GeneralListAdapter`.
     */
    private final int VIEW_TYPE_ITEM = 1;
    /**
     * Optional; when it is null, pressing the un-favorite button does nothing.
     */
    private AdvertisementListSwipeListener swipeListener;



    public FavoritesListAdapter(List<Advertisement> advertisementList,
                             Context context,
                             RecyclerView recyclerView) {

        super(context, recyclerView);
        // Stores the given list reference as the adapter's `itemList`.
        itemList = advertisementList;
        emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_favorites);

    }

    public AdvertisementListSwipeListener getSwipeListener() {
        return swipeListener;
    }

    public void setSwipeListener(AdvertisementListSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The notice row appears only when the list is empty and the first load has finished.
        // Otherwise a position equal to the size is the loading row; for example, 3 ads with
        // load-more give positions 0–2 as ads and position 3 as loading.
        if (itemList.size() == 0 && !isInitialEmptyLoading) {
            return VIEW_TYPE_EMPTYHEADERTEXT;
        } else {
            if (position == itemList.size()) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the three handled here.
        RecyclerView.ViewHolder vh = null;
        View v;
        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT) {
            vh = inflateEmptyListHeaderViewHolder(parent);
        } else if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_advertisement_list_row, parent, false);
            vh = new AdvertismentViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            vh = new GeneralListAdapter.LoadingViewHolder(v);
        }
        return vh;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Dispatch is by holder class; any holder that is neither the header nor an ad row is
        // treated as the loading row.
        if (holder instanceof EmptyListHeaderViewHolder) {
            bindEmptyListHeaderViewHolder((EmptyListHeaderViewHolder) holder);
        } else if (holder instanceof AdvertismentViewHolder) {
            final AdvertismentViewHolder advertisementViewHolder = (AdvertismentViewHolder) holder;
            final Advertisement advertisement = itemList.get(position);

            advertisementViewHolder.position.setText(advertisement.getAdPosition());
            advertisementViewHolder.advertiser.setText(advertisement.getAdAdvertiser());
            advertisementViewHolder.workPlace.setText(advertisement.getAdAddress());
            advertisementViewHolder.dateTextView.setText(advertisement.getFromToDateAsString());

            // Visibility is set in both branches because holders are recycled and may still hold
            // the previous row's state; `GONE` frees the space.
            if (advertisement.getAdAnswered()){
                advertisementViewHolder.advertisementAnsweredImageView.setVisibility(View.VISIBLE);
            } else {
                advertisementViewHolder.advertisementAnsweredImageView.setVisibility(View.GONE);
            }

            // Picasso loads the thumbnail asynchronously and shows the placeholder until the image
            // arrives.
            Picasso.with(mContext)
                    .load(advertisement.getAdPictureURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(advertisementViewHolder.thumbnailImageView);

            // The listener is replaced on every bind so it captures this row's advertisement.
            advertisementViewHolder.swipeNotFavoriteButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {

                    if (getSwipeListener() != null){
                        // `getAdapterPosition` is read at click time, not the bound `position`, so
                        // the reported index reflects rows removed since binding.
                        getSwipeListener().onAdvertisementNotFavoriteSwipeButtonPressed(advertisement, advertisementViewHolder.getAdapterPosition());
                    }
                }
            });

            // Row taps are routed to the adapter's own click handling, and both swipe menus are
            // closed so a recycled row does not appear already open.
            GEEGSwipeMenuHorizontalLayout itemView = (GEEGSwipeMenuHorizontalLayout) advertisementViewHolder.itemView;
            if (itemView != null){
                itemView.setOnClickListener(this);
                itemView.closeBeginMenu();
                itemView.closeEndMenu();
            }

        } else {
            GeneralListAdapter.LoadingViewHolder loadingViewHolder = (GeneralListAdapter.LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    @Override
    public int getItemCount() {
        // With no items there are 0 rows during the initial load and 1 notice row afterwards.
        // Otherwise there is one row per item, plus one loading row when `shouldShowLoadMore` is
        // set.
        if (itemList == null || itemList.size() == 0) {
            if (isInitialEmptyLoading){
                return 0;
            } else {
                return 1;
            }
        }
        return itemList.size() + (shouldShowLoadMore ? 1 : 0);
    }

    /**
     * Caches the views of one favorite row so binding does not repeat `findViewById`.
     */
    class AdvertismentViewHolder extends RecyclerView.ViewHolder {

        private TextView position;
        private TextView advertiser;
        private TextView workPlace;
        private ImageView thumbnailImageView;
        private TextView dateTextView;
        private ImageView advertisementAnsweredImageView;
        private Button swipeNotFavoriteButton;

        public AdvertismentViewHolder(View view) {
            super(view);
            position = view.findViewById(R.id.advertisementPosition);
            advertiser = view.findViewById(R.id.advertismentAdvertiser);
            thumbnailImageView = view.findViewById(R.id.advertisementThumbnail);
            dateTextView = view.findViewById(R.id.advertisementDateTextView);
            workPlace = view.findViewById(R.id.adverisementAddress);
            swipeNotFavoriteButton = view.findViewById(R.id.swipeNotFavoriteButton);
            advertisementAnsweredImageView = view.findViewById(R.id.advertisementAlreadyAnsweredImageView);
        }
    }
}
