/*
 * Backs the question filter screen. The constructor loads the excluded question IDs from
 * SharedPreferences into previousQuestionIDs, and binding sets each question's toggle from that
 * list. A row tap adds or removes that question's ID, writes the whole list back at once and
 * redraws every row. The public changed flag turns true on the first accepted tap and is never
 * reset here; CandidateQuestionFilterActivity reads it on leaving to return RESULT_OK or
 * RESULT_CANCELED.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sylera.geegjob.models.CandidateAnswer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists questions below a header. A question whose ID is stored in the
 * "com.sylera.geeg.questionfilter" preferences is filtered out and shown with its toggle off.
 */
public class CandidateQuestionFilterAdapter extends GeneralListAdapter<CandidateAnswer> {

    /**
     * Matched against getItemViewType in onCreateViewHolder; the loading type is inherited.
     */
    private final int VIEW_TYPE_HEADER = 1;
    private final int VIEW_TYPE_QUESTION = 2;

    /**
     * Stays true even if a later tap undoes the change, so it means "was touched", not "differs
     * from the start".
     */
    public boolean changed;
    /**
     * The excluded IDs. It is loaded once in the constructor and thereafter mutated in place and
     * persisted by onClick, so memory and preferences stay in step.
     */
    List<String> previousQuestionIDs;


    /**
     * Loading uses mContext, so it must run after super has set it.
     */
    public CandidateQuestionFilterAdapter(List<CandidateAnswer> questionList, Context context, RecyclerView recyclerView) {
        super(context, recyclerView);
        changed = false;
        previousQuestionIDs = loadPreferencesContents(mContext);
        this.itemList = questionList;
    }


    /**
     * Unlike the candidate list, the header here has no backing object, so position 0 returns null
     * just like the loading row.
     */
    public Object objectAtAdapterPosition(int pos) {
        Object obj = null;
        if (pos != 0 && pos < itemList.size() + 1) {
            obj = itemList.get(pos - 1);
        }
        return obj;
    }

    public void onClick(View v) {
        int adapterPosition =  mRecyclerView.getChildLayoutPosition(v);
        Object object = objectAtAdapterPosition(adapterPosition);
        //if the click is on a question
        if (object instanceof CandidateAnswer)
        {
            // Tapping a question that is already filtered turns it back on; tapping an active one
            // filters it, subject to the cap checked below.
            CandidateAnswer candidateAnswer = (CandidateAnswer)object;
            //if the question has already been marked to filter, remove it
            if (previousQuestionIDs.contains(candidateAnswer.getQuestionID()))
            {
                // Removes the first matching ID; the add path never stores the same ID twice.
                previousQuestionIDs.remove(candidateAnswer.getQuestionID());
                changed = true;
                //save contents to Preferences
                savePreferenceContents();
                //call notifyDataSetChanged to require new draw of whole list
                notifyDataSetChanged();

            }
            else
            {
                //mark the question to to be filtered out from candidate list
                if (previousQuestionIDs.size() < itemList.size() - 1)
                {
                    // Reached only while fewer than itemList.size() - 1 IDs are stored. With 4
                    // questions and 3 stored, 3 < 3 fails and the tap is ignored, so at least one
                    // question stays active. With a single question, nothing can be filtered.
                    previousQuestionIDs.add(candidateAnswer.getQuestionID());
                    changed = true;
                    //save contents to Preferences
                    savePreferenceContents();
                    //call notifyDataSetChanged to require new draw of whole list
                    notifyDataSetChanged();

                }
            }
        }

    }

