/*
 * Lays out one question list as a flat RecyclerView: a header row, then each question followed by
 * its answers, with a gap row between questions. Rows are described by string keys in elements
 * that carry the question and answer indexes. getItemViewType, objectAtAdapterPosition and onClick
 * all decode these keys against questionList, so generateElements must rebuild the keys whenever
 * questionList changes. Question and answer taps go to the AnsweredQuestionListClickListener, and
 * an answer's delete button goes to the swipe listener along with the row's current position.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

////////////////////////////////
///ADAPTER FOR QUESTION DETAILS
////////////////////////////////

public class AnsweredQuestionListDetailAdapter extends GeneralListAdapter<AdQuestion> {

    private List<AdQuestion> questionList = new ArrayList<>();
    /**
     * One key per row, in display order: "header", "gap", "question_i" or "answer_i_j", where i
     * and j index questionList and that question's answers.
     */
    private List<String> elements = new ArrayList<>();
    private AnsweredQuestionListClickListener clickListener;
    private AdvertisementQuestionDetailSwipeListener swipeListener;
    private final int VIEW_TYPE_QUESTION = 1;
    private final int VIEW_TYPE_GAP = 2;
    private final int VIEW_TYPE_ANSWER = 3;
    private final int VIEW_TYPE_HEADER = 4;



    public AnsweredQuestionListDetailAdapter(List<AdQuestion> questionList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        this.questionList = questionList;
        generateElements();
    }

    public AnsweredQuestionListClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(AnsweredQuestionListClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public AdvertisementQuestionDetailSwipeListener getSwipeListener() {
        return swipeListener;
    }

    public void setSwipeListener(AdvertisementQuestionDetailSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }


    @Override
    public int getItemViewType(int position) {
        // Keys that match no branch fall back to the gap type.
        int itemViewType = VIEW_TYPE_GAP;
        String currentElement = elements.get(position);
        if (currentElement.equals("header")) {
            // the header row uses the shared empty-list header view type
            itemViewType = VIEW_TYPE_EMPTYHEADERTEXT;
        } else if (currentElement.equals("gap")) {
            itemViewType = VIEW_TYPE_GAP;
        } else if (currentElement.toLowerCase().startsWith("question_")) {
            itemViewType = VIEW_TYPE_QUESTION;
        } else if (currentElement.toLowerCase().startsWith("answer_")) {
            itemViewType = VIEW_TYPE_ANSWER;
        }

        return itemViewType;
    }

    @Override
    public void refreshListWithData(List<AdQuestion> list, boolean fullNotify) {
        super.refreshListWithData(list, fullNotify);
        // The questions are copied into questionList before the keys are rebuilt, since the keys
        // index that list.
        this.questionList.clear();
        this.questionList.addAll(list);
        generateElements();
    }


    private void generateElements() {
        elements.clear();
        // The header is always the first row, even with no questions.
        elements.add("header");


        for (int i=0; i<questionList.size(); i++) {
            // A gap goes before every question except the first. For two questions where the first
            // has two answers and the second has none, the keys are header, question_0,
            // answer_0_0, answer_0_1, gap, question_1.
            if (i != 0) {
                elements.add("gap");
            }
            elements.add("question_"+i);
            AdQuestion currentQuestion = questionList.get(i);

            // Each question's getAnswers() must be non-null here, as its size is read directly.
            for (int j=0; j<currentQuestion.getAnswers().size(); j++) {
                elements.add("answer_"+i+"_"+j);
            }
        }

        // A full refresh, since the whole key list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Each of the four types produced by getItemViewType gets its own layout and holder.
        if (viewType == VIEW_TYPE_EMPTYHEADERTEXT) {
            viewHolder = this.inflateEmptyListHeaderViewHolder(parent);

        } else if (viewType == VIEW_TYPE_QUESTION) {
            View questionView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questionlist_detail_header_question, parent, false);

            viewHolder = new QuestionViewHolder(questionView);
        } else if (viewType == VIEW_TYPE_GAP) {
            View line = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.applyforjob_gap_list_row, parent, false);
            viewHolder = new GapViewHolder(line);
        } else if (viewType == VIEW_TYPE_ANSWER) {
            View appAnswerRow = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questionlist_detail_answer, parent, false);

            viewHolder = new AnswerViewHolder(appAnswerRow);

        }

        return viewHolder;
    }


    /**
     * Maps a row to its model by parsing the key: "answer_2_1" splits into answer, 2 and 1, giving
     * answer 1 of question 2. Header and gap rows give null, and a key with too few parts falls
     * back to index 0.
     */
    public Object objectAtAdapterPosition(int position) {
        Object object = null;

        String currentElement = elements.get(position);
        if (currentElement.equals("gap")) {
            object = null;
        } else if (currentElement.startsWith("question_")) {
            String[] elementElements = currentElement.split("_");
            int index = 0;
            if (elementElements.length > 1) {
                index = Integer.parseInt(elementElements[1]);
            }
            object = questionList.get(index);
        } else if (currentElement.startsWith("answer_")) {
            String[] elementElements = currentElement.split("_");
            int questionIndex = 0;
            int answerIndex = 0;
            if (elementElements.length > 2) {
                questionIndex = Integer.parseInt(elementElements[1]);
                answerIndex = Integer.parseInt(elementElements[2]);
            }
            AdQuestion currentQuestion = questionList.get(questionIndex);
            object = currentQuestion.getAnswers().get(answerIndex);
        }

        return  object;
    }

    @Override
    public void onClick(View v) {
        // The tapped row's layout position picks the model. Header and gap rows resolve to null
        // and are ignored, as is any tap when no click listener is set.
        final int position = mRecyclerView.getChildLayoutPosition(v);
        Object clickedObject = objectAtAdapterPosition(position);
        if (this.getClickListener() != null) {
            if (clickedObject instanceof AdQuestion) {
                this.getClickListener().onClickOnQuestion((AdQuestion) clickedObject);
            } else if (clickedObject instanceof AdQuestionAnswer) {
                this.getClickListener().onClickOnAnswer((AdQuestionAnswer) clickedObject);
            }
        }
    }

    /**
     * Drops only the row key. The caller then removes the answer from its question and refreshes,
     * so the keys are rebuilt without it.
     */
    public void removeAnswerAtPosition(final int position) {
        View childView = mRecyclerView.getLayoutManager().findViewByPosition(position);
        // findViewByPosition returns null for a row that is not laid out, and the instanceof check
        // then skips the menu handling.
        if (childView instanceof GEEGSwipeMenuHorizontalLayout) {
            GEEGSwipeMenuHorizontalLayout swipeView = (GEEGSwipeMenuHorizontalLayout) childView;
            if (swipeView.isMenuOpen()) {
                swipeView.closeBeginMenu();
                swipeView.closeEndMenu();
            }
        }

        // Removes the key without touching questionList, so the keys after it keep their old
        // indexes until the caller's refresh. The range notify rebinds the rows that moved up by
        // one.
        elements.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, elements.size() - position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // currentObject is null for the header row, which does not use it.
        Object currentObject = objectAtAdapterPosition(position);
        if (holder instanceof EmptyListHeaderViewHolder) {
            EmptyListHeaderViewHolder emptyListHeaderViewHolder = (EmptyListHeaderViewHolder) holder;
            emptyListHeaderViewHolder.noticeTextView.setText(R.string.header_answered_questionlist_detail);
        } else if (holder instanceof QuestionViewHolder) {
            QuestionViewHolder questionViewHolder = (QuestionViewHolder) holder;
            AdQuestion currentQuestion = (AdQuestion)currentObject;
            questionViewHolder.questionTitleTextView.setText(currentQuestion.getQuestionText());
            if (questionViewHolder.itemView != null) {
                // The adapter itself is the row click handler and resolves the model through
                // onClick.
                questionViewHolder.itemView.setOnClickListener(this);
            }

        } else if (holder instanceof GapViewHolder) {
            GapViewHolder gapViewHolder = (GapViewHolder) holder;


        } else if (holder instanceof AnswerViewHolder) {
            final AnswerViewHolder answerViewHolder = (AnswerViewHolder)holder;
            final AdQuestionAnswer currentAnswer = (AdQuestionAnswer) objectAtAdapterPosition(position);
            answerViewHolder.answerDateTextView.setText(currentAnswer.getAnswerDateAsString());
            // formatElapsedTime takes seconds, so an answer of 75 seconds shows as 01:15.
            answerViewHolder.answerDurationTextView.setText((DateUtils.formatElapsedTime(currentAnswer.getAnswerLenghtInSec().intValue())));

            // Picasso shows the placeholder until the poster image loads into the thumbnail.
            Picasso.with(mContext).load(currentAnswer.getAnswerPosterURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(answerViewHolder.answerThumbnailImageView);

            if (answerViewHolder.itemView != null) {
                answerViewHolder.itemView.setOnClickListener(this);
            }

            answerViewHolder.deleteButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getSwipeListener() != null) {
                        // The holder's adapter position is read when the button is pressed, not at
                        // bind time, so a row shifted by an earlier removal reports where it is
                        // now.
                        getSwipeListener().onAdvertisementAnswerDeleteSwipeButtonPressed(currentAnswer, answerViewHolder.getAdapterPosition());
                    }
                }
            });

        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // Row count is the key count, which includes the header and gap rows.
        return elements.size();
    }



    ///////////////////////
    ///VIEW HOLDERS////////
    //////////////////////
    class QuestionViewHolder extends RecyclerView.ViewHolder {
        private TextView questionTitleTextView;


        public QuestionViewHolder(View itemView) {
            super(itemView);
            questionTitleTextView = itemView.findViewById(R.id.questionTitleTextView);
        }

    }

    class AnswerViewHolder extends RecyclerView.ViewHolder {
        private TextView answerDateTextView;
        private TextView answerDurationTextView;
        private ImageView answerThumbnailImageView;
        private Button deleteButton;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            answerDateTextView = itemView.findViewById(R.id.answerDateTextView);
            answerDurationTextView = itemView.findViewById(R.id.answerDurationTextView);
            answerThumbnailImageView = itemView.findViewById(R.id.answerThumbnailImageView);
            deleteButton = itemView.findViewById(R.id.swipeDeleteButton);
        }

    }

    class GapViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout gapView;

        public GapViewHolder(View itemView) {
            super(itemView);
            gapView = itemView.findViewById(R.id.gap);
        }

    }
}
