/*
 * Base RecyclerView adapter that keeps its own copy of the rows, watches scrolling to request more
 * pages, and handles row clicks and removal. The constructor attaches a scroll listener that calls
 * mOnLoadMoreListener when the user nears the end, or reaches the top for a reversed layout. It
 * then sets isLoading itself so that request fires only once. The owner re-arms it with
 * setLoading(false) when the page arrives. refreshListWithData replaces itemList from the owner's
 * list and chooses a full or range notify.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnLoadMoreListener;
import com.sylera.geegjob.helpers.RecycleViewClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class GeneralListAdapter<T>  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
{
    private boolean isLoading;
    /**
     * Load-more fires when the last visible position is within this many rows of the end; with 40
     * rows and index 35 visible, 40 <= 40 triggers it.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem;
    private int lastFirstVisibleItem;
    private int firstVisibleItem;
    private int totalItemCount;

    public boolean isReversedLayout = false;

    protected List<T> itemList = new ArrayList<>();

    protected RecyclerView mRecyclerView;
    protected RecycleViewClickListener mOnClickListener;

    /**
     * Distinct view type values that subclasses can return for the loading footer and the
     * empty-list header.
     */
    final protected int VIEW_TYPE_LOADING = 0;
    final protected int VIEW_TYPE_EMPTYHEADERTEXT = -5000;

    protected String emptyListHeaderViewText = null;
    /**
     * Cleared by every list change, so it is true only before the first data or removal.
     */
    protected boolean isInitialEmptyLoading = true;

    private OnLoadMoreListener mOnLoadMoreListener;

    protected boolean shouldShowLoadMore;

    protected Context mContext;

    public GeneralListAdapter(Context context, RecyclerView recyclerView) {
        super();

        mContext = context;
        mRecyclerView = recyclerView;

        // Captured once, so the layout manager must be set on the RecyclerView before this adapter
        // is built.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (linearLayoutManager != null) {
                    totalItemCount = linearLayoutManager.getItemCount();
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Sets isLoading itself so further scroll events do not call the listener
                    // again before the owner calls setLoading(false).
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && !isReversedLayout && shouldShowLoadMore) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }

                    //load more if reversed layout
                    if (!isLoading && firstVisibleItem == 0 && isReversedLayout && firstVisibleItem != lastFirstVisibleItem && shouldShowLoadMore) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }

                    lastFirstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                }
            }
        });
    }

    public void bindEmptyListHeaderViewHolder(EmptyListHeaderViewHolder holder){
        holder.noticeTextView.setText(emptyListHeaderViewText);
    }

    public EmptyListHeaderViewHolder inflateEmptyListHeaderViewHolder(ViewGroup parent){
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.general_list_black_header, parent, false);

        return new EmptyListHeaderViewHolder(v);
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    protected void notifiedOfEmptyList() {
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if(mOnClickListener != null)
        {
            // Resolves the adapter position from the clicked view, which must be a direct child of
            // mRecyclerView.
            int position = mRecyclerView.getChildAdapterPosition(v);
            mOnClickListener.onClick(v, position);
        }
    }

    public void removeAt(int position) {
        isInitialEmptyLoading = false;

        // An open swipe menu on the row is closed before removal so the animation does not move an
        // open menu.
        View childView = mRecyclerView.getLayoutManager().findViewByPosition(position);
        if(childView instanceof GEEGSwipeMenuHorizontalLayout)
        {
            GEEGSwipeMenuHorizontalLayout swipeView = (GEEGSwipeMenuHorizontalLayout) childView;
            if(swipeView.isMenuOpen()) {
                swipeView.closeBeginMenu();
                swipeView.closeEndMenu();
            }
        }

        itemList.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows that shifted up, so any position-dependent binding stays current.
        notifyItemRangeChanged(position, itemList.size());
    }

    public void refreshListWithData(List<T> list, boolean fullNotify) {
        isInitialEmptyLoading = false;
        int previousCount = itemList.size();

        // Read before the data changes, so the reversed-layout scroll below can keep the same rows
        // in view.
        int currentVisiblePosition = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();

        itemList.clear();
        if(list != null && list.size() > 0) {
            if(isReversedLayout)
                itemList.addAll(0, list);
            else
                itemList.addAll(list);
        }

        // A count change always needs a full notify; same-size refreshes rebind in place. 40 rows
        // replaced by 40 rebinds 0..39, while 40 becoming 80 notifies fully.
        if (fullNotify || itemList.size() != previousCount) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeChanged(0, getItemCount());
        }

        // When older rows appear on top of a reversed list, it scrolls past them to the previous
        // view; with 20 rows becoming 40 and index 10 last visible, it goes to 40-20+10-1 = 29.
        if (isReversedLayout && itemList.size() > previousCount) { //was bottom view and have new top items
            mRecyclerView.getLayoutManager().scrollToPosition(itemList.size()-previousCount+currentVisiblePosition - 1);
        }
    }

    public void addItemsToBottom(List<T> list) {
        isInitialEmptyLoading = false;
        itemList.addAll(list);
        notifyDataSetChanged();
    }

    public void addItemsToTop(List<T> list) {
        isInitialEmptyLoading = false;
        itemList.addAll(0, list);
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setOnClickListener(RecycleViewClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    /**
     * The owner must call this with false after each page, or the scroll listener never fires
     * again.
     */
    public void setLoading(Boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setShouldShowLoadMore(Boolean shouldShowLoadMore) {
        this.shouldShowLoadMore = shouldShowLoadMore;
        // Rebinds every row so any footer that depends on shouldShowLoadMore updates without
        // changing the row count.
        notifyItemRangeChanged(0, getItemCount());
    }
}
