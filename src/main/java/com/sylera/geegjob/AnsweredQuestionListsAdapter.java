/*
 * Lists question lists, one row each with the title, the total question count and how many times
 * the list was answered. An optional loading row follows the items when more can be loaded. Row
 * taps go to the adapter itself as click handler.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylera.geegjob.models.QuestionList;

import java.util.List;

public class AnsweredQuestionListsAdapter extends GeneralListAdapter<QuestionList> {
    private final int VIEW_TYPE_ITEM = 1;



    public AnsweredQuestionListsAdapter(List<QuestionList> questionLists, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        // The adapter shows the given list itself as itemList rather than a copy.
        this.itemList = questionLists;

    }

    @Override
    public int getItemViewType(int position) {
        // Only the position one past the last item is the loading row; getItemCount adds that row
        // only while shouldShowLoadMore is set.
        return (position == itemList.size()) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPE_ITEM) {
            View questionRow = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questionlist_list_row, parent, false);

            viewHolder = new QuestionListViewHolder(questionRow);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            viewHolder = new LoadingViewHolder(loadingView);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuestionListViewHolder) {
            QuestionListViewHolder questionListViewHolder = (QuestionListViewHolder) holder;
            QuestionList questionList = itemList.get(position);
            questionListViewHolder.questionTitleTextView.setText(questionList.getQuestionListTitle());
            questionListViewHolder.totalQuestionCountTextView.setText(String.format(mContext.getString(R.string.total_question_count), questionList.getQuestionCount()));
            // A count of 0 or 1 uses the singular string and 2 or more the plural one; the count
            // is formatted into either.
            if (questionList.getApplicationCount() <= 1) {
                questionListViewHolder.answeredCountTextView.setText(String.format(mContext.getString(R.string.you_have_answered_this_time), questionList.getApplicationCount()));
            } else {
                questionListViewHolder.answeredCountTextView.setText(String.format(mContext.getString(R.string.you_have_answered_this_times), questionList.getApplicationCount()));
            }


            View itemView = questionListViewHolder.itemView;
            if (itemView != null) {
                itemView.setOnClickListener(this);
            }
        } else {
            // Any other holder is the loading row, whose progress bar spins indeterminately.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows, so the loading row never shows alone. Five items
        // with shouldShowLoadMore set give six rows, the last one loading.
        return itemList == null || itemList.size() == 0 ? 0 : itemList.size() + (shouldShowLoadMore ? 1 : 0);
    }



    ///////////////////////
    ///VIEW HOLDERS////////
    //////////////////////
    class QuestionListViewHolder extends RecyclerView.ViewHolder {
        private TextView questionTitleTextView;
        private TextView totalQuestionCountTextView;
        private TextView answeredCountTextView;


        public QuestionListViewHolder(View itemView) {
            super(itemView);
            questionTitleTextView = itemView.findViewById(R.id.questionTitleTextView);
            totalQuestionCountTextView = itemView.findViewById(R.id.totalQuestionCountTextView);
            answeredCountTextView = itemView.findViewById(R.id.answeredCountTextView);
        }

    }
}
