package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.QuestionList;
import com.sylera.geegjob.models.QuestionListQuestion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a question in a question list, or edits one ("editMode"), and records its video.
 *
 * Extras: "questionList" (QuestionList), "questionListQuestion" (QuestionListQuestion, edit mode
 * only) and "editMode" (boolean). A new question is created on the server with "question-new"
 * (ql_id, question, answer_length_allowed_sec); a question that already has an ID is saved with
 * "question-save" (question_id, question, answer_length_allowed_sec). Both reply with the
 * question. Recording needs the question's ID, so a new question is created before its video is
 * recorded. The recorded video is then shown for keeping or deleting.
 *
 * Result: RESULT_OK with "question" (QuestionListQuestion), and "editMode" when editing, once
 * the question has been stored on the server; otherwise RESULT_CANCELED.
 */
public class AddEditQuestionListQuestionActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_RECORD_QUESTION_VIDEO = 1;
    private static final int REQUEST_CODE_SHOW_RECORDED_QUESTION_VIDEO = 2;

    private QuestionList questionList;
    private QuestionListQuestion questionListQuestion;
    private boolean editMode = false;

    /**
     * Set once this screen has changed the question on the server (created or saved it, or
     * recorded or deleted its video), so leaving reports the question to the caller.
     */
    private boolean questionStoredOnServer = false;

    private TextInputEditText questionTextEditText;
    private TextInputEditText answerLengthEditText;
    private ImageView questionThumbnailImageView;
    private TextView noQuestionVideoTextView;
    private Button recordQuestionVideoButton;

    interface AfterQuestionSavedListener {
        void onSaved();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_edit_question);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("questionList")) {
            questionList = (QuestionList) getIntent().getSerializableExtra("questionList");
        }
        editMode = getIntent().getBooleanExtra("editMode", false);
        if (editMode && getIntent().hasExtra("questionListQuestion")) {
            questionListQuestion = (QuestionListQuestion) getIntent().getSerializableExtra("questionListQuestion");
        }
        if (questionListQuestion == null) {
            questionListQuestion = new QuestionListQuestion();
        }

        setTitle(editMode ? R.string.title_edit_question : R.string.title_new_question);

        questionTextEditText = findViewById(R.id.input_question_text);
        answerLengthEditText = findViewById(R.id.input_answer_length);
        questionThumbnailImageView = findViewById(R.id.questionThumbnailImageView);
        noQuestionVideoTextView = findViewById(R.id.noQuestionVideoTextView);
        recordQuestionVideoButton = findViewById(R.id.button_record_question_video);

        questionTextEditText.setText(questionListQuestion.getQuestionText());
        if (questionListQuestion.getAnswerMaximumLength() > 0) {
            answerLengthEditText.setText(String.valueOf(questionListQuestion.getAnswerMaximumLength()));
        }

        questionThumbnailImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showRecordedQuestionVideo();
            }
        });

        recordQuestionVideoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The upload is tied to the question's ID, so the question is stored first.
                validateAndSaveQuestion(new AfterQuestionSavedListener() {
                    @Override
                    public void onSaved() {
                        recordQuestionVideo();
                    }
                });
            }
        });

        updateVideoViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                handled = true;
                break;
            case R.id.action_menu_save:
                validateAndSaveQuestion(new AfterQuestionSavedListener() {
                    @Override
                    public void onSaved() {
                        finishWithResult();
                    }
                });
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        if (questionStoredOnServer) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("question", questionListQuestion);
            // The caller reloads its list for an edit and appends the question otherwise.
            if (editMode) {
                resultIntent.putExtra("editMode", true);
            }
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * A question with a video shows its thumbnail, which opens the video. Without a video a notice
     * and the record button are shown.
     */
    private void updateVideoViews() {
        boolean hasVideo = questionListQuestion.getVideoURL() != null && questionListQuestion.getVideoURL().length() > 0;

        if (hasVideo) {
            questionThumbnailImageView.setVisibility(View.VISIBLE);
            if (questionListQuestion.getThumbnailURL() != null && questionListQuestion.getThumbnailURL().length() > 0) {
                Picasso.with(this)
                        .load(questionListQuestion.getThumbnailURL())
                        .placeholder(R.drawable.logo_placeholder)
                        .into(questionThumbnailImageView);
            } else {
                questionThumbnailImageView.setImageResource(R.drawable.logo_placeholder);
            }
            noQuestionVideoTextView.setVisibility(View.GONE);
            recordQuestionVideoButton.setVisibility(View.GONE);
        } else {
            questionThumbnailImageView.setVisibility(View.GONE);
            noQuestionVideoTextView.setVisibility(View.VISIBLE);
            recordQuestionVideoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first failing check is shown. The answer length must be a whole number of seconds
     * above zero.
     */
    private void validateAndSaveQuestion(AfterQuestionSavedListener afterSavedListener) {
        String errorMessage = null;
        int answerLength = 0;

        if (questionTextEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_question_text);
            Helpers.requestFocus(this, questionTextEditText);
        } else {
            try {
                answerLength = Integer.parseInt(answerLengthEditText.getText().toString().trim());
            } catch (NumberFormatException e) {
                answerLength = 0;
            }
            if (answerLength <= 0) {
                errorMessage = getString(R.string.err_msg_missing_answer_length);
                Helpers.requestFocus(this, answerLengthEditText);
            }
        }

        if (errorMessage != null) {
            Helpers.showAlert(this, errorMessage, getString(R.string.button_ok));
        } else {
            saveQuestion(questionTextEditText.getText().toString(), answerLength, afterSavedListener);
        }
    }

    private void saveQuestion(String questionText, int answerLength, final AfterQuestionSavedListener afterSavedListener) {
        JSONObject parameters = new JSONObject();
        String functionName = "question-new";

        try {
            if (questionListQuestion.getQuestionID() != null) {
                functionName = "question-save";
                parameters.put("question_id", questionListQuestion.getQuestionID());
            } else {
                parameters.put("ql_id", questionList.getQuestionListID());
            }
            parameters.put("question", questionText);
            parameters.put("answer_length_allowed_sec", answerLength);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerCommunication saveQuestionServerCommunication = new ServerCommunication(this);
        saveQuestionServerCommunication.call(functionName, new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                QuestionListQuestion savedQuestion = new QuestionListQuestion();
                boolean parseOK = savedQuestion.loadJSON(data);

                if (parseOK) {
                    questionListQuestion = savedQuestion;
                    questionStoredOnServer = true;
                    updateVideoViews();
                    afterSavedListener.onSaved();
                } else {
                    Helpers.showAlert(AddEditQuestionListQuestionActivity.this, getString(R.string.message_could_not_parse_data), getString(R.string.button_ok));
                }
            }
        }, parameters);
    }

    private void recordQuestionVideo() {
        Intent recordIntent = new Intent(this, RecordAnswerQuestionActivity.class);
        recordIntent.putExtra("questionListQuestion", questionListQuestion);
        startActivityForResult(recordIntent, REQUEST_CODE_RECORD_QUESTION_VIDEO);
    }

    private void showRecordedQuestionVideo() {
        Intent showVideoIntent = new Intent(this, RecordedQuestionListQuestionSaveDeleteActivity.class);
        showVideoIntent.putExtra("questionListQuestion", questionListQuestion);
        startActivityForResult(showVideoIntent, REQUEST_CODE_SHOW_RECORDED_QUESTION_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null && data.hasExtra("questionListQuestion")) {
            questionListQuestion = (QuestionListQuestion) data.getSerializableExtra("questionListQuestion");
            updateVideoViews();

            if (requestCode == REQUEST_CODE_RECORD_QUESTION_VIDEO) {
                // The uploaded question carries the new video; it is shown for keeping or deleting.
                questionStoredOnServer = true;
                showRecordedQuestionVideo();
            } else if (data.getBooleanExtra("wasDelete", false)) {
                // After a delete the returned question has no video URL any more, so the record
                // button comes back.
                questionStoredOnServer = true;
            }
        }
    }
}
