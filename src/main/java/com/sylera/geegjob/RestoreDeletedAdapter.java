/*
 * Binds the list of deleted advertisements to a RecyclerView and chooses one of three row kinds:
 * an empty-list header, an advertisement row, or a trailing loading row. The row kind comes from
 * the list size and the inherited flags isInitialEmptyLoading and shouldShowLoadMore, and
 * getItemCount and getItemViewType must agree on it. Each advertisement row shows text fields and
 * a Picasso thumbnail. Its restore button forwards the bound advertisement and the row's current
 * adapter position to the swipe listener, and row taps go to the adapter's inherited click
 * handling.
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

public class RestoreDeletedAdapter extends GeneralListAdapter<Advertisement> {

    /**
     * Must not equal the inherited empty-header or loading view types, because onCreateViewHolder
     * tests the empty header first and would inflate the wrong row.
     */
    private final int VIEW_TYPE_ITEM = 1;


    /**
     * Stays null until a caller sets it, and restore presses are silently dropped while it is
     * null.
     */
    private AdvertisementListSwipeListener swipeListener;

    public AdvertisementListSwipeListener getSwipeListener() {
        return swipeListener;
    }

    public void setSwipeListener(AdvertisementListSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }


    public RestoreDeletedAdapter(List<Advertisement> advertisementList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_restoredeleted);
        itemList = advertisementList;
    }


    @Override
    public int getItemViewType(int position) {
        // An empty list that is not in its first load gets the header. Otherwise the position one
        // past the last item is the loading footer. With 3 items, position 3 is loading and
        // positions 0 to 2 are items.
        return (((itemList.size() == 0 && !isInitialEmptyLoading))? VIEW_TYPE_EMPTYHEADERTEXT : ((position == itemList.size())? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;

        // An unknown view type leaves vh null.
        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT) {
            vh = inflateEmptyListHeaderViewHolder(parent);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.restoredelete_advertisement_list_row, parent, false);

            vh = new AdvertismentViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_item, parent, false);

            vh = new LoadingViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof EmptyListHeaderViewHolder) {
            EmptyListHeaderViewHolder emptyListHeaderViewHolder = (EmptyListHeaderViewHolder) holder;
            bindEmptyListHeaderViewHolder(emptyListHeaderViewHolder);

        } else if (holder instanceof AdvertismentViewHolder) {

            final AdvertismentViewHolder advertisementViewHolder = (AdvertismentViewHolder) holder;

            final Advertisement advertisement = itemList.get(position);


            advertisementViewHolder.position.setText(advertisement.getAdPosition());
            advertisementViewHolder.advertiser.setText(advertisement.getAdAdvertiser());
            advertisementViewHolder.workPlace.setText(advertisement.getAdAddress());
            advertisementViewHolder.advertisementDateTextView.setText(advertisement.getFromToDateAsString());
            // Picasso loads the picture URL asynchronously and shows the placeholder drawable
            // until the image arrives.
            Picasso.with(mContext).load(advertisement.getAdPictureURL()).placeholder(R.drawable.logo_placeholder).into(advertisementViewHolder.thumbnailImageView);


            // The advertisement is captured at bind time, while the position is read at click time
            // so that it reflects any rows removed since binding.
            advertisementViewHolder.swipeRestoreButton.setOnClickListener( new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getSwipeListener() != null) {
                        getSwipeListener().onAdvertisementRestoreSwipeButtonPressed(advertisement, advertisementViewHolder.getAdapterPosition());
                    }
                }
            });

            // The cast requires the row layout's root view to be a GEEGSwipeMenuHorizontalLayout.
            // Both menus are closed because a recycled row view may still show a menu left open by
            // the item it displayed before.
            GEEGSwipeMenuHorizontalLayout itemView = (GEEGSwipeMenuHorizontalLayout) advertisementViewHolder.itemView;
            if (itemView != null) {
                itemView.setOnClickListener(this);
                itemView.closeBeginMenu();
                itemView.closeEndMenu();
            }
        } else {
            // Any holder that is neither the header nor an advertisement row is taken to be the
            // loading footer.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }


    /**
     * Caches the row's child views once, so binding does not repeat findViewById for each item.
     */
    class AdvertismentViewHolder extends RecyclerView.ViewHolder {
        private TextView position;
        private TextView advertiser;
        private ImageView thumbnailImageView;
        private TextView advertisementDateTextView;
        private TextView workPlace;
        private Button swipeRestoreButton;

        public AdvertismentViewHolder(View view) {
            super(view);
            position = view.findViewById(R.id.advertisementPosition);
            advertiser = view.findViewById(R.id.advertismentAdvertiser);
            thumbnailImageView = view.findViewById(R.id.advertisementThumbnail);
            advertisementDateTextView = view.findViewById(R.id.advertisementDateTextView);
            workPlace = view.findViewById(R.id.adverisementAddress);
            swipeRestoreButton = view.findViewById(R.id.swipeRestoreButton);
        }
    }


    @Override
    public int getItemCount() {

        int result = 0;

        if ((itemList != null) && (itemList.size() != 0)) {
            // One extra slot is added for the loading footer when more can be loaded, so 5 items
            // give 6. An empty list gives 1 for the header, or 0 while the first load is running.
            result = itemList.size() + ((shouldShowLoadMore)? 1 : 0);
        } else if (!isInitialEmptyLoading) {
            result = 1;
        }
        return result;
    }



}
