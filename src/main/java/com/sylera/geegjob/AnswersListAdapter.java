/*
 * A RecyclerView adapter that draws a question's answers using a single row type. Each row shows
 * the date, the duration, a poster thumbnail loaded with Picasso, a default toggle and a delete
 * button in a swipe menu. Toggle and delete presses go to the AnswersListButtonListener that the
 * activity sets. Row taps are handled by the adapter itself as the click listener. itemList is the
 * list given to the constructor, so flag changes made here act directly on the caller's answer
 * objects.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AnswersListAdapter extends GeneralListAdapter<AdQuestionAnswer> {

    private final int VIEW_TYPE_ANSWER = 1;
    private AnswersListButtonListener listButtonListener;

    public AnswersListAdapter(List<AdQuestionAnswer> answerList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        // Stores the given list reference as is. Removals and default-flag changes act on that
        // same list.
        itemList = answerList;
    }

    public AnswersListButtonListener getListButtonListener() {
        return listButtonListener;
    }

    public void setListButtonListener(AnswersListButtonListener listButtonListener) {
        this.listButtonListener = listButtonListener;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ANSWER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if(viewType == VIEW_TYPE_ANSWER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.answers_list_row, parent, false);
            holder = new AnswerViewHolder(view);
        }
        return holder;
    }

    /**
     * Returns Object, so callers cast to AdQuestionAnswer.
     */
    public Object objectAtAdapterPosition(int position) {
        return itemList.get(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        objectAtAdapterPosition(position);
        if(holder instanceof AnswerViewHolder) {
            final AnswerViewHolder answerViewHolder = (AnswerViewHolder) holder;
            final AdQuestionAnswer currentAnswer = (AdQuestionAnswer)objectAtAdapterPosition(position);
            answerViewHolder.answerDateTextView.setText(currentAnswer.getAnswerDateAsString());
            // formatElapsedTime turns seconds into a clock string; for example, 75 becomes
            // "01:15".
            answerViewHolder.answerDurationTextView.setText(DateUtils.formatElapsedTime(currentAnswer.getAnswerLenghtInSec()));
            Picasso.with(mContext).load(currentAnswer.getAnswerPosterURL()).placeholder(R.drawable.logo_placeholder).into(answerViewHolder.answerThumbnailImageView);
            answerViewHolder.defaultAnswerToggleButton.setChecked(currentAnswer.getDefaultAnswer());
            // Keeps at most one default. The row bound at position gets the toggle's new state and
            // every other answer gets false, then all rows are redrawn. For example, with three
            // answers, switching row 1 on gives [false, true, false], and switching it off gives
            // all false. The listener receives getAdapterPosition rather than the position
            // captured at bind time.
            answerViewHolder.defaultAnswerToggleButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // A ToggleButton flips its checked state before its click listener runs, so
                    // this is the state the user just chose.
                    boolean isOn = answerViewHolder.defaultAnswerToggleButton.isChecked();
                    for(int i=0; i < itemList.size(); i++) {
                        if(i == position) {
                            itemList.get(i).setDefaultAnswer(isOn);
                        } else {
                            itemList.get(i).setDefaultAnswer(false);
                        }
                    }
                    notifyDataSetChanged();
                    if(getListButtonListener() != null) getListButtonListener().onAnswerDefaultButtonPressed(currentAnswer, answerViewHolder.getAdapterPosition(), isOn);
                }
            });
            answerViewHolder.swipeDeleteButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // The current adapter position is passed so that the activity removes the row
                    // where it is now.
                    if(getListButtonListener() != null) getListButtonListener().onAnswerDeleteSwipeButtonPressed(currentAnswer, answerViewHolder.getAdapterPosition());
                }
            });
            // The cast requires the row layout's root to be a GEEGSwipeMenuHorizontalLayout. A
            // recycled row that was left with its menu open is closed, so a new item does not
            // appear with a delete button already showing.
            GEEGSwipeMenuHorizontalLayout itemView = (GEEGSwipeMenuHorizontalLayout)answerViewHolder.itemView;
            if(itemView != null) {
                itemView.setOnClickListener(this);
                if(itemView.isMenuOpen()) {
                    itemView.closeEndMenu();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    class AnswerViewHolder extends RecyclerView.ViewHolder {

        private TextView answerDateTextView;
        private TextView answerDurationTextView;
        private ImageView answerThumbnailImageView;
        private ToggleButton defaultAnswerToggleButton;
        private Button swipeDeleteButton;

        public AnswerViewHolder(View view) {
            super(view);
            answerDateTextView = view.findViewById(R.id.answerDateTextView);
            answerDurationTextView = view.findViewById(R.id.answerDurationTextView);
            answerThumbnailImageView = view.findViewById(R.id.answerThumbnailImageView);
            defaultAnswerToggleButton = view.findViewById(R.id.defaultAnswerToggleButton);
            swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
        }

    }
}
