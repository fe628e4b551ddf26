/*
 * Feeds a RecyclerView of advertiser conversations, extending the generic list adapter and using
 * its shared list, empty header and loading row. The row count and view type choose between one
 * empty-header row, conversation rows and a trailing loading row. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills each conversation row and sends its clicks to the
 * adapter.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.models.AdvertiserConversation;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdvertiserConversationAdapter extends GeneralListAdapter<AdvertiserConversation> {

    private final int VIEW_TYPE_ITEM = 1;

    public AdvertiserConversationAdapter(List<AdvertiserConversation> conversationList, Context context, RecyclerView recyclerView) {

        super(context, recyclerView);

        // Keeps a reference to the caller's list, so both work on the same items.
        this.itemList = conversationList;
        emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_messages_advertiser);

    }

    @Override
    public int getItemViewType(int position) {

        // An empty list shows the empty header unless the first load is running; otherwise a
        // position equal to the list size is the loading row, so with 4 conversations position 4
        // is the loading row.
        if (itemList.size() == 0 && !isInitialEmptyLoading) {

            return VIEW_TYPE_EMPTYHEADERTEXT; // Empty header

        } else {

            return position == itemList.size() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Stays null for a view type that no branch handles.
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT) {

            viewHolder = inflateEmptyListHeaderViewHolder(viewGroup);

        } else if (viewType == VIEW_TYPE_ITEM) {

            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.conversation_advertiser, viewGroup, false);

            viewHolder = new AdvertiserConversationViewHolder(itemView);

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

        } else if (viewHolder instanceof AdvertiserConversationViewHolder) {

            final AdvertiserConversationViewHolder advertiserConversationViewHolder = (AdvertiserConversationViewHolder)viewHolder;

            // The position maps straight to the list index; header and loading rows never reach
            // this branch.
            AdvertiserConversation conversation = itemList.get(position);

            advertiserConversationViewHolder.position.setText(conversation.getPosition());

            advertiserConversationViewHolder.fullNameTextView.setText(conversation.getFullName());

            advertiserConversationViewHolder.workPlace.setText(conversation.getAddress());
            advertiserConversationViewHolder.advertiserNameTextView.setText(conversation.getAdvertiserName());

            // The marker is set both ways because a recycled row would otherwise keep it from an
            // earlier conversation.
            if (conversation.getHasNewMessage()) {

                advertiserConversationViewHolder.newMessageImageView.setVisibility(View.VISIBLE);

            } else {

                advertiserConversationViewHolder.newMessageImageView.setVisibility(View.GONE);

            }

            // The placeholder shows until the picture has loaded.
            Picasso.with(mContext)
                    .load(conversation.getPictureURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(advertiserConversationViewHolder.thumbnailImageView);

            // The adapter itself is the click listener for the row.
            viewHolder.itemView.setOnClickListener(this);

        } else {

            // Any other holder is treated as the loading row.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    @Override
    public int getItemCount() {

        // Returns zero during the first load of an empty list and one for the empty header after
        // it. Otherwise it returns the conversations plus one when shouldShowLoadMore is set, so 4
        // conversations give 5.
        int count = 0;

        if (itemList != null && itemList.size() != 0) {

            count = itemList.size() + ((!shouldShowLoadMore) ? 0 : 1);

        } else if (!isInitialEmptyLoading) {

            count = 1; // Empty header

        }

        return count;
    }

    /**
     * Looks up the row's views once, when the row is inflated, so binding reuses them.
     */
    class AdvertiserConversationViewHolder extends RecyclerView.ViewHolder {

        private TextView position;
        private TextView fullNameTextView;
        private ImageView thumbnailImageView;
        private TextView advertiserNameTextView;
        private TextView workPlace;

        private ImageView newMessageImageView;

        public AdvertiserConversationViewHolder(View view){

            super(view);

            position = view.findViewById(R.id.advertisementPosition);
            fullNameTextView = view.findViewById(R.id.fullNameTextView);
            thumbnailImageView = view.findViewById(R.id.advertisementThumbnail);
            advertiserNameTextView = view.findViewById(R.id.advertiserNameTextView);
            workPlace = view.findViewById(R.id.adverisementAddress);
            newMessageImageView = view.findViewById(R.id.newMessageImageView);

        }

    }

}
