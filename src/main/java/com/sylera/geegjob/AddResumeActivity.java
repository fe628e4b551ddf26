/*
 * Collects an email address for the resume step and posts it to the server. On start it fetches
 * the user's profile through the same ServerCommunication that is later used for sending, and
 * pre-fills the email field with the profile's address. The send button validates the field and
 * posts it as "email" to "cv-email-upload". It then shows the server's message and closes the
 * screen when that dialog is confirmed, or closes at once when the reply carries no message.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class AddResumeActivity extends AppCompatActivity {


    private Button sendEmailButton;
    private TextInputEditText emailEditText;
    private ServerCommunication serverCommunication;
    private ServerCommunication profileGetterServerCommunication;
    /**
     * True while the profile request is pending; getEmailAddressFromProfile skips a new request
     * until one of its callbacks resets it.
     */
    private boolean loadingProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_resume);

        setTitle(R.string.title_add_resume);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        emailEditText = findViewById(R.id.input_email);

        sendEmailButton = findViewById(R.id.sendEmailButton);

        sendEmailButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                validateAndSendEmail();
            }
        });

        // One ServerCommunication serves both the profile lookup and the send call, and it must
        // exist before getEmailAddressFromProfile runs just below.
        serverCommunication = new ServerCommunication(this);

        getEmailAddressFromProfile();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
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

    private void getEmailAddressFromProfile() {
        if (!loadingProfile) {
            loadingProfile = true;
            serverCommunication.call("get-user-profile", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject result) {
                    if (result != null) {
                        UserProfile downloadedUserProfile = new UserProfile();
                        // The field is overwritten with the profile email, replacing anything
                        // typed before the reply arrived.
                        downloadedUserProfile.loadJSON(result);
                        emailEditText.setText(downloadedUserProfile.getEmail());
                    }
                    loadingProfile = false;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Only clears the flag; the default error handling is not called here, and the
                    // field keeps whatever the user entered.
                    loadingProfile = false;
                }
            }, "");
        }
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only if the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validateForm() {

        String errMsg = null;

        // Checks run in order: a blank field gives the missing-email message, otherwise
        // Helpers.isValidEmail decides on the untrimmed text; either failure focuses the field and
        // shows one alert.
        if (emailEditText.getText().toString().trim().isEmpty()) {
            errMsg = getString(R.string.err_msg_missing_email);
            requestFocus(emailEditText);
        } else if (!Helpers.isValidEmail(emailEditText.getText().toString())) {
            errMsg = getString(R.string.err_msg_notvalid_email);
            requestFocus(emailEditText);
        }

        if (errMsg != null) {
            Helpers.showAlert(this, errMsg, getString(R.string.button_ok));
            return false;
        }

        return true;
    }

    private void validateAndSendEmail() {
        // Nothing is sent when validation fails, since validateForm has already shown its alert.
        if (!validateForm()) {
            return;
        }

        JSONObject addResumeParametersJSONObject = new JSONObject();

        try {
            addResumeParametersJSONObject.put("email",  emailEditText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        serverCommunication.call("cv-email-upload", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject result) {
                // A reply with "message" shows that text in a dialog whose OK closes the screen; a
                // null reply or one without the key closes the screen at once.
                if (result != null && result.has("message")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddResumeActivity.this);
                    try {
                        // If the message cannot be read as a string, the dialog still appears with
                        // only its OK button.
                        alertDialogBuilder.setMessage(result.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    AddResumeActivity.this.finish();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    finish();
                }
            }
        }, addResumeParametersJSONObject);

    }
}
