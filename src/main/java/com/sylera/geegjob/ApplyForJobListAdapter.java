/*
 * Turns a list of AdQuestion objects into RecyclerView rows: an advertisement header, then for
 * each question a gap row, the question row and one row per default answer. generateElements
 * encodes this layout as string keys in elements. getItemViewType reads a key's prefix to pick the
 * view type, and objectAtAdapterPosition parses indices out of it to fetch the question or answer.
 * questionList, elements and unAnsweredCount are rebuilt together by generateElements, which both
 * the constructor and refreshListWithData call. Row and header button clicks are forwarded to the
 * ApplyForJobClickListener set by the owning screen.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.sylera.geegjob.models.Advertisement;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ApplyForJobListAdapter extends GeneralListAdapter<AdQuestion>{

    /**
     * Read through getClickListener at click time, so it may be set after rows exist; while it is
     * null, clicks are ignored.
     */
    private ApplyForJobClickListener clickListener;
    private Advertisement advertisement;
    /**
     * Replaced by the constructor argument and later by copies made in refreshListWithData.
     * elements holds one string key per adapter position, derived from it.
     */
    private List<AdQuestion> questionList = new ArrayList<AdQuestion>();
    private List<String> elements = new ArrayList<String>();

    /**
     * View type codes that getItemViewType derives from each row key and onCreateViewHolder uses
     * to pick a layout and holder.
     */
    private final int VIEW_TYPE_QUESTION = 1;
    private final int VIEW_TYPE_GAP = 2;
    private final int VIEW_TYPE_ANSWER = 3;
    private final int VIEW_TYPE_HEADER = 4;
    private final int VIEW_TYPE_SMALLGAP = 5;

    /**
     * Number of questions with no default answer, counted in generateElements; the header uses it
     * to choose between the partial interview and send buttons and for its bottom text.
     */
    private int unAnsweredCount = 0;

    public ApplyForJobListAdapter(List<AdQuestion> questionList, Advertisement advertisement, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        this.questionList = questionList;
        this.advertisement = advertisement;

        generateElements();
    }

    public ApplyForJobClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(ApplyForJobClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Keys are tested in order: exact "gap", case-insensitive "question_" and "answer_"
        // prefixes, then exact "header" and "smallgap". A key matching none of them stays a gap
        // row.
        int viewType = VIEW_TYPE_GAP;
        String currentElement = elements.get(position);
        if (currentElement.equals("gap"))
            viewType = VIEW_TYPE_GAP;
        else if (currentElement.toLowerCase().startsWith("question_"))
            viewType = VIEW_TYPE_QUESTION;
        else if (currentElement.toLowerCase().startsWith("answer_"))
            viewType = VIEW_TYPE_ANSWER;
        else if (currentElement.equals("header"))
            viewType = VIEW_TYPE_HEADER;
        else if (currentElement.equals("smallgap"))
            viewType = VIEW_TYPE_SMALLGAP;


        return viewType;
    }


    @Override
    public void refreshListWithData(List<AdQuestion> list, boolean fullNotify) {
        super.refreshListWithData(list, fullNotify);
        // questionList is replaced by a copy of list (which may be questionList itself) and elements
        // is regenerated from it, so positions and keys stay in step.
        questionList = new ArrayList<AdQuestion>(list);

        generateElements();
    }

    private void generateElements() {
        // Generate string elements
        // Every list element is identified by a string: "header", "gap", question_x for the x-th question
        // and answer_x_y for the y-th answer of the x-th question.

        unAnsweredCount=0;
        // Clearing first means each call rebuilds the keys from scratch rather than appending to
        // the old ones; the counter is reset above for the same reason.
        elements.clear();
        elements.add("header");
        // Example: Q0 with no answers, and Q1 with a0 (not default) and a1 (default), give header,
        // gap, question_0, gap, question_1, answer_1_1. That is six rows, with unAnsweredCount 1.
        for(int i=0; i<questionList.size();i++){
            elements.add("gap");
            elements.add("question_" + i);
            AdQuestion currentQuestion = questionList.get(i);
            if (currentQuestion.getAnswers() != null
                    && currentQuestion.getAnswers().size() != 0){

                // A question counts as answered only if at least one answer is flagged default.
                // Each flagged answer gets a row keyed by its index in the full answer list, so
                // objectAtAdapterPosition can find it there.
                boolean foundDefaultAnswer = false;
                for(int j=0; j<currentQuestion.getAnswers().size(); j++)
                    if (currentQuestion.getAnswers().get(j).getDefaultAnswer()) {
                        elements.add("answer_" + i + "_" + j);
                        foundDefaultAnswer = true;
                    }

                if (!foundDefaultAnswer)
                    unAnsweredCount++;
            } else
                unAnsweredCount++;
        }

        // Every key may have moved, so the whole data set is reported as changed.
        notifyDataSetChanged();
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Each view type inflates its own row layout; a type not listed leaves holder null.
        if (viewType == VIEW_TYPE_QUESTION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applyforjob_list_row_question, parent, false);
            holder = new QuestionViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            // Loading row
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            holder = new GeneralListAdapter.LoadingViewHolder(view);
        } else if (viewType == VIEW_TYPE_GAP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applyforjob_gap_list_row, parent, false);
            holder = new GapViewHolder(view);
        } else if (viewType == VIEW_TYPE_SMALLGAP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.small_gap_row, parent, false);
            holder = new SmallGapViewHolder(view);
        } else if (viewType == VIEW_TYPE_ANSWER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applyforjob_list_row_answer, parent, false);
            holder = new AnswerViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applyforjob_list_row_header, parent, false);
            holder = new HeaderViewHolder(view);
        }

        return holder;
    }


    public Object objectAtAdapterPosition(int position) {
        Object o = null;

        String currentElement = elements.get(position);
        // Gap, small gap and header rows carry no object, so null is returned for them.
        if (currentElement.equals("gap") || currentElement.equals("smallgap"))
            ;
        else if (currentElement.startsWith("question_")){
            // "question_3" splits into [question, 3], giving index 3, and "answer_1_0" splits into
            // [answer, 1, 0], giving question 1, answer 0. These indices are valid only while
            // questionList and its answer lists match what generateElements last saw.
            String[] elementElements = currentElement.split("_");
            int index = 0;
            if (elementElements.length > 1)
                index = Integer.parseInt(elementElements[1]);

            o = questionList.get(index);
        } else if (currentElement.startsWith("answer_")){
            String[] elementElements = currentElement.split("_");
            int questionIndex = 0;
            int answerIndex = 0;
            if (elementElements.length > 2){
                questionIndex = Integer.parseInt(elementElements[1]);
                answerIndex = Integer.parseInt(elementElements[2]);
            }

            AdQuestion currentQuestion = questionList.get(questionIndex);
            o = currentQuestion.getAnswers().get(answerIndex);
        }

        return o;
    }

    @Override
    public void onClick(View v) {
        // Only question and answer item views get this listener in onBindViewHolder. The clicked
        // view's layout position is mapped back through its key to an AdQuestion or
        // AdQuestionAnswer, which picks the callback.
        int position = mRecyclerView.getChildLayoutPosition(v);
        Object clickedObject = objectAtAdapterPosition(position);
        if (getClickListener() != null){
            if (clickedObject instanceof AdQuestion)
                getClickListener().onClickOnQuestion((AdQuestion)clickedObject);
            else if (clickedObject instanceof AdQuestionAnswer)
                getClickListener().onClickOnAnswer((AdQuestionAnswer) clickedObject);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Question and answer rows draw their data from this object. The header uses
        // advertisement, gap rows need nothing, and the loading row only starts its progress bar.
        Object currentObject = objectAtAdapterPosition(position);

        if (holder instanceof ApplyForJobListAdapter.QuestionViewHolder){
            ApplyForJobListAdapter.QuestionViewHolder questionViewHolder = (ApplyForJobListAdapter.QuestionViewHolder)holder;

            AdQuestion currentQuestion = (AdQuestion)currentObject;

            // Set title and answers
            questionViewHolder.questionTitleTextView.setText(currentQuestion.getQuestionText());
            // A null or empty answer list uses the no-answers string and one answer uses the
            // singular string. More answers, e.g. 3, fill the count into the plural format string.
            if (currentQuestion.getAnswers() == null
                    || currentQuestion.getAnswers().size() == 0)
                questionViewHolder.numberOfAnswersTextView.setText(mContext.getString(R.string.no_recorded_answers_for_question));
            else if (currentQuestion.getAnswers().size() == 1)
                questionViewHolder.numberOfAnswersTextView.setText(mContext.getString(R.string.one_recorded_answer_for_question));
            else if (currentQuestion.getAnswers().size() >= 1)
                questionViewHolder.numberOfAnswersTextView.setText(String.format(mContext.getString(R.string.more_recorded_answers_for_question), currentQuestion.getAnswers().size()));

            // The listener is set on every bind because holders are reused across positions;
            // onClick works out the position only when a click happens.
            if (questionViewHolder.itemView!=null)
                questionViewHolder.itemView.setOnClickListener(this);

        } else if (holder instanceof ApplyForJobListAdapter.GapViewHolder){
            ApplyForJobListAdapter.GapViewHolder gapViewHolder = (ApplyForJobListAdapter.GapViewHolder)holder;
        } else if (holder instanceof ApplyForJobListAdapter.SmallGapViewHolder){
            ApplyForJobListAdapter.SmallGapViewHolder smallGapViewHolder = (ApplyForJobListAdapter.SmallGapViewHolder)holder;
        } else if (holder instanceof ApplyForJobListAdapter.AnswerViewHolder){
            ApplyForJobListAdapter.AnswerViewHolder answerViewHolder = (ApplyForJobListAdapter.AnswerViewHolder)holder;

            AdQuestionAnswer currentAnswer = (AdQuestionAnswer)objectAtAdapterPosition(position);

            answerViewHolder.answerDateTextView.setText(currentAnswer.getAnswerDateAsString());
            // formatElapsedTime renders seconds as MM:SS, or H:MM:SS from one hour up, so 75
            // seconds shows as 01:15.
            answerViewHolder.answerDurationTextView.setText(DateUtils.formatElapsedTime(currentAnswer.getAnswerLenghtInSec().intValue()));

            // Picasso shows the placeholder until the poster loads, and loading into a recycled
            // image view replaces the earlier request for that view.
            Picasso.with(mContext)
                    .load(currentAnswer.getAnswerPosterURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(answerViewHolder.answerThumbnailImageView);

            if (answerViewHolder.itemView!=null)
                answerViewHolder.itemView.setOnClickListener(this);
        } else if (holder instanceof ApplyForJobListAdapter.HeaderViewHolder){
            ApplyForJobListAdapter.HeaderViewHolder headerViewHolder =
                    (ApplyForJobListAdapter.HeaderViewHolder)holder;

            headerViewHolder.advertisementPositionTextView.setText(advertisement.getAdPosition());
            headerViewHolder.advertismentAdvertiserTextView.setText(advertisement.getAdAdvertiser());
            headerViewHolder.advertisementDateTextView.setText(advertisement.getFromToDateAsString());
            headerViewHolder.adverisementAddressTextView.setText(advertisement.getAdAddress());

            // With questions present, the whole interview button always shows. If all are answered
            // (unAnsweredCount 0), the send button replaces the partial button; otherwise partial
            // shows and send hides. With no questions all three buttons hide.
            if (questionList != null
                && questionList.size() != 0){
                headerViewHolder.wholeInterviewButton.setVisibility(View.VISIBLE);
                if (unAnsweredCount == 0){
                    headerViewHolder.partialInterviewButton.setVisibility(View.GONE);
                    headerViewHolder.sendTheInteviewButton.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.partialInterviewButton.setVisibility(View.VISIBLE);
                    headerViewHolder.sendTheInteviewButton.setVisibility(View.GONE);
                }
            } else {
                headerViewHolder.partialInterviewButton.setVisibility(View.GONE);
                headerViewHolder.sendTheInteviewButton.setVisibility(View.GONE);
                headerViewHolder.wholeInterviewButton.setVisibility(View.GONE);
            }
            // Counts of 0 or 1 use the singular string; from 2 up the count is filled into the
            // plural format string.
            if (unAnsweredCount <=1)
                headerViewHolder.bottomTextViewPartialVideoInterview.setText(mContext.getString(R.string.you_have_to_answer_more_question));
            else
                headerViewHolder.bottomTextViewPartialVideoInterview.setText(
                        String.format(mContext.getString(R.string.you_have_to_answer_more_questions),
                                unAnsweredCount));

            Picasso.with(mContext)
                    .load(advertisement.getAdPictureURL())
                    .placeholder(R.drawable.logo_placeholder)
                    .into(headerViewHolder.advertisementThumbnailImageView);

        } else {
            // Any other holder is treated as the loading row created for VIEW_TYPE_LOADING.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }


    @Override
    public int getItemCount() {
        // The row count equals the number of keys, including the header and gap rows.
        return elements.size();
    }

    /**
     * Question row view holder
     */
    class QuestionViewHolder extends RecyclerView.ViewHolder {
        private TextView questionTitleTextView;
        private TextView numberOfAnswersTextView;

        public QuestionViewHolder(View view) {
            super(view);

            questionTitleTextView = view.findViewById(R.id.questionTitleTextView);
            numberOfAnswersTextView = view.findViewById(R.id.numberOfAnswersTextView);
        }
    }

    /**
     * Answer row view holder
     */
    class AnswerViewHolder extends RecyclerView.ViewHolder {
        private TextView answerDateTextView;
        private TextView answerDurationTextView;
        private ImageView answerThumbnailImageView;

        public AnswerViewHolder(View view) {
            super(view);

            answerDateTextView = view.findViewById(R.id.answerDateTextView);
            answerDurationTextView = view.findViewById(R.id.answerDurationTextView);
            answerThumbnailImageView = view.findViewById(R.id.answerThumbnailImageView);
        }
    }

    /**
     * Advertisement data view holder
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView advertisementPositionTextView;
        private TextView advertismentAdvertiserTextView;
        private TextView advertisementDateTextView;
        private TextView adverisementAddressTextView;

        private ImageView advertisementThumbnailImageView;

        private TextView bottomTextViewPartialVideoInterview;

        private LinearLayout wholeInterviewButton;
        private LinearLayout partialInterviewButton;
        private LinearLayout sendTheInteviewButton;

        public HeaderViewHolder(View view) {
            super(view);

            advertisementPositionTextView = view.findViewById(R.id.advertisementPositionTextView);
            advertismentAdvertiserTextView = view.findViewById(R.id.advertisementAdvertiserTextView);
            advertisementDateTextView = view.findViewById(R.id.advertisementDateTextView);
            adverisementAddressTextView = view.findViewById(R.id.advertisementAddressTextView);

            advertisementThumbnailImageView= view.findViewById(R.id.advertisementThumbnailImageView);

            bottomTextViewPartialVideoInterview = view.findViewById(R.id.bottomTextViewPartialVideoInterview);

            wholeInterviewButton = view.findViewById(R.id.wholeVideoInterviewButton);
            // Header buttons use OnSingleClickListener instead of the adapter's onClick and look
            // up the listener only when clicked, so a listener set after the holder was created
            // still receives these events.
            wholeInterviewButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getClickListener() != null)
                        getClickListener().onWholeInterViewClick();
                }
            });
            partialInterviewButton = view.findViewById(R.id.partialVideoInterviewButton);
            partialInterviewButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getClickListener() != null)
                        getClickListener().onPartialInterViewClick();
                }
            });
            sendTheInteviewButton= view.findViewById(R.id.sendTheInterviewButton);
            sendTheInteviewButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (getClickListener() != null)
                        getClickListener().onSendTheInterViewClick();
                }
            });
         }
    }

    /**
     * Gap view holder
     */
    class GapViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout gapView;

        public GapViewHolder(View view) {
            super(view);

            gapView = view.findViewById(R.id.gap);
        }
    }

    /**
     * Small gap view holder
     */
    class SmallGapViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout gapView;

        public SmallGapViewHolder(View view) {
            super(view);

            gapView = view.findViewById(R.id.gap);
        }
    }
}
