/*
 * Binds job-seeker conversations to a RecyclerView on top of GeneralListAdapter, which holds the
 * shared itemList and provides the empty-list header, the loading row and click handling. The kind
 * of row is chosen by position. An empty list shows one header row once the initial load is over.
 * When more items can be loaded, one loading row follows the last conversation. Each conversation
 * row fills its position, advertiser, address and date texts, shows or hides the new-message
 * marker, and loads the thumbnail with Picasso.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.models.JobSeekerConversation;
import com.squareup.picasso.Picasso;

import java.util.List;

public class JobseekerConversationAdapter extends GeneralListAdapter<JobSeekerConversation> {

    /**
     * Reads mContext right after the parent constructor returns, so it relies on that constructor
     * having set it. The given list becomes the adapter's own list instance.
     */
    public JobseekerConversationAdapter(List<JobSeekerConversation> itemList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        super.emptyListHeaderViewText = mContext.getString(R.string.emptylist_header_messages_jobseeker);
        super.itemList = itemList;
    }

    class JobseekerConversationViewHolder extends RecyclerView.ViewHolder{
        private TextView position;
        private TextView advertiser;
        private ImageView thumbnailImageView;
        private TextView advertisementDateTextView;
        private TextView workPlace;
        private ImageView newMessageImageView;

        public JobseekerConversationViewHolder(View view){
            super(view);

            this.position = view.findViewById(R.id.advertisementPosition);
            this.advertiser = view.findViewById(R.id.advertismentAdvertiser);
            this.thumbnailImageView = view.findViewById(R.id.advertisementThumbnail);
            this.advertisementDateTextView = view.findViewById(R.id.advertisementDateTextView);
            this.workPlace = view.findViewById(R.id.adverisementAddress);
            this.newMessageImageView = view.findViewById(R.id.newMessageImageView);
        }
    }

    /**
     * Must differ from the inherited empty-header and loading codes, because onCreateViewHolder
     * tells the three apart by equality.
     */
    private final int VIEW_TYPE_ITEM = 1;

    /**
     * Example: with three conversations and load-more on, positions 0 to 2 are items, and position
     * 3 equals the size, so it is the loading row. With no conversations and the initial load
     * over, position 0 is the header.
     */
    @Override
    public int getItemViewType(int position) {
        return ((itemList.size()==0) && (!isInitialEmptyLoading)) ? VIEW_TYPE_EMPTYHEADERTEXT : ((position == itemList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM);
    }

    @Override
    public void refreshListWithData(List<JobSeekerConversation> itemList, boolean fullNotify) {
        super.refreshListWithData(itemList, fullNotify);
        // The contents are always replaced with the given list, whatever fullNotify is. The list
        // instance stays the same for anyone holding it.
        this.itemList.clear();
        this.itemList.addAll(itemList);
        notifyDataSetChanged();
    }

    /**
     * Returns null for any view type other than the three known codes.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder retval;
        if(viewType == VIEW_TYPE_EMPTYHEADERTEXT) {
            retval = super.inflateEmptyListHeaderViewHolder(viewGroup);
        } else if (viewType==VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.conversation_jobseeker, viewGroup, false);
            retval = new JobseekerConversationAdapter.JobseekerConversationViewHolder(view);
        } else if (viewType==VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_item, viewGroup, false);
            retval = new GeneralListAdapter.LoadingViewHolder(view);
        } else  retval = null;
        return retval;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on the holder's class rather than on the position; any holder that is neither
        // the header nor a conversation holder is cast to the loading holder.
        if(viewHolder instanceof EmptyListHeaderViewHolder) {
            EmptyListHeaderViewHolder emptyListHeaderViewHolder = (EmptyListHeaderViewHolder)viewHolder;
            super.bindEmptyListHeaderViewHolder(emptyListHeaderViewHolder);
        } else if (viewHolder instanceof JobseekerConversationViewHolder){
            JobseekerConversationViewHolder jobseekerConversationViewHolder = (JobseekerConversationViewHolder)viewHolder;

            final JobSeekerConversation currentConversation = itemList.get(position);
            jobseekerConversationViewHolder.position.setText(currentConversation.getPosition());
            jobseekerConversationViewHolder.advertiser.setText(currentConversation.getAdvertiser());
            jobseekerConversationViewHolder.workPlace.setText(currentConversation.getAddress());
            jobseekerConversationViewHolder.advertisementDateTextView.setText(currentConversation.getFromToDateAsString());

            // Sets visibility in both directions because holders are recycled and may still carry
            // the previous row's state.
            if(currentConversation.getHasNewMessage())
                jobseekerConversationViewHolder.newMessageImageView.setVisibility(View.VISIBLE);
            else
                jobseekerConversationViewHolder.newMessageImageView.setVisibility(View.GONE);

            // The placeholder shows until the download finishes, and a new load into the same
            // ImageView replaces any pending one for a recycled row.
            Picasso.with(mContext)
                    .load(currentConversation.getPictureURL())
                    .placeholder(com.sylera.geegjob.R.drawable.logo_placeholder)
                    .into(jobseekerConversationViewHolder.thumbnailImageView);

            // The adapter itself is the click listener for every conversation row.
            viewHolder.itemView.setOnClickListener(this);
        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    /**
     * Example: an empty or null list gives 1 (the header) once initial loading is over, and 0
     * before that. Five items give 6 with shouldShowLoadMore and 5 without it.
     */
    @Override
    public int getItemCount() {
        return ((itemList==null) || (itemList.size()==0)) ? ((!isInitialEmptyLoading) ? 1 : 0) : ((itemList == null) ? 0 : itemList.size() + ((shouldShowLoadMore) ? 1:0));
    }
}
