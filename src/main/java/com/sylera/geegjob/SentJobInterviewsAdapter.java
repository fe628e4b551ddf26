/*
 * Binds the list of sent applications to a RecyclerView whose rows come in three kinds:
 * application rows, a trailing loading row, and a single header row with the empty-list text.
 * getItemCount and getItemViewType together decide which rows exist, reading itemList and the
 * isInitialEmptyLoading and shouldShowLoadMore flags held by GeneralListAdapter.
 * onCreateViewHolder and onBindViewHolder then build and fill the holder for each row kind.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.models.SentApplicationForm;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SentJobInterviewsAdapter
        extends GeneralListAdapter<SentApplicationForm>
{
    /**
     * Row type for an application, handled alongside the base class's header and loading types.
     */
    private final int VIEW_TYPE_ITEM = 1;

    public SentJobInterviewsAdapter(List<SentApplicationForm> applicationFormList, Context context, RecyclerView recyclerView)
    {
        super(context, recyclerView);
        emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_mysentinterviews);
        // The given list is kept by reference as itemList, so later changes to it are what the
        // adapter shows.
        itemList = applicationFormList;
    }

    @Override
    public int getItemViewType(int position)
    {
        // An empty list shows the header row unless the first load is still running. Otherwise the
        // position one past the last item is the loading row; e.g. with 5 items, position 5 is
        // loading and positions 0 to 4 are applications.
        if (itemList.size() == 0 && !isInitialEmptyLoading)
        {
            return VIEW_TYPE_EMPTYHEADERTEXT;
        }
        else
        {
            return (position == itemList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT)
        {
            viewHolder = inflateEmptyListHeaderViewHolder(parent);
        }
        else
        {
            if (viewType == VIEW_TYPE_ITEM)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sent_job_interviews_list_row, parent, false);
                viewHolder = new SentJobInterviewViewHolder(view);
            }
            else
            {
                if (viewType == VIEW_TYPE_LOADING)
                {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
                    viewHolder = new LoadingViewHolder(view);
                }
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof EmptyListHeaderViewHolder)
        {
            EmptyListHeaderViewHolder emptyListHeaderViewHolder = (EmptyListHeaderViewHolder)holder;
            bindEmptyListHeaderViewHolder(emptyListHeaderViewHolder);
        }
        else
        {
            if (holder instanceof SentJobInterviewViewHolder)
            {
                SentJobInterviewViewHolder sentJobInterviewViewHolder = (SentJobInterviewViewHolder)holder;
                SentApplicationForm applicationForm = itemList.get(position);
                sentJobInterviewViewHolder.positionTextView.setText(applicationForm.getAdPosition());
                sentJobInterviewViewHolder.advertiserTextView.setText(applicationForm.getAdAdvertiser());
                sentJobInterviewViewHolder.sentApplicationDateTextView.setText(applicationForm.applicationDateAsDisplayString());

                // Picasso shows the placeholder logo until the advertisement picture has loaded
                // into the thumbnail.
                Picasso.with(mContext)
                        .load(applicationForm.getAdPictureURL())
                        .placeholder(R.drawable.logo_placeholder)
                        .into(sentJobInterviewViewHolder.thumbnailImageView);

                // bind click listener
                View itemView = sentJobInterviewViewHolder.itemView;
                if (itemView != null)
                {
                    // Every application row shares the adapter itself as its click listener.
                    itemView.setOnClickListener(SentJobInterviewsAdapter.this);
                }
            }
            else
            {
                // Any holder that is neither the header nor an application row is the loading row,
                // whose progress bar spins without a set value.
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
             }
         }
     }

     @Override
     public int getItemCount()
     {
        // With no items the count is 0 during the first load and 1 otherwise, for the header row.
        // With items it is their number plus one when more can be loaded, e.g. 5 items give 6 rows
        // with load-more and 5 without.
        return ((itemList == null || itemList.size() == 0) ? (isInitialEmptyLoading ? 0 : 1) : itemList.size() + ((!shouldShowLoadMore) ? 0 : 1));
    }

    /**
     * Holds the four row views so that binding does not look them up again.
     */
    class SentJobInterviewViewHolder
            extends RecyclerView.ViewHolder
    {
        private TextView positionTextView;
        private TextView advertiserTextView;
        private TextView sentApplicationDateTextView;
        private ImageView thumbnailImageView;

        public SentJobInterviewViewHolder(View view)
        {
            super(view);
            positionTextView = view.findViewById(R.id.advertisementPositionTextView);
            advertiserTextView = view.findViewById(R.id.advertisementAdvertiserTextView);
            sentApplicationDateTextView = view.findViewById(R.id.applicationDateTextView);
            thumbnailImageView = view.findViewById(R.id.advertisementThumbnailImageView);
        }
    }
}
