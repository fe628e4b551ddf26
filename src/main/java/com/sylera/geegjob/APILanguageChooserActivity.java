/*
 * Shows a list of API languages loaded from the server and returns the one the user picks, either
 * straight to the caller or after a follow-up question-list choice. onCreate sets the endpoint
 * path, installs the adapter and wires its click listener before the first load. getItemsFromJSON
 * turns each response into items for the shared list. With the calledForQuestionListChooser extra
 * set to true, a tap opens QuestionListChooserActivity, and onActivityResult passes its OK result
 * back up. Otherwise the tap finishes with the language as the result.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.sylera.geegjob.models.APILanguage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APILanguageChooserActivity extends GeneralGEEGListActivity<APILanguage> {
    /**
     * Decides what a tap does; stays false unless the launching intent carries a true extra of the
     * same name.
     */
    private boolean calledForQuestionListChooser = false;

    private final int REQUEST_CODE_QUESTIONLISTCHOOSER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_chooser_languages);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("calledForQuestionListChooser")) {
            calledForQuestionListChooser = getIntent().getBooleanExtra("calledForQuestionListChooser", false);
        }

        // Set before loadListObjects runs below, so the first load already uses this path.
        functionURL = "choosers/languages";

        mAdapter = new APILanguageChooserListAdapter(listElements, this, recyclerView);
        recyclerView.setAdapter(mAdapter);
        APILanguageChooserListAdapter listAdapter = (APILanguageChooserListAdapter) mAdapter;
        listAdapter.setClickListener(new APILanguageChooserClickListener() {
            @Override
            void onClickOnAPILanguage(APILanguage apiLanguage) {
                if (calledForQuestionListChooser == true) {
                    Intent questionListChooserIntent = new Intent(APILanguageChooserActivity.this, QuestionListChooserActivity.class);
                    questionListChooserIntent.putExtra("apiLanguage", apiLanguage);
                    startActivityForResult(questionListChooserIntent, REQUEST_CODE_QUESTIONLISTCHOOSER);
                }
                else {
                    Intent result = new Intent();
                    result.putExtra("selectedLanguage", apiLanguage);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });

        loadListObjects(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected List<APILanguage> getItemsFromJSON(JSONObject data) {

        try {
            if (data.has("language_list")) {
                JSONArray languagesListJSONArray = data.getJSONArray("language_list");
                ArrayList<APILanguage> list = new ArrayList<>();
                for (int i = 0; i < languagesListJSONArray.length(); i++) {
                    JSONObject oneLanguageJSON = languagesListJSONArray.getJSONObject(i);
                    APILanguage oneAPILanguage = new APILanguage();
                    // Each item is added before its flag is checked, yet one failed item makes the
                    // whole parse return null: three items with a bad second one yield null, not a
                    // partial list.
                    Boolean objectParseSuccess = oneAPILanguage.loadJSON(oneLanguageJSON);
                    list.add(oneAPILanguage);
                    if (objectParseSuccess == false) {
                        return null;
                    }
                }
                return list;
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        // Reached when language_list is absent or any JSON access throws; callers get the same
        // null as for a failed item.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result is forwarded; a cancel in the question-list chooser leaves this list
        // open for another pick.
        if (requestCode == REQUEST_CODE_QUESTIONLISTCHOOSER && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
            return;
        }
    }
}