    /**
     * Same layout as the candidate list: header at 0, loading row at itemList.size() + 1,
     * questions in between.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) //header
            return VIEW_TYPE_HEADER;
        else if (position == itemList.size() + 1)
        {
            //loading row at the footer
            return VIEW_TYPE_LOADING;
        }
        return VIEW_TYPE_QUESTION;
    }


    //returns a string list of the saved question IDs from SharedPreferences
    public static List<String> loadPreferencesContents(Context ctx) {
        // Expects the stored value as {"questionIDs":[...]}. A missing key yields an empty list.
        SharedPreferences preferences = ctx.getSharedPreferences("com.sylera.geeg.questionfilter", Context.MODE_PRIVATE);
        String questionIDsString = preferences.getString("questionIDs", null);
        List<String> containedQuestionIDs = new ArrayList<String>();
        if (questionIDsString != null) {
            try {
                JSONObject questionIDSJSON = new JSONObject(questionIDsString);
                JSONArray questionIDSJSONArray = questionIDSJSON.getJSONArray("questionIDs");

                // Each entry is read as a string; IDs added before a failing entry are kept.
                for (int i = 0; i < questionIDSJSONArray.length(); i++) {
                    String currentID = questionIDSJSONArray.getString(i);
                    containedQuestionIDs.add(currentID);
                }
            } catch (JSONException e) {
                // On malformed JSON the error is only printed and the IDs collected so far are
                // returned.
                e.printStackTrace();
            }
        }
        return containedQuestionIDs;
    }

    private void savePreferenceContents() {
        SharedPreferences questionFilterPreferences = mContext.getSharedPreferences("com.sylera.geeg.questionfilter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = questionFilterPreferences.edit();

        JSONObject questionIDsJSONObject = new JSONObject();
        // An empty list removes the key instead of storing an empty array; the loader reads either
        // case as an empty list.
        if (previousQuestionIDs == null || previousQuestionIDs.size() == 0)
        {
            editor.remove("questionIDs");
            editor.apply();
        }
        else {
            // Wraps the list in the same {"questionIDs":[...]} shape that loadPreferencesContents
            // parses.
            JSONArray idsArray = new JSONArray(previousQuestionIDs);

            try {
                questionIDsJSONObject.put("questionIDs", idsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // apply() writes asynchronously, so the in-memory list, not the stored copy, drives
            // the redraw that follows.
            editor.putString("questionIDs", questionIDsJSONObject.toString());
            editor.apply();

        }



    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        if (viewType == VIEW_TYPE_QUESTION) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.toggle_list_row_item, parent, false);
            vh = new QuestionViewHolder(v);
        }
        else if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.general_list_black_header, parent, false);
            vh = new HeaderViewHolder(v);
        }
        else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item, parent, false);
            vh = new LoadingViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuestionViewHolder) {
            QuestionViewHolder questionViewHolder = (QuestionViewHolder) holder;
            // Position 1 is index 0, since the header takes position 0.
            CandidateAnswer candidateAnswer = itemList.get(position - 1);
            questionViewHolder.questionTitleTextView.setText(candidateAnswer.getQuestionName());

            //Assign active state
            if (previousQuestionIDs.contains(candidateAnswer.getQuestionID()))
                questionViewHolder.toggleButton.setChecked(false);
            else
                questionViewHolder.toggleButton.setChecked(true);

            // Filtering happens through the row tap handled by onClick, which then redraws the
            // toggle from previousQuestionIDs.
            questionViewHolder.itemView.setOnClickListener(this);
        }
        else if (holder instanceof HeaderViewHolder)
        {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            headerViewHolder.headerTitleTextView.setText(mContext.getString(R.string.header_title_candidate_question));
        }
        else
        {
            // Any holder that is neither a question nor the header is treated as the loading row.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);


        }
    }

    /**
     * With no questions, only the header row is counted; otherwise the count is header plus
     * questions, plus a loading row when shouldShowLoadMore is set (e.g. 3 questions without it
     * gives 4).
     */
    @Override
    public int getItemCount() {
        if (itemList == null || itemList.size() == 0) {
            return 1;
        } else {

               /* session
                 header
                 cell1
                 cell2
                 ...
                 celln
                 loading
                 */

            return itemList.size() + (shouldShowLoadMore ? 1 : 0) + 1;
        }
    }


    /**
     * Looks up the title and toggle once per inflated row; onBindViewHolder only sets their state.
     */
    class QuestionViewHolder extends RecyclerView.ViewHolder
    {
        private TextView questionTitleTextView;
        private ToggleButton toggleButton;

        public QuestionViewHolder (View view){
            super(view);

            // define views
            questionTitleTextView = view.findViewById(R.id.toggleTitleTextView);
            toggleButton = view.findViewById(R.id.toggleButton);

        }

    }

    /**
     * Holds the title view of the black header row, which onBindViewHolder fills with a fixed
     * string.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        private TextView headerTitleTextView;

        public HeaderViewHolder(View view){
            super(view);

            headerTitleTextView = view.findViewById(R.id.headerTitleTextView);


        }
    }


}
