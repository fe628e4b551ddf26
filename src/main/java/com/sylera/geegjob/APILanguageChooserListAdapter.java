/*
 * Binds APILanguage items to a RecyclerView, with an optional trailing loading row, and reports
 * taps on language rows to a settable listener. Each bound language row uses this adapter as its
 * click handler. onClick maps the tapped view back to a list position and, if that position holds
 * a language and a listener is set, forwards the item.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylera.geegjob.models.APILanguage;

import java.util.List;

public class APILanguageChooserListAdapter extends GeneralListAdapter<APILanguage> {

    private APILanguageChooserClickListener clickListener = null;

    /**
     * Must differ from VIEW_TYPE_LOADING, since onCreateViewHolder and getItemViewType tell rows
     * apart only by this value.
     */
    private final int VIEW_TYPE_APILANGUAGE = 1;

    public APILanguageChooserListAdapter(List<APILanguage> languages, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        // Keeps the caller's list rather than a copy, so items the caller adds later are the ones
        // this adapter reads.
        itemList = languages;
    }

    public APILanguageChooserClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(APILanguageChooserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public Object objectAtAdapterPosition(int position) {
        // The loading row sits at position itemList.size(), so it maps to null here and onClick
        // ignores it.
        if (position < itemList.size()) {
            return itemList.get(position);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        int position = mRecyclerView.getChildLayoutPosition(v);
        Object clickedObject = objectAtAdapterPosition(position);
        if (getClickListener() != null && clickedObject instanceof APILanguage) {
            getClickListener().onClickOnAPILanguage((APILanguage)clickedObject);
        }
    }

    // The extra row after the last item is the loading indicator (view type 0)
    @Override
    public int getItemViewType(int position) {
        return (position == itemList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_APILANGUAGE;
    }

    private class APILanguageViewHolder extends RecyclerView.ViewHolder {
        private TextView languageNameTextView;
        private TextView languageCodeTextView;

        APILanguageViewHolder(View view) {
            super(view);
            languageNameTextView = view.findViewById(R.id.languageNameTextView);
            languageCodeTextView = view.findViewById(R.id.languageCodeTextView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two handled below.
        RecyclerView.ViewHolder holder = null;
        if (viewType == VIEW_TYPE_APILANGUAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.apilanguage_chooser_row, parent, false);
            holder = new APILanguageViewHolder(view);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            holder = new LoadingViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof APILanguageViewHolder) {
            APILanguageViewHolder languageViewHolder = (APILanguageViewHolder)holder;
            APILanguage currentLanguage = itemList.get(position);
            languageViewHolder.languageNameTextView.setText(currentLanguage.getLanguageName());
            languageViewHolder.languageCodeTextView.setText(currentLanguage.getLanguageCode());

            View view = languageViewHolder.itemView;
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
        else {
            // Any holder that is not a language row is treated as the loading row.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list shows nothing, not even the loading row; otherwise
        // shouldShowLoadMore adds one row, so 5 items give 6 rows.
        return (itemList == null || itemList.size() == 0) ?  0 : itemList.size() + (shouldShowLoadMore ? 1 : 0);
    }
}
