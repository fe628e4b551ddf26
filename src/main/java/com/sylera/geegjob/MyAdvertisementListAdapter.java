/*
 * Backs the RecyclerView of the advertiser's own advertisements with three kinds of row: an
 * empty-list header, advertisement rows and a trailing loading row. getItemCount and
 * getItemViewType together decide the layout. An empty list gives one header row, unless an
 * initial empty load is running. Otherwise there is one row per advertisement, plus a loading row
 * at the position equal to the list size when load-more is enabled. onCreateViewHolder inflates a
 * holder per type, and onBindViewHolder fills advertisement rows and sends their three swipe
 * buttons to the swipe listener that the owning fragment sets.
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

public class MyAdvertisementListAdapter extends GeneralListAdapter<Advertisement> {

    /**
     * Receives delete, edit and duplicate presses. It stays null until setSwipeListener is called,
     * and each click handler checks it at click time, so presses made before then do nothing.
     */
    private AdvertisementListSwipeListener swipeListener;
    /**
     * Row type that getItemViewType returns for advertisement rows and that onCreateViewHolder
     * matches to inflate the row layout.
     */
    private final int VIEW_TYPE_ITEM = 1;

    public MyAdvertisementListAdapter(List<Advertisement> advertisementList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        // The list is held by reference, so whatever the caller later puts in that list is what
        // the adapter shows.
        itemList = advertisementList;
        emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_title_myadvertisements);
    }

    public AdvertisementListSwipeListener getSwipeListener() {
        return swipeListener;
    }

    public void setSwipeListener(AdvertisementListSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    class MyAdvertismentViewHolder extends RecyclerView.ViewHolder {
        private TextView position;
        private TextView workPlace;
        private TextView advertiserNameTextView;
        private TextView validityDateTextView;
        private TextView candidates;
        private ImageView thumbnailImageView;
        private Button swipeDeleteButton;
        private Button swipeEditButton;
        private Button swipeDuplicateButton;

        public MyAdvertismentViewHolder(View view) {
            super(view);
            position = view.findViewById(R.id.advertisementPosition);
            thumbnailImageView = view.findViewById(R.id.advertisementThumbnail);
            workPlace = view.findViewById(R.id.adverisementAddress);
            advertiserNameTextView = view.findViewById(R.id.advertiserNameTextView);
            validityDateTextView = view.findViewById(R.id.validityDateTextView);
            candidates = view.findViewById(R.id.candidateCounts);
            swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
            swipeEditButton = view.findViewById(R.id.swipeEditButton);
            swipeDuplicateButton = view.findViewById(R.id.swipeDuplicateButton);
        }
    }

    @Override
    public int getItemViewType(int position){
        // For example, an empty list outside the initial load gives the header at position 0. With
        // 5 items and load-more on, position 5 equals the size and gets the loading row, while
        // positions 0 to 4 are items.
        if ((itemList.size() == 0) && !isInitialEmptyLoading)
            return VIEW_TYPE_EMPTYHEADERTEXT;
        else
            if (position == itemList.size())
                return VIEW_TYPE_LOADING;
            else
                return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Stays null if the view type matches none of the three known types.
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT) {
            holder = inflateEmptyListHeaderViewHolder(parent);
        }
        else {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.myadvertisement_list_row, parent, false);
                holder = new MyAdvertismentViewHolder(view);
            } else {
                if (viewType == VIEW_TYPE_LOADING) {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.loading_item, parent, false);

                    holder = new LoadingViewHolder(view);
                }
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Check for empty list header
        if (holder instanceof EmptyListHeaderViewHolder) {
            EmptyListHeaderViewHolder emptyListHeaderViewHolder = (EmptyListHeaderViewHolder)holder;
            bindEmptyListHeaderViewHolder(emptyListHeaderViewHolder);
            return;
        }

        if (holder instanceof MyAdvertismentViewHolder) {
            MyAdvertismentViewHolder advertisementViewHolder = (MyAdvertismentViewHolder)holder;
            // The position indexes itemList directly, because the header appears only when the
            // list is empty and the loading row only comes after the last item.
            final Advertisement advertisement = itemList.get(position);

            advertisementViewHolder.position.setText(advertisement.getAdPosition());
            advertisementViewHolder.workPlace.setText(advertisement.getAdAddress());
            advertisementViewHolder.advertiserNameTextView.setText(advertisement.getAdAdvertiser());

            advertisementViewHolder.validityDateTextView.setText(advertisement.getFromToDateAsString());

            // Shows the total first, then the unvalidated count, so 12 candidates with 3
            // unvalidated reads "12/3".
            advertisementViewHolder.candidates.setText("" + advertisement.getTotalCandidates() + "/" + advertisement.getNotValidatedCandidates());

            // Both branches set the colour and the background because rows are recycled; without
            // the else, a reused row would keep the red highlighted styling.
            if (advertisement.getNotValidatedCandidates() > 0) {
                advertisementViewHolder.candidates.setTextColor(ContextCompat.getColor(mContext, R.color.swipe_red));
                advertisementViewHolder.itemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.listitem_selector_prioritorized));
            }
            else
            {
                advertisementViewHolder.candidates.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                advertisementViewHolder.itemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.listitem_selector));
            }
            // Picasso shows the placeholder until the image at the URL has loaded into the
            // thumbnail.
            Picasso.with(mContext).load(advertisement.getAdPictureURL()).placeholder(R.drawable.logo_placeholder).into(advertisementViewHolder.thumbnailImageView);

            advertisementViewHolder.swipeDeleteButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getSwipeListener() != null) {
                        // getAdapterPosition is read at click time rather than using the bound
                        // position, so it reflects where the row sits after inserts or removals;
                        // the advertisement is the one captured at bind time.
                        getSwipeListener().onAdvertisementDeleteSwipeButtonPressed(advertisement, advertisementViewHolder.getAdapterPosition());
                    }
                }
            });

            advertisementViewHolder.swipeEditButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getSwipeListener() != null) {
                        getSwipeListener().onAdvertisementEditSwipeButtonPressed(advertisement, advertisementViewHolder.getAdapterPosition());
                    }
                }
            });
            advertisementViewHolder.swipeDuplicateButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getSwipeListener() != null) {
                        getSwipeListener().onAdvertisementDuplicateSwipeButtonPressed(advertisement, advertisementViewHolder.getAdapterPosition());
                    }
                }
            });

            // Setup click event
            GEEGSwipeMenuHorizontalLayout itemView = (GEEGSwipeMenuHorizontalLayout)advertisementViewHolder.itemView;
            // The cast requires the row layout's root to be the swipe layout; the adapter itself
            // handles the row click.
            if (itemView != null) {
                itemView.setOnClickListener(this);

                // Check opened menus
                if (itemView.isMenuOpen()) {
                    itemView.closeBeginMenu();
                    itemView.closeEndMenu();
                }

            }
        }
        else
        {
            // Any holder that is neither the header nor an advertisement row is treated as the
            // loading row.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {

        // A null or empty list gives one header row, or no rows at all during the initial load;
        // otherwise the count adds one loading row when load-more is on, so 5 items give 6.
        if ((itemList == null) || (itemList.size() == 0))
        {
            return (isInitialEmptyLoading) ? 0 : 1;
        }
        else {
            return itemList.size() + ((shouldShowLoadMore) ? 1 : 0);
        }
    }


}
