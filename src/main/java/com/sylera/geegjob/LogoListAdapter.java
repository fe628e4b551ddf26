/*
 * Feeds the logo grid: each item becomes a thumbnail loaded by Picasso, and one loading row
 * follows the items while the inherited shouldShowLoadMore flag is set. Taps on thumbnails are
 * mapped back to their Logo through the row's layout position and handed to the
 * LogoChooserClickListener, if one is set.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylera.geegjob.models.Logo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LogoListAdapter  extends GeneralListAdapter<Logo> {

    private final int VIEW_TYPE_LOGO = 1;
    private LogoChooserClickListener clickListener;

    public LogoListAdapter(List<Logo> logoList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);

        // The adapter keeps the list reference passed in rather than building its own list.
        itemList = logoList;
    }


    public LogoChooserClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(LogoChooserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * With three logos, positions 0 to 2 are logos and position 3 is the loading row.
     */
    @Override
    public int getItemViewType(int position) {
        //the position past the last item is the loading row
        return (position == itemList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_LOGO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two handled here leaves the result null.
        RecyclerView.ViewHolder retVal = null;

        if (viewType == VIEW_TYPE_LOGO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.logos_list_row, parent, false);
            retVal = new LogoViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            retVal = new LoadingViewHolder(view);
        }

        return retVal;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LogoViewHolder) {
            LogoViewHolder logoViewHolder = (LogoViewHolder) holder;
            Logo currentLogo = itemList.get(position);

            Picasso.with(mContext).load(currentLogo.getLogoURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(logoViewHolder.logoThumbnailImageView);

            if (holder.itemView != null) {
                // The adapter itself handles clicks for every logo row, and onClick works out
                // which row was tapped.
                holder.itemView.setOnClickListener(this);
            }
        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        int retVal = 0;
        if (itemList != null && itemList.size() != 0) {
            // A null or empty list gives 0 even when more can be loaded, so the loading row
            // appears only once at least one logo is present. With three logos and the flag set,
            // the count is 4.
            retVal = itemList.size() + (shouldShowLoadMore ? 1 : 0);
        }
        return retVal;
    }

    /**
     * The loading row's position yields null, which the instanceof check in onClick then filters
     * out.
     */
    public Object objectAtAdapterPosition(int position) {
        if (position < itemList.size()) {
            return itemList.get(position);
        } else
            return null;
    }

    @Override
    public void onClick(View v) {
        // The layout position of the tapped row view is used to look up its Logo.
        int position = mRecyclerView.getChildLayoutPosition(v);
        Object clickedObject = objectAtAdapterPosition(position);

        if ((getClickListener() != null) && (clickedObject instanceof Logo)) {
            getClickListener().onClickOnLogo((Logo)clickedObject);
        }
    }

    private class LogoViewHolder extends RecyclerView.ViewHolder {
        private ImageView logoThumbnailImageView;

        LogoViewHolder(View view) {
            super(view);
            logoThumbnailImageView = view.findViewById(R.id.logoImageView);
        }
    }
}
