/*
 * Lets the user create a question list for a language handed over by the caller. The screen also
 * shows a fixed price and the user's current credit balance. onCreate fills the labels and starts
 * a background balance request, whose reply updates the balance field and label; until it arrives
 * the balance reads as "?". The create button checks that the name is not blank, then posts the
 * name and language code to the server. After the server replies, a confirmation dialog appears,
 * and its OK button parses the reply into a QuestionList and hands it back to the calling activity
 * as the result.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.APILanguage;
import com.sylera.geegjob.models.QuestionList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestionListActivity extends AppCompatActivity {

    private LinearLayout headerContainerLinearLayout;

    private TextView questionListLanguageTextView;

    private TextInputEditText questionListNameEditText;

    private TextView priceDescriptionTextView;

    private TextView balanceDescriptionTextView;

    private Button createQuestionListButton;

    /**
     * Fixed price shown in the price label; it is only displayed and is not sent with the create
     * request.
     */
    private final int questionListPrice = 400;

    /**
     * Credit balance from the server; it stays null until the balance reply has been parsed, and
     * setupBalanceTextView renders null as "?".
     */
    private Integer balance = null;

    private APILanguage apiLanguage;

    /**
     * Non-null only while a balance request is pending; both callbacks reset it so a later call
     * can start a new request.
     */
    private ServerCommunication balanceServerCommunication;

    private ServerCommunication createQuestionListServerCommunication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_questionlist_add_new);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_new_questionlist);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The caller passes the target language as a serializable extra; its name feeds the
        // language label and its code is sent when the list is created.
        if (getIntent().hasExtra("apiLanguage")) {
            apiLanguage = (APILanguage) getIntent().getSerializableExtra("apiLanguage");
        }

        createQuestionListButton = findViewById(R.id.button_create_questionlist);

        // The tap goes to validateAndCreateQuestionList, which shows an alert instead of sending
        // when the name is blank.
        createQuestionListButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                validateAndCreateQuestionList();
            }
        });

        headerContainerLinearLayout = findViewById(R.id.headerContainerLinearLayout);

        questionListLanguageTextView = findViewById(R.id.questionListLanguageTextView);
        questionListLanguageTextView.setText(String.format(getString(R.string.new_questionlist_language_placeholder), apiLanguage.getLanguageName()));

        questionListNameEditText = findViewById(R.id.input_questionlist_name);

        priceDescriptionTextView = findViewById(R.id.priceDescriptionTextView);
        priceDescriptionTextView.setText(String.format(getString(R.string.new_questionlist_price), questionListPrice));

        balanceDescriptionTextView = findViewById(R.id.balanceDescriptionTextView);
        // Called before the download so the label shows "?" at once; the balance reply calls it
        // again with the number.
        setupBalanceTextView();

        downloadCurrentBalance();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        // The toolbar up arrow closes the screen; every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void downloadCurrentBalance() {
        // Skips the request while one is already pending, so repeated calls never stack up.
        if (balanceServerCommunication == null) {
            balanceServerCommunication = new ServerCommunication(this);
            // The flag is turned off for this background lookup, while the create request keeps
            // the ServerCommunication default.
            balanceServerCommunication.mShowProgress = false;
            JSONObject opParams = new JSONObject();
            balanceServerCommunication.call("credit/get-credit-info", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject result) {
                    // A reply without "credit" leaves balance null and the label at "?"; a reply
                    // such as {"credit": 1200} makes the label show 1200.
                    if (result.has("credit")) {
                        try {
                            balance = result.getInt("credit");
                            setupBalanceTextView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    balanceServerCommunication = null;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Keeps the default error handling, then clears the pending marker so the
                    // balance can be requested again.
                    super.onError(errorCode, errorMessage);
                    balanceServerCommunication = null;
                }
            }, opParams);
        }
    }

    private void setupBalanceTextView() {
        String balance_text = "?";
        if (balance != null) {
            balance_text = String.valueOf(balance);
        }
        balanceDescriptionTextView.setText(String.format(getString(R.string.new_advertisement_your_balance), balance_text));
    }

    private void validateAndCreateQuestionList() {

        String errMsg = null;

        // The name is checked after trimming, so "   " is rejected, but createQuestionList sends
        // the untrimmed text, so "  Java  " goes out with its spaces.
        if (questionListNameEditText.getText().toString().trim().isEmpty()) {
            errMsg = getString(R.string.err_msg_missing_questionlist_name);
        }

        if (errMsg != null) {
            Helpers.showAlert(this, errMsg, getString(R.string.button_ok));
            return;
        }

        createQuestionList();
    }

    /**
     * Posts "questionlist-new" with ql_name and language_code; errors go to the default
     * OnCommunicationReady handling because only onReady is overridden here.
     */
    private void createQuestionList() {

        JSONObject fParams = new JSONObject();
        String function_name = "questionlist-new";

        try {
            fParams.put("ql_name", questionListNameEditText.getText().toString());
            fParams.put("language_code", apiLanguage.getLanguageCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        createQuestionListServerCommunication = new ServerCommunication(this);
        createQuestionListServerCommunication.call(function_name, new OnCommunicationReady() {
            @Override
            public void onReady(final JSONObject result) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddQuestionListActivity.this);
                String message = getString(R.string.message_ok_created_questionlist);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(
                        getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                QuestionList createdQuestionList = new QuestionList();
                                // The reply is parsed only when OK is pressed; if parsing fails
                                // the screen closes without setResult, so the caller receives
                                // RESULT_CANCELED and no list.
                                boolean parsed = createdQuestionList.loadJSONFromGetQuestionLists(result);
                                if (parsed) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("questionList", createdQuestionList);
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                } else {
                                    finish();
                                }
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }, fParams);
    }


}
