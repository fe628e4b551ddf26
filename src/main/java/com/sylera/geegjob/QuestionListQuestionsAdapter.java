/*
 * Feeds a RecyclerView from a flat list of string tokens built over the questions: an optional
 * header, then for each question a gap row followed by a question row. Question tokens carry the
 * question's index after an underscore, and position lookups, view types and deletion all parse
 * these tokens to reach itemList. Each change to itemList is followed by generateElements, which
 * rebuilds the tokens and notifies the whole list. Row taps and swipe-button presses are forwarded
 * to the click and swipe listeners that the owning activity sets.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.QuestionList;
import com.sylera.geegjob.models.QuestionListQuestion;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class QuestionListQuestionsAdapter extends GeneralListAdapter<QuestionListQuestion> {

    // MARK: - Properties
    private QuestionListQuestionsClickListener clickListener;
    private QuestionListQuestionsSwipeListener swipeListener;
    private QuestionList questionList;

    /**
     * One token per adapter position. With two questions, the first without a video and the second
     * with one, this holds header, gap, questionOnly_0, gap, questionWithAnswer_1, which gives
     * five rows; it is empty when there are no questions.
     */
    private List<String> elements = new ArrayList<>();

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_QUESTION_WITH_ANSWER = 2;
    private final int VIEW_TYPE_QUESTION_ONLY = 3;
    private final int VIEW_TYPE_GAP = 4;

    /**
     * Turns the swipe menu on for question rows; only the constructor sets it, so it holds for the
     * adapter's lifetime.
     */
    private boolean canDelete = false;

    // MARK: - Initialization

    public QuestionListQuestionsAdapter(QuestionList questionList, List<QuestionListQuestion> questions, Context context, boolean canDelete, RecyclerView recyclerView) {
        super(context, recyclerView);
        this.questionList = questionList;
        // itemList refers to the caller's list object itself, and tokens are built from it right
        // away so positions match from the start.
        itemList = questions;
        this.canDelete = canDelete;
        generateElements();
    }

    public QuestionListQuestionsSwipeListener getSwipeListener() {
        return swipeListener;
    }

    public void setSwipeListener(QuestionListQuestionsSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public QuestionListQuestionsClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(QuestionListQuestionsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Maps an adapter position to its question by parsing the index after the underscore; header
     * and gap positions give null. For example, questionWithAnswer_1 splits into two parts and
     * returns itemList.get(1); a token without an underscore falls back to index 0.
     */
    public Object objectAtAdapterPosition(int position) {
        Object object = null;
        String currentElement = elements.get(position);
        if (!currentElement.equals("gap")) {
            if (currentElement.startsWith("questionOnly") || currentElement.startsWith("questionWithAnswer")) {
                String[] elementElements = currentElement.split("_");
                int index = 0;
                if (elementElements.length > 1) {
                    index = Integer.parseInt(elementElements[1]);
                }
                object = itemList.get(index);
            }
        }
        return object;
    }

    @Override
    public void onClick(View v) {
        // Clicks on header or gap rows resolve to null and are ignored; only question rows reach
        // the click listener.
        int position = mRecyclerView.getChildLayoutPosition(v);
        Object clickedObject = objectAtAdapterPosition(position);
        if (getClickListener() != null && clickedObject instanceof QuestionListQuestion) {
            getClickListener().onClickOnQuestionListQuestion((QuestionListQuestion)clickedObject);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any token that is neither header nor a question token stays a gap row.
        int viewType = VIEW_TYPE_GAP;
        String currentElement = elements.get(position);
        if (!currentElement.equals("gap")) {
            if (currentElement.equalsIgnoreCase("header")) {
                viewType = VIEW_TYPE_HEADER;
            } else if (currentElement.startsWith("questionWithAnswer")) {
                viewType = VIEW_TYPE_QUESTION_WITH_ANSWER;
            } else if (currentElement.startsWith("questionOnly")) {
                viewType = VIEW_TYPE_QUESTION_ONLY;
            }
        }
        return viewType;
    }

    @Override
    public void refreshListWithData(List<QuestionListQuestion> list, boolean fullNotify) {
        // Tokens are rebuilt after the list is replaced; fullNotify is not consulted, since
        // generateElements always notifies the whole list.
        itemList.clear();
        itemList.addAll(list);
        generateElements();
    }

    /**
     * Closes an open swipe menu on the row's view, then removes the question at the token's parsed
     * index from itemList.
     */
    public void removeQuestionAtPosition(int position) {
        // Close swipe menu
        View childView = mRecyclerView.getLayoutManager().findViewByPosition(position);
        if (childView instanceof GEEGSwipeMenuHorizontalLayout) {
            GEEGSwipeMenuHorizontalLayout swipeView = (GEEGSwipeMenuHorizontalLayout)childView;
            if (swipeView.isMenuOpen()) {
                swipeView.closeBeginMenu();
                swipeView.closeEndMenu();
            }
        }

        // Remove item from list
        String currentElement = elements.get(position);
        if (currentElement.startsWith("questionOnly") || currentElement.startsWith("questionWithAnswer")) {
            String[] elementElements = currentElement.split("_");
            int index = 0;
            if (elementElements.length > 1) {
                index = Integer.parseInt(elementElements[1]);
            }
            itemList.remove(index);
        }

        // The token list is rebuilt right after, which renumbers the later tokens so they keep
        // matching itemList. Deleting position 2 from header, gap, questionOnly_0, gap,
        // questionWithAnswer_1 leaves header, gap, questionWithAnswer_0.
        elements.remove(position);

        // Regenerate elements
        generateElements();
    }

    @Override
    public void addItemsToBottom(List<QuestionListQuestion> questions) {
        // New questions land after the existing ones, so their tokens get the next indices.
        itemList.addAll(questions);
        generateElements();
        notifyDataSetChanged();
    }

    private void generateElements() {
        elements.clear();

        // The header appears only when at least one question exists, so an empty list shows no
        // rows at all.
        if (itemList.size() > 0) {
            elements.add("header");
        }

        for (int i=0; i<itemList.size(); i++) {
            elements.add("gap");
            QuestionListQuestion currentQuestion = itemList.get(i);
            // A missing or empty video URL selects the question-only layout, which matches the
            // activity's rule for opening the player.
            if (currentQuestion.getVideoURL() == null || currentQuestion.getVideoURL().length() == 0) {
                elements.add("questionOnly_" + i);
            } else {
                elements.add("questionWithAnswer_" + i);
            }
        }

        // The whole list is notified, since any token can shift after a change.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Each of the four view types from getItemViewType gets its own layout and holder.
        if (viewType == VIEW_TYPE_QUESTION_ONLY) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questionlist_questiononly_chooser_row, parent, false);
            holder = new QuestionOnlyViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_QUESTION_WITH_ANSWER) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questionlist_question_and_answer_chooser_row, parent, false);
            holder = new QuestionAndAnswerViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.questionlist_question_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == VIEW_TYPE_GAP) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.applyforjob_gap_list_row, parent, false);
            holder = new GapViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        objectAtAdapterPosition(position);
        if (holder instanceof QuestionOnlyViewHolder) {
            QuestionOnlyViewHolder questionViewHolder = (QuestionOnlyViewHolder)holder;

            final QuestionListQuestion currentQuestion = (QuestionListQuestion) objectAtAdapterPosition(position);

            // Update values
            questionViewHolder.questionTextView.setText(currentQuestion.getQuestionText());

            // Set swipe enabled or disabled
            GEEGSwipeMenuHorizontalLayout itemView = (GEEGSwipeMenuHorizontalLayout)questionViewHolder.itemView;
            // Swipe follows canDelete; question-only rows offer just a delete button.
            if (canDelete) {
                itemView.setSwipeEnable(true);
            } else {
                itemView.setSwipeEnable(false);
            }

            // Set swipe listener for Delete button
            questionViewHolder.swipeDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read from the holder when the button is tapped, not the
                    // bound position, so it reflects rows that have shifted since binding.
                    if (getSwipeListener() != null) {
                        getSwipeListener().onQuestionListQuestionDeleteSwipeButtonPressed(currentQuestion, questionViewHolder.getAdapterPosition());
                    }
                }
            });

            // Set listeners
            if (itemView != null) {
                itemView.setOnClickListener(this); // Listen for item clicks
                // Recycled views can arrive with a menu left open, so both menus are closed on
                // every bind.
                itemView.closeBeginMenu();
                itemView.closeEndMenu();
            }
        } else if (holder instanceof QuestionAndAnswerViewHolder) {
            QuestionAndAnswerViewHolder questionViewHolder = (QuestionAndAnswerViewHolder)holder;

            // Get custom object for this view
            final QuestionListQuestion currentQuestion = (QuestionListQuestion) objectAtAdapterPosition(position);

            // Update values
            questionViewHolder.questionTitleTextView.setText(currentQuestion.getQuestionText());
            questionViewHolder.questionCreationDateTextView.setText(currentQuestion.getCreationDateTimeStampString());
            // The placeholder string is filled with the question's maximum answer length.
            questionViewHolder.questionMaxDurationTextView.setText(String.format(mContext.getString(R.string.questionlist_question_maximum_answer_length_placeholder), currentQuestion.getAnswerMaximumLength()));
            // Picasso shows the placeholder logo until the thumbnail loads into the row.
            Picasso.with(mContext).load(currentQuestion.getThumbnailURL()).placeholder(R.drawable.logo_placeholder).into(questionViewHolder.questionThumbnailImageView);

            // Set swipe enabled or disabled
            GEEGSwipeMenuHorizontalLayout itemView = (GEEGSwipeMenuHorizontalLayout)questionViewHolder.itemView;
            if (canDelete) {
                itemView.setSwipeEnable(true);
            } else {
                itemView.setSwipeEnable(false);
            }

            // Set swipe listener for Delete button
            questionViewHolder.swipeDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getSwipeListener() != null) {
                        getSwipeListener().onQuestionListQuestionDeleteSwipeButtonPressed(currentQuestion, questionViewHolder.getAdapterPosition());
                    }
                }
            });

            // Set swipe listener for Edit button
            questionViewHolder.swipeEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getSwipeListener() != null) {
                        getSwipeListener().onQuestionListQuestionEditSwipeButtonPressed(currentQuestion, questionViewHolder.getAdapterPosition());
                    }
                }
            });

            // Set listeners
            if (itemView != null) {
                itemView.setOnClickListener(this); // Listen for row item clicks
                itemView.closeBeginMenu();
                itemView.closeEndMenu();
            }
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;

            headerViewHolder.questionListNameTextView.setText(questionList.getQuestionListTitle());

            // Set listener
            headerViewHolder.selectQuestionListButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    getClickListener().onClickOnSelectButton();
                }
            });
        } else if (holder instanceof GapViewHolder) {
            GapViewHolder gapViewHolder = (GapViewHolder)holder;
        } else {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    // MARK: - View holders
    private class QuestionOnlyViewHolder extends RecyclerView.ViewHolder {
        private TextView questionTextView;
        private Button swipeDeleteButton;

        QuestionOnlyViewHolder(View view) {
            super(view);

            questionTextView = view.findViewById(R.id.questionTitleTextView);
            swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
        }
    }

    /**
     * Row for a question with a video: adds date, maximum duration, thumbnail and an edit button
     * beside delete.
     */
    private class QuestionAndAnswerViewHolder extends RecyclerView.ViewHolder {
        private TextView questionTitleTextView;
        private TextView questionCreationDateTextView;
        private TextView questionMaxDurationTextView;
        private ImageView questionThumbnailImageView;
        private Button swipeDeleteButton;
        private Button swipeEditButton;

        QuestionAndAnswerViewHolder(View view) {
            super(view);

            questionTitleTextView = view.findViewById(R.id.questionTitleTextView);
            questionCreationDateTextView = view.findViewById(R.id.questionCreationDateTextView);
            questionMaxDurationTextView = view.findViewById(R.id.questionMaxDurationTextView);
            questionThumbnailImageView = view.findViewById(R.id.questionThumbnailImageView);
            swipeDeleteButton = view.findViewById(R.id.swipeDeleteButton);
            swipeEditButton = view.findViewById(R.id.swipeEditButton);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout selectQuestionListButton;
        private TextView questionListNameTextView;

        HeaderViewHolder(View view) {
            super(view);

            selectQuestionListButton = view.findViewById(R.id.selectQuestionListButton);
            questionListNameTextView = view.findViewById(R.id.questionListNameTextView);
        }
    }

    private class GapViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout gapView;

        GapViewHolder(View view) {
            super(view);

            gapView = view.findViewById(R.id.gap);
        }
    }
}
