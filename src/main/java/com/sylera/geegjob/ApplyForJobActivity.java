/*
 * Shows the questions of one job advertisement and lets the candidate record, review and send
 * video answers to them. onCreate reads the advertisement from the launching intent, wires an
 * ApplyForJobListAdapter and an anonymous click listener, sets the request parameters and then
 * starts loading. getItemsFromJSON turns the response into sorted AdQuestion objects. Clicks open
 * the answers list, the answer video player or the recording screen, each started for a result
 * under its own request code. onActivityResult merges what comes back into listElements, re-sorts
 * it and hands it to the adapter, which rebuilds its rows.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;

import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.sylera.geegjob.models.Advertisement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyForJobActivity extends GeneralGEEGListActivity<AdQuestion>{

    private Advertisement advertisement;
    /**
     * The three request codes tell onActivityResult which child screen is returning: the first two
     * carry back an edited question, the third a list of newly recorded answers.
     */
    private final int ANSWERS_LIST_ACTIVITY_REQUESTCODE = 1;
    private final int ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE = 2;
    private final int RECORD_ACTIVITY_REQUESTCODE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // setDisplayOptions replaces the whole flag set with only the home flag, so it must
            // run before the logo and home-as-up setters; called after them it would switch them
            // off again.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
            getSupportActionBar().setLogo(R.drawable.toolbar_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get advertisement details
        advertisement = (Advertisement)getIntent().getSerializableExtra("advertisement");

        // Set adapter and parameters
        mAdapter = new ApplyForJobListAdapter(listElements, advertisement, this, recyclerView);
        // The adapter needs the advertisement read above. The click listener is attached further
        // down, which works because the adapter fetches its listener only when a click happens.
        recyclerView.setAdapter(mAdapter);

        functionURL = "application/step-1";

        // The endpoint, its ad_id parameter and the serial parameter name are all assigned before
        // loadListObjects(true) at the end of onCreate. The advertisement is used here without a
        // null check, so the intent must carry that extra.
        functionParameters = new JSONObject();
        try {
            functionParameters.put("ad_id", advertisement.getAdID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        serialParameterName = "last_ad_serial";

        ((ApplyForJobListAdapter)mAdapter).setClickListener(new ApplyForJobClickListener(){
            @Override
            void onClickOnQuestion(AdQuestion question) {
                super.onClickOnQuestion(question);
                Log.d("Click","Clicked on question");

                // A question that already has answers opens the answers list; one with none goes
                // straight to recording as a one-question interview.
                if (question.getAnswers() != null
                    && question.getAnswers().size() != 0){
                    // Start AnswersListActivity
                    Intent answersListIntent = new Intent(ApplyForJobActivity.this, AnswersListActivity.class);
                    answersListIntent.putExtra("question", question);
                    startActivityForResult(answersListIntent, ANSWERS_LIST_ACTIVITY_REQUESTCODE);
                } else{
                    ArrayList<AdQuestion> interviewQuestions = new ArrayList<AdQuestion>();
                    interviewQuestions.add(question);
                    startInterviewWithQuestions(interviewQuestions);
                }

            }

            @Override
            void onClickOnAnswer(AdQuestionAnswer answer) {
                super.onClickOnAnswer(answer);
                Log.d("Click","Clicked on answer");
                Intent videoPlayerActivity = new Intent(ApplyForJobActivity.this, CandidateAnswerVideoPlayerActivity.class);
                videoPlayerActivity.putExtra("answer", answer);
                startActivityForResult(videoPlayerActivity, ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE);

            }

            @Override
            void onPartialInterViewClick() {
                // Collects each question without a default answer, meaning it has no answers or
                // none is flagged default. This is the same test the adapter uses for
                // unAnsweredCount. Example: Q0 with no answers, Q1 with a default answer and Q2
                // with two non-default answers give [Q0, Q2].
                ArrayList<AdQuestion> interviewQuestions = new ArrayList<AdQuestion>();
                for(int i=0; i<listElements.size();i++){
                    AdQuestion currentQuestion = listElements.get(i);

                    if (currentQuestion.getAnswers() != null
                        && currentQuestion.getAnswers().size() != 0){
                        boolean foundDefaultAnswer = false;
                        for(int j=0;j<currentQuestion.getAnswers().size();j++)
                            if (currentQuestion.getAnswers().get(j).getDefaultAnswer())
                                foundDefaultAnswer = true;

                        if (!foundDefaultAnswer)
                            interviewQuestions.add(currentQuestion);
                    } else
                        interviewQuestions.add(currentQuestion);
                }
                startInterviewWithQuestions(interviewQuestions);
            }

            @Override
            void onWholeInterViewClick() {
                ArrayList<AdQuestion> interviewQuestions = new ArrayList<AdQuestion>(listElements);
                startInterviewWithQuestions(interviewQuestions);
            }

            @Override
            void onSendTheInterViewClick() {
                super.onSendTheInterViewClick();

                Intent sendTheInterviewIntent = new Intent(ApplyForJobActivity.this, SendInterviewActivity.class);
                sendTheInterviewIntent.putExtra("advertisement",advertisement);

                ArrayList<AdQuestion> questions = new ArrayList<AdQuestion>(listElements);
                sendTheInterviewIntent.putExtra("questions", questions);

                // Started without a request code, so nothing from the send screen comes back
                // through onActivityResult.
                startActivity(sendTheInterviewIntent);
            }
        });


        loadListObjects(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked here: any returning answers list or video player that sets a
        // question extra is merged.
        if ((requestCode == ANSWERS_LIST_ACTIVITY_REQUESTCODE
            || requestCode == ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE)
            && data != null
                && data.hasExtra("question")){
            AdQuestion modifiedQuestion = (AdQuestion)data.getSerializableExtra("question");
            List<AdQuestion> questions = listElements;
            for(int i=0;i<questions.size();i++){
                AdQuestion currentQuestion = questions.get(i);
                // Questions are matched by ID and only the first match is replaced; if none
                // matches, the list is unchanged but is still re-sorted and refreshed.
                if (currentQuestion.getQuestionID().equals(modifiedQuestion.getQuestionID())){
                    questions.set(i,modifiedQuestion);
                    break;
                }
            }

            sortQuestions(questions);
            listElements = questions;
            mAdapter.refreshListWithData(listElements, false);

        } else if (requestCode == RECORD_ACTIVITY_REQUESTCODE
            && resultCode == Activity.RESULT_OK
            && data != null
            && data.hasExtra("recordedAnswers")){
            ArrayList<AdQuestionAnswer> recordedAnswers =
                    (ArrayList<AdQuestionAnswer>)data.getSerializableExtra("recordedAnswers");
            // Each recorded answer is added to every question with the same ID after clearing the
            // default flag on that question's earlier answers, so the newest recording becomes its
            // only default. Example: [A default, B] plus recorded C gives [A, B, C] with only C
            // default.
            for (AdQuestionAnswer oneAnswer : recordedAnswers)
                for (AdQuestion oneQuestion : listElements){
                    if (oneAnswer.getAdQuestion().getQuestionID()
                        .equals(oneQuestion.getQuestionID())){
                        // A question without an answer list first gets an empty one, so the
                        // flag-clearing loop and the add below have a list to work on.
                        if (oneQuestion.getAnswers() == null)
                            oneQuestion.setAnswers(new ArrayList<AdQuestionAnswer>());

                        List<AdQuestionAnswer> previousAnswers = oneQuestion.getAnswers();
                        for (AdQuestionAnswer onePreviousAnswer : previousAnswers)
                            onePreviousAnswer.setDefaultAnswer(false);

                        oneAnswer.setDefaultAnswer(true);
                        previousAnswers.add(oneAnswer);
                        oneQuestion.setAnswers(previousAnswers);
                    }
                }

            // Re-sorting moves newly answered questions behind those still lacking a default
            // answer.
            sortQuestions(listElements);
            mAdapter.refreshListWithData(listElements, false);
        }
    }

    /**
     * Always started with RECORD_ACTIVITY_REQUESTCODE, so its result lands in the recordedAnswers
     * branch of onActivityResult.
     */
    private void startInterviewWithQuestions(ArrayList<AdQuestion> interviewQuestions) {
        // InterView Activity
        Intent interViewIntent = new Intent(ApplyForJobActivity.this, RecordAnswerQuestionActivity.class);
        interViewIntent.putExtra("advertisement", advertisement);
        interViewIntent.putExtra("questions", interviewQuestions);
        startActivityForResult(interViewIntent, RECORD_ACTIVITY_REQUESTCODE);
    }

    @Override
    protected List<AdQuestion> getItemsFromJSON(JSONObject data) {
        // Returns null when question_list is missing, when any element fails JSON access, or when
        // any AdQuestion.loadJSON reports failure, so one bad question discards the whole page. An
        // empty array gives an empty list.
        ArrayList<AdQuestion> list = null;

        try {
            JSONArray questionArrayJSON = data.getJSONArray("question_list");
            list = new ArrayList<AdQuestion>();
            for (int i = 0; i < questionArrayJSON.length(); i++) {
                JSONObject oneQuestionJSON = questionArrayJSON.getJSONObject(i);
                AdQuestion oneQuestion = new AdQuestion();
                Boolean objectParseSuccess = oneQuestion.loadJSON(oneQuestionJSON);
                list.add(oneQuestion);
                if (!objectParseSuccess)
                    return null;
            }
            sortQuestions(list);
        } catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    private void sortQuestions(List<AdQuestion> questions) {
        // Collections.sort is stable, so questions with equal hasDefaultAnswer values keep their
        // server order. With Boolean values false sorts before true, putting questions without a
        // default answer first.
        Collections.sort(questions, new Comparator<AdQuestion>() {
            @Override
            public int compare(AdQuestion lhs, AdQuestion rhs) {
                return lhs.hasDefaultAnswer().compareTo(rhs.hasDefaultAnswer());
            }
        });
    }

    @Override
    public Boolean getShowSeparatorLines() {
        return false;
    }
}
