/*
 * Shows the questions of one question list, loads them from the server through the base list
 * activity, and lets the user view, add, edit, delete or select them. onCreate reads the list from
 * the launching intent, builds the adapter, connects its click and swipe callbacks to methods
 * here, and only then starts the first load. Deletions go to the server and are guarded by the
 * shared loading flag. Adds and edits run in a separate activity whose result comes back through
 * onActivityResult. Any successful change sets modificationHappened, which decides whether leaving
 * through the home button tells the caller to refresh.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.models.QuestionList;
import com.sylera.geegjob.models.QuestionListQuestion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListQuestionsActivity extends GeneralGEEGListActivity<QuestionListQuestion> {

    // MARK: - Constants

    private final int REQUEST_CODE_ADD_EDIT_QUESTION = 1;

    // MARK: - Properties

    private QuestionList questionList;
    /**
     * Set after a successful delete, add or edit, and read only when leaving through the home
     * button.
     */
    private boolean modificationHappened = false;

    // MARK: - Listeners

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parameters from Intent
        if (getIntent().hasExtra("questionList")) {
            questionList = (QuestionList) getIntent().getSerializableExtra("questionList");
            // The server call parameters carry only the list ID, under ql_id; functionParameters
            // stays unset when the intent has no list.
            functionParameters = new JSONObject();
            try {
                functionParameters.put("ql_id", questionList.getQuestionListID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Setup toolbar with back button
        setTitle(R.string.title_questions);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Setup adapter & click listener
        functionURL = "choosers/questions";
        // The list's editable flag doubles as the adapter's canDelete, so swipe menus are enabled
        // only for editable lists; the adapter is given listElements itself as its item list.
        mAdapter = new QuestionListQuestionsAdapter(questionList, listElements, this, questionList.isEditable(), recyclerView);
        recyclerView.setAdapter(mAdapter);

        QuestionListQuestionsAdapter listAdapter = (QuestionListQuestionsAdapter)mAdapter;
        listAdapter.setClickListener(new QuestionListQuestionsClickListener() {
            @Override
            void onClickOnQuestionListQuestion(QuestionListQuestion questionListQuestion) {
                super.onClickOnQuestionListQuestion(questionListQuestion);
                // Rows with a non-empty video URL open the player; rows without one go to editing,
                // which does nothing for a read-only list.
                if (questionListQuestion.getVideoURL() != null && questionListQuestion.getVideoURL().length() > 0) {
                    Intent videoPlayerIntent = new Intent(QuestionListQuestionsActivity.this, QuestionListQuestionPlayerActivity.class);
                    videoPlayerIntent.putExtra("question", questionListQuestion);
                    startActivity(videoPlayerIntent);
                } else {
                    editQuestionListQuestion(questionListQuestion);
                }
            }

            @Override
            void onClickOnSelectButton() {
                super.onClickOnSelectButton();
                // Selecting hands the whole question list back to the caller as an OK result and
                // closes this screen.
                Intent result = new Intent();
                result.putExtra("questionList", questionList);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        listAdapter.setSwipeListener(new QuestionListQuestionsSwipeListener() {
            @Override
            void onQuestionListQuestionDeleteSwipeButtonPressed(QuestionListQuestion questionListQuestion, int position) {
                super.onQuestionListQuestionDeleteSwipeButtonPressed(questionListQuestion, position);
                confirmDeleteQuestionAtPosition(questionListQuestion, position);
            }

            @Override
            void onQuestionListQuestionEditSwipeButtonPressed(QuestionListQuestion questionListQuestion, int position) {
                super.onQuestionListQuestionEditSwipeButtonPressed(questionListQuestion, position);
                editQuestionListQuestion(questionListQuestion);
            }
        });

        // The load starts last, after the adapter and both listeners are attached.
        loadListObjects(true);
    }

    /**
     * Asks for confirmation before deleting; for a read-only list no dialog appears and nothing
     * happens. The position passes through unchanged to the delete call.
     */
    private void confirmDeleteQuestionAtPosition(final QuestionListQuestion question, final int position) {
        if (questionList.isEditable()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.msg_ays_delete_question));
            alertDialogBuilder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteQuestionListQuestionAtPosition(question, position);
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * The loading flag blocks a second request while one is pending, so a repeated tap is dropped
     * rather than queued; the flag is cleared on both success and error.
     */
    private void deleteQuestionListQuestionAtPosition(QuestionListQuestion question, final int position) {
        if (!loading) {
            // Call server
            JSONObject deleteFunctionParameters = new JSONObject();
            try {
                deleteFunctionParameters.put("question_id", question.getQuestionID());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            loading = true;
            serverCommunication.call("question-delete", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    QuestionListQuestionsAdapter listAdapter = (QuestionListQuestionsAdapter)mAdapter;
                    // The row leaves the adapter only after the server confirms, using the
                    // position captured when the swipe button was pressed.
                    listAdapter.removeQuestionAtPosition(position);
                    loading = false;
                    modificationHappened = true;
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
     * Opens the add/edit screen in edit mode with both the list and the question; a returned
     * result that carries editMode triggers a full reload instead of an append.
     */
    private void editQuestionListQuestion(QuestionListQuestion questionListQuestion) {
        if (questionList.isEditable()) {
            Intent editIntent = new Intent(QuestionListQuestionsActivity.this, AddEditQuestionListQuestionActivity.class);
            editIntent.putExtra("questionList", questionList);
            editIntent.putExtra("questionListQuestion", questionListQuestion);
            editIntent.putExtra("editMode", true);
            startActivityForResult(editIntent, REQUEST_CODE_ADD_EDIT_QUESTION);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The refresh flag is attached only when something changed; otherwise no result is
                // set and the caller gets the default cancelled result.
                if (modificationHappened) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("questonListChooserNeedsFullRefresh", true);
                    setResult(RESULT_OK, resultIntent);
                }
                finish();
                handled = true;
                break;

            case R.id.action_menu_add:
                addQuestion();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_questionlist_questions, menu);

        // Add / Remove menu buttons
        MenuItem addMenuItem = menu.findItem(R.id.action_menu_add);
        // The add item is shown only for a loaded, editable list; a null list hides it.
        if (questionList != null && questionList.isEditable()) {
            addMenuItem.setVisible(true);
        } else {
            addMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD_EDIT_QUESTION) {
            // A result is ignored unless it is RESULT_OK and carries a question. An edit reloads
            // the whole list from the server, while a new question is appended locally without a
            // server round trip.
            if (resultCode == RESULT_OK && data.hasExtra("question")) {
                if (data.hasExtra("editMode")) {
                    loadListObjects(true);
                } else {
                    QuestionListQuestion addedQuestion = (QuestionListQuestion) data.getSerializableExtra("question");
                    List<QuestionListQuestion> addedQuestions = new ArrayList<>();
                    addedQuestions.add(addedQuestion);
                    mAdapter.addItemsToBottom(addedQuestions);
                }
                modificationHappened = true;
            }
        }
    }

    @Override
    public Boolean getShowSeparatorLines() {
        return false;
    }

    @Override
    protected List<QuestionListQuestion> getItemsFromJSON(JSONObject data) {
        try {
            // The whole response fails with null on a missing q_list key, on a JSONException, or
            // when any single item's loadJSON returns false. For example, with three items where
            // the second fails, the loop stops at index 1 and returns null, discarding the first
            // item too.
            if (data.has("q_list")) {
                // Get JSONArray of parameters
                JSONArray questionsJSONArray = data.getJSONArray("q_list");
                ArrayList<QuestionListQuestion> list = new ArrayList<QuestionListQuestion>();
                for (int i=0; i<questionsJSONArray.length(); i++) {
                    JSONObject oneQuestionJSON = questionsJSONArray.getJSONObject(i);
                    QuestionListQuestion oneQuestion = new QuestionListQuestion();
                    Boolean objectParseSuccess = oneQuestion.loadJSON(oneQuestionJSON);
                    list.add(oneQuestion);
                    if (!objectParseSuccess) {
                        // If any object fails to load - whole response fails to load
                        return null;
                    }
                }

                return list;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Launches the add/edit screen without editMode, so a successful result is treated as a new
     * question and appended.
     */
    private void addQuestion() {
        Intent createQuestionIntent = new Intent(QuestionListQuestionsActivity.this, AddEditQuestionListQuestionActivity.class);
        createQuestionIntent.putExtra("questionList", questionList);
        startActivityForResult(createQuestionIntent, REQUEST_CODE_ADD_EDIT_QUESTION);
    }
}
