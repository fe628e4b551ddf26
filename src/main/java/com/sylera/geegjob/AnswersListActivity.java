/*
 * Lists the recorded video answers of one AdQuestion taken from the "question" extra. The user can
 * delete an answer or mark one as default through server calls, play an answer, or record a new
 * one. currentQuestion holds the answer list that both the adapter and the click handler index by
 * position. loading allows one server request at a time, and changed records whether anything was
 * modified. Results from the player and recorder activities replace or extend currentQuestion and
 * then rebuild the adapter through resetAdapter. The Up button returns the question and the
 * changed flag to the caller.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswersListActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which launched activity is replying.
     */
    private final int ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE = 1;
    private final int ANSWERS_RECORDVIDEO_ACTIVITY_REQUESTCODE = 2;
    private RecyclerView recyclerView;
    private AnswersListAdapter mAdapter;
    private ServerCommunication serverCommunication;
    private AdQuestion currentQuestion;
    /**
     * Set after a successful delete, a successful default change, or a RESULT_OK from the
     * recorder, and returned in the "changed" extra on Up navigation.
     */
    private boolean changed = false;
    /**
     * Set just before each server call and cleared in both callbacks. While it is true, further
     * delete and default presses are ignored.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answers_list_activity);
        // This extra is required: currentQuestion is dereferenced below and in resetAdapter with
        // no check.
        currentQuestion = (AdQuestion)getIntent().getSerializableExtra("question");
        TextView adQuestionTitle = findViewById(R.id.questionTitleTextView);
        if(adQuestionTitle!=null) adQuestionTitle.setText(currentQuestion.getQuestionText());
        setTitle(R.string.title_answers_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        serverCommunication = new ServerCommunication(this);
        recyclerView = findViewById(R.id.advertisement_list_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        resetAdapter();
    }

    /**
     * Runs on create and whenever currentQuestion is replaced or gets a new answer. The adapter
     * and the click handler must both read the same question's answers, or positions would point
     * at different lists.
     */
    private void resetAdapter() {
        mAdapter = new AnswersListAdapter(currentQuestion.getAnswers(), this, recyclerView);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setListButtonListener(new AnswersListButtonListener() {
            @Override
            void onAnswerDeleteSwipeButtonPressed(AdQuestionAnswer answer, int position) {
                deleteAnswerAtPosition(answer, position);
            }

            @Override
            void onAnswerDefaultButtonPressed(AdQuestionAnswer answer, int position, boolean switchState) {
                toggleAnswerDefaultAtPosition(answer, position, switchState);
            }
        });
        mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position indexes currentQuestion.getAnswers(), the same getter whose list
                // was handed to the adapter.
                AdQuestionAnswer clickedAnswer = currentQuestion.getAnswers().get(position);
                Intent videoPlayerActivity = new Intent(AnswersListActivity.this, CandidateAnswerVideoPlayerActivity.class);
                videoPlayerActivity.putExtra("answer", clickedAnswer);
                startActivityForResult(videoPlayerActivity, ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });
    }

    /**
     * Ignored while another request is pending. On success, the row at the position captured when
     * the button was pressed is removed. On error, only loading is cleared and the list stays
     * unchanged.
     */
    private void deleteAnswerAtPosition(final AdQuestionAnswer answer, final int position) {
        if(!loading) {
            JSONObject deleteFunctionParameters = new JSONObject();
            try {
                // If building the parameters fails, the exception is printed and the call is still
                // sent.
                deleteFunctionParameters.put("answer_id", answer.getAnswerID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loading = true;
            serverCommunication.call("answer-delete", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    mAdapter.removeAt(position);
                    changed = true;
                    loading = false;
                }
                @Override
                public void onError(int errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    loading = false;
                }
            }, deleteFunctionParameters);
        }
    }

    /**
     * The adapter's toggle handler has already set this answer's flag to the toggle state and
     * cleared the flags of the other answers. getDefaultAnswer therefore returns the requested new
     * state.
     */
    private void toggleAnswerDefaultAtPosition( final AdQuestionAnswer answer, final int position, boolean switchState) {
        if(!loading) {
            final boolean modifiedDefaultState = answer.getDefaultAnswer();
            JSONObject defaultFunctionParameters = new JSONObject();
            try {
                defaultFunctionParameters.put("question_id", currentQuestion.getQuestionID());
                // Turning a default on sends question_id and answer_id. Turning it off sends only
                // question_id.
                if(modifiedDefaultState) {
                    defaultFunctionParameters.put("answer_id", answer.getAnswerID());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loading = true;
            serverCommunication.call("answer-set-default", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    loading = false;
                    changed = true;
                    // Redraws the rows from the flags already changed locally.
                    mAdapter.notifyDataSetChanged();
                }
                @Override
                public void onError(int errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    // On failure, only this answer's flag is flipped back to its state before the
                    // toggle. The loop just confirms the answer is still in the list. Flags the
                    // adapter cleared on other answers stay cleared.
                    List<AdQuestionAnswer> answers = currentQuestion.getAnswers();
                    for(int i=0;i < answers.size(); i++) {
                        if(answers.get(i).getAnswerID().equals(answer.getAnswerID())) {
                            answer.setDefaultAnswer(!modifiedDefaultState);
                            break;
                        }
                    }
                    loading = false;
                    mAdapter.notifyDataSetChanged();
                }
            }, defaultFunctionParameters);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An updated question from the player is applied whenever the extra is present, whatever
        // the resultCode.
        if(requestCode == ANSWERS_VIDEOPLAYER_ACTIVITY_REQUESTCODE) {
            if(data != null && data.hasExtra("question")) {
                currentQuestion = (AdQuestion)data.getSerializableExtra("question");
                resetAdapter();
            }
        } else if(requestCode == ANSWERS_RECORDVIDEO_ACTIVITY_REQUESTCODE) {
            if (resultCode == RESULT_OK) {
                if(data != null && data.hasExtra("recordedAnswers")) {
                    // Only the first recorded answer whose question id matches currentQuestion is
                    // used. It is appended as the only default. For example, previous [A
                    // (default), B] plus recorded C gives [A, B, C] with only C as default. A null
                    // answer list is replaced by a new list.
                    ArrayList<AdQuestionAnswer> recordedAnswers = (ArrayList<AdQuestionAnswer>) data.getSerializableExtra("recordedAnswers");
                    for(AdQuestionAnswer oneAnswer : recordedAnswers) {
                        if(currentQuestion.getQuestionID().equals(oneAnswer.getAdQuestion().getQuestionID())) {
                            List<AdQuestionAnswer> previousAnswers = currentQuestion.getAnswers();
                            if(previousAnswers == null) previousAnswers = new ArrayList<AdQuestionAnswer>();
                            for(AdQuestionAnswer onePreviousAnswer : previousAnswers) {
                                onePreviousAnswer.setDefaultAnswer(false);
                            }
                            oneAnswer.setDefaultAnswer(true);
                            previousAnswers.add(oneAnswer);
                            currentQuestion.setAnswers(previousAnswers);
                            resetAdapter();
                            break;
                        }
                    }
                }
                // Set for any RESULT_OK, even if no recorded answer matched.
                changed = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // serverCommunication is only null if onCreate did not reach its creation.
        if(serverCommunication != null) serverCommunication.dismissProgessDialog();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_answerslist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_menu_newvideo:
                // The recorder takes a list of questions; here it is a one-element list holding
                // the current question.
                ArrayList<AdQuestion> questionList = new ArrayList<>();
                questionList.add(currentQuestion);
                Intent videoRecordIntent = new Intent(this, RecordAnswerQuestionActivity.class);
                videoRecordIntent.putExtra("questions", questionList);
                startActivityForResult(videoRecordIntent, ANSWERS_RECORDVIDEO_ACTIVITY_REQUESTCODE);
                break;
            case android.R.id.home:
                // Up navigation is the only path in this class that sets a result. It carries the
                // possibly replaced question and the changed flag.
                Intent intent = new Intent();
                intent.putExtra("question", currentQuestion);
                intent.putExtra("changed", changed);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
