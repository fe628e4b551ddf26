/*
 * Shows the questions of one question list with their recorded answers, loaded from the
 * "questions-answers" endpoint for the list passed in the "questionList" extra. Tapping a question
 * opens the recorder for that question, tapping an answer opens its video player, and an answer's
 * delete button calls "answer-delete". Results from the recorder and the player are merged into
 * listElements, the list the adapter was built on. Each change ends with refreshListWithData so
 * the adapter rebuilds its rows.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.sylera.geegjob.models.QuestionList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnsweredQuestionListsDetailActivity extends GeneralGEEGListActivity<AdQuestion> {

    private QuestionList questionList;
    private final int ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE = 2;
    private final int RECORD_ACTIVITY_REQUESTCODE = 3;

    public AnsweredQuestionListsDetailActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, no title is set and functionParameters is not assigned here.
        if (getIntent().hasExtra("questionList")) {
            this.questionList = (QuestionList) getIntent().getSerializableExtra("questionList");
            this.setTitle(this.questionList.getQuestionListTitle());

            functionParameters = new JSONObject();
            try {
                functionParameters.put("questionlist_id", this.questionList.getQuestionListID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        this.functionURL = "questions-answers";
        this.lastSerial = 0;
        // The adapter is given listElements, the same list that onActivityResult and
        // deleteAnswerAtPosition later edit.
        this.mAdapter = new AnsweredQuestionListDetailAdapter(listElements, this, recyclerView);
        this.recyclerView.setAdapter(this.mAdapter);

        ((AnsweredQuestionListDetailAdapter) this.mAdapter).setClickListener(new AnsweredQuestionListClickListener() {
            @Override
            void onClickOnQuestion(AdQuestion question) {
                Intent interViewIntent = new Intent(AnsweredQuestionListsDetailActivity.this, RecordAnswerQuestionActivity.class);
                // The recorder takes a list of questions, so the single tapped question is wrapped
                // in one.
                ArrayList<AdQuestion> questions = new ArrayList<>();
                questions.add(question);
                interViewIntent.putExtra("questions", questions);
                startActivityForResult(interViewIntent, RECORD_ACTIVITY_REQUESTCODE);
            }

            @Override
            void onClickOnAnswer(AdQuestionAnswer answer) {
                Log.d("Click", "Clicked on answer");
                Intent videoPlayerActivity = new Intent(AnsweredQuestionListsDetailActivity.this, CandidateAnswerVideoPlayerActivity.class);
                videoPlayerActivity.putExtra("answer", answer);
                startActivityForResult(videoPlayerActivity, ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE);
            }
        });


        ((AnsweredQuestionListDetailAdapter) this.mAdapter).setSwipeListener(new AdvertisementQuestionDetailSwipeListener() {

            @Override
            void onAdvertisementAnswerDeleteSwipeButtonPressed(AdQuestionAnswer advertisementAnswer, int position) {
                // position is the answer row's adapter position at the moment the delete button
                // was pressed.
                deleteAnswerAtPosition(advertisementAnswer, position);
            }

        });

        // First load, started only after the adapter and both listeners are in place.
        loadListObjects(true);
    }

    @Override
    public Boolean getShowSeparatorLines() {
        // Returns false so this screen's rows are drawn without separator lines.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE) {
            // The player's result is read whatever the result code. The returned question replaces
            // the first one in listElements with the same question ID, and nothing changes if no
            // ID matches.
            if (data != null && data.hasExtra("question")) {
                AdQuestion modifiedQuestion = (AdQuestion)data.getSerializableExtra("question");
                List<AdQuestion> questions = listElements;
                for (int i=0; i<questions.size(); i++) {
                    AdQuestion currentQuestion = questions.get(i);
                    if (currentQuestion.getQuestionID().equals(modifiedQuestion.getQuestionID())) {
                        questions.set(i, modifiedQuestion);
                        break;
                    }
                }
                listElements = questions;
                mAdapter.refreshListWithData(listElements, false);
            }
        } else if (requestCode == RECORD_ACTIVITY_REQUESTCODE) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("recordedAnswers")) {

                ArrayList<AdQuestionAnswer> recordedAnswers = (ArrayList<AdQuestionAnswer>)data.getSerializableExtra("recordedAnswers");

                // Each recorded answer is inserted at the front of every question whose ID matches
                // its own. Recording a and then b for one question puts b first, then a, then the
                // older answers.
                for (AdQuestionAnswer oneAnswer : recordedAnswers) {
                    for (AdQuestion oneQuestion : listElements) {
                        if (oneAnswer.getAdQuestion().getQuestionID().equals(oneQuestion.getQuestionID())) {

                            // A question with no answer list gets an empty one, which the adapter
                            // needs when it counts answers per question.
                            if (oneQuestion.getAnswers() == null) {
                                oneQuestion.setAnswers(new ArrayList<AdQuestionAnswer>());
                            }
                            List<AdQuestionAnswer> previousAnswers = oneQuestion.getAnswers();
                            previousAnswers.add(0, oneAnswer);
                            oneQuestion.setAnswers(previousAnswers);
                        }
                    }
                }



                mAdapter.refreshListWithData(listElements, false);
            }
        }
    }

    @Override
    protected List<AdQuestion> getItemsFromJSON(JSONObject data) {

        try {
            // A response without "question_list", a JSONException, or any question that fails
            // loadJSON all give null.
            if (data.has("question_list")) {
                JSONArray questionListJSONArray = data.getJSONArray("question_list");
                List<AdQuestion>  list = new ArrayList<>();

                for (int i=0; i<questionListJSONArray.length(); i++) {
                    JSONObject oneQuestionJSON = questionListJSONArray.getJSONObject(i);
                    AdQuestion oneQuestion = new AdQuestion();
                    Boolean objectParseSuccess = oneQuestion.loadJSON(oneQuestionJSON);
                    list.add(oneQuestion);
                    if (!objectParseSuccess) {
                        return null;
                    }
                }

                return  list;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void deleteAnswerAtPosition(final AdQuestionAnswer answer, final int position) {
        // loading stays true for the whole request, so a delete pressed while it is set is
        // dropped.
        if (!this.loading) {
            JSONObject deleteFunctionParameters = new JSONObject();
            try {
                deleteFunctionParameters.put("answer_id", answer.getAnswerID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.loading = true;
            serverCommunication.call("answer-delete", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    ((AnsweredQuestionListDetailAdapter)mAdapter).removeAnswerAtPosition(position);
                    for (AdQuestion oneQuestion : listElements) {
                        if (oneQuestion.getAnswers() != null) {
                            oneQuestion.getAnswers().remove(answer);
                        }
                    }
                    mAdapter.refreshListWithData(listElements, false);

                    loading = false;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Clearing loading on error lets the delete be tried again.
                    super.onError(errorCode, errorMessage);
                    loading = false;
                }
            }, deleteFunctionParameters);
        }
    }

}
