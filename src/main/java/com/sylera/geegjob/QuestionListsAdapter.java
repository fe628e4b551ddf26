/*
 * Turns a list of QuestionList objects into RecyclerView rows: one header row, one row per list,
 * and an optional load-more row at the end. generateElements builds a parallel list of string
 * keys, and getItemCount, getItemViewType and objectAtAdapterPosition read those keys to map each
 * adapter position to a row kind and, for list rows, to an index in itemList. The keys must be
 * rebuilt whenever itemList changes, which the constructor and refreshListWithData both do. A
 * click on a list row is resolved back to its QuestionList and passed to the optional
 * QuestionListClickListener.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylera.geegjob.models.QuestionList;

import java.util.ArrayList;
import java.util.List;

public class QuestionListsAdapter extends GeneralListAdapter<QuestionList> {


    /**
     * Returned by getItemViewType and matched in onCreateViewHolder; these values must differ from
     * the base class's VIEW_TYPE_LOADING, or the loading row would be taken for one of these
     * types.
     */
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_QUESTIONLIST = 2;

    /**
     * One key per adapter position. With three lists and load-more shown, the keys are header,
     * questionlist_0, questionlist_1, questionlist_2, loadMore, so getItemCount is 5 and position
     * 2 maps to itemList index 1.
     */
    private List<String> elements = new ArrayList<String>();

    private QuestionListClickListener clickListener;
    public QuestionListClickListener getClickListener() {
        return clickListener;
    }
    public void setClickListener(QuestionListClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public QuestionListsAdapter(List<QuestionList> questionLists, Context con, RecyclerView recyclerView) {
        super(con, recyclerView);
        // itemList has to be assigned before generateElements runs, because the number of list
        // keys comes from its size.
        itemList = questionLists;

        generateElements();
    }

    /**
     * Returns the QuestionList for a list row and null for the header or load-more row. The index
     * is parsed from the text after the underscore, so "questionlist_2" splits into "questionlist"
     * and "2" and yields itemList.get(2). A key with no underscore part falls back to index 0.
     */
    public Object objectAtAdapterPosition(int position) {
        Object obj=null;
        String currentElement = elements.get(position);

        if (currentElement.startsWith("questionlist_")) {
            String[] elementElements = currentElement.split("_");
            int currentIndex = 0;
            if (1 < elementElements.length) {
                currentIndex = Integer.parseInt(elementElements[1]);
            }
            obj = itemList.get(currentIndex);
        }

        return obj;
    }

    @Override
    public void onClick(View v) {
        // The header and load-more rows resolve to null rather than a QuestionList, so the
        // listener is only called for list rows.
        int position = mRecyclerView.getChildLayoutPosition(v);
        Object clickedObject = objectAtAdapterPosition(position);

        if (this.getClickListener() != null && clickedObject instanceof QuestionList) {
            this.getClickListener().onClickOnQuestionList((QuestionList)clickedObject);
        }
    }

    private void generateElements() {
        // The keys are rebuilt from scratch. shouldShowLoadMore is read at this moment, so a later
        // change to it only shows after the next rebuild. notifyDataSetChanged then redraws every
        // row.
        elements.clear();

        elements.add("header");

        for(int i=0; i < itemList.size(); i++) {
            elements.add("questionlist_" + i);
        }

        if (shouldShowLoadMore) {
            elements.add("loadMore");
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        String currentElement = elements.get(position);

        if (currentElement.toLowerCase().startsWith("questionlist_")) {
            return VIEW_TYPE_QUESTIONLIST;
        } else if (currentElement.equals("header")) {
            return VIEW_TYPE_HEADER;
        } else if (currentElement.equals("loadMore")) {
            return VIEW_TYPE_LOADING;
        }

        // A key matching none of the three kinds returns -1.
        return -1;
    }

    @Override
    public void refreshListWithData(List<QuestionList> items, boolean safeNotify) {
        super.refreshListWithData(items, safeNotify);
        // The keys are rebuilt after the base call so they reflect the lists that call leaves in
        // itemList; otherwise positions would point at stale indexes.
        this.generateElements();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_QUESTIONLIST) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questionlist_chooser_row, parent, false);

            viewHolder = new QuestionListViewHolder(v);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.general_list_black_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)viewHolder;
            // The header joins the premium-feature text, a line break, and the price placeholder
            // string formatted with 400.
            String headerText = mContext.getString(R.string.headertext_premium_feature_own_questionlist);
            headerText += "\n";
            headerText += String.format(mContext.getString(R.string.price_of_service_placeholder), 400);

            headerViewHolder.headerTitleTextView.setText(headerText);
        } else if (viewHolder instanceof QuestionListViewHolder) {
            QuestionListViewHolder questionListViewHolder = (QuestionListViewHolder)viewHolder;
            QuestionList currentQuestionList = (QuestionList)objectAtAdapterPosition(position);

            questionListViewHolder.questionListNameTextView.setText(currentQuestionList.getQuestionListTitle());
            // A non-empty remark replaces the default note text. The note is light grey when the
            // list can be chosen and uses the primary colour when it cannot.
            if (currentQuestionList.getRemark() != null && currentQuestionList.getRemark().length() > 0) {
                questionListViewHolder.questionListNoteLabelTextView.setText(currentQuestionList.getRemark());
            } else {
                questionListViewHolder.questionListNoteLabelTextView.setText(R.string.question_chooser_cell_active_questionlist);
            }
            if (currentQuestionList.isCanChoose()) {
                    questionListViewHolder.questionListNoteLabelTextView.setTextColor(ContextCompat.getColor(mContext, R.color.light_grey));
            } else {
                questionListViewHolder.questionListNoteLabelTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            }

            View itemView = questionListViewHolder.itemView;
            if (itemView != null) {
                // The adapter itself is the row's click handler, so onClick can turn the tapped
                // view back into a position and a QuestionList.
                itemView.setOnClickListener(QuestionListsAdapter.this);
            }
        } else { // loading item
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    private class QuestionListViewHolder extends RecyclerView.ViewHolder {
        private TextView questionListNameTextView;
        private TextView questionListNoteLabelTextView;

        QuestionListViewHolder(View v) {
            super(v);

            this.questionListNameTextView = v.findViewById(R.id.questionListNameTextView);
            this.questionListNoteLabelTextView = v.findViewById(R.id.questionListNoteLabelTextView);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerTitleTextView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerTitleTextView = itemView.findViewById(R.id.headerTitleTextView);
        }
    }
}
