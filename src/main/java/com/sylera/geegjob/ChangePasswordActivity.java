/*
 * Runs the change-password screen. A tap on the reset button hides the keyboard, checks the three
 * fields in a fixed order, and only if all pass sends the old and new passwords to the server
 * function "change-psw". Any response with content is shown as a dialog with the server's
 * "message" text, and pressing OK closes the screen.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Created with this activity when the field is initialised and used for the single server call
     * below.
     */
    private ServerCommunication serverCommunication = new ServerCommunication(this);

    private TextInputEditText oldPasswordEditText;
    private TextInputEditText newPasswordEditText;
    private TextInputEditText newPasswordAgainEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_change_password);

        oldPasswordEditText = findViewById(R.id.editText_oldpassword);
        newPasswordEditText = findViewById(R.id.editText_newpassword);
        newPasswordAgainEditText = findViewById(R.id.editText_newpassword_again);

        Button changePasswordButton = findViewById(R.id.button_reset);

        // The listener is only attached when the layout actually contains the reset button.
        if (changePasswordButton != null) {
            changePasswordButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    changePassword();
                }
            });
        }
    }

    /**
     * The action bar's Up button finishes this activity rather than opening a parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first failing check sets the message and focuses its field; the later checks are
     * skipped. Empty and length checks trim spaces, so "   " counts as empty. With both fields
     * filled, a new password of 7 characters fails the length check. The match check compares
     * untrimmed text, so "password1 " and "password1" do not match.
     */
    private boolean validateForm() {

        String errMessage = null;

        if (oldPasswordEditText.getText().toString().trim().isEmpty()) {
            errMessage = getString(R.string.err_msg_missing_old_password);
            requestFocus(oldPasswordEditText);
        } else if (newPasswordEditText.getText().toString().trim().isEmpty()) {
            errMessage = getString(R.string.err_msg_missing_new_password);
            requestFocus(newPasswordEditText);
        } else if (newPasswordAgainEditText.getText().toString().trim().isEmpty()) {
            errMessage = getString(R.string.err_msg_missing_new_password_again);
            requestFocus(newPasswordAgainEditText);
        } else if (newPasswordEditText.getText().toString().trim().length() < 8) {
            errMessage = getString(R.string.err_msg_password_short);
            requestFocus(newPasswordEditText);
        } else if (!newPasswordEditText.getText().toString().equals(newPasswordAgainEditText.getText().toString())) {
            errMessage = getString(R.string.err_msg_new_passwords_dont_match);
            requestFocus(newPasswordAgainEditText);
        }

        // If the form is not valid, display an error message
        if (errMessage != null) {
            Helpers.showAlert(this, errMessage, getString(R.string.button_ok));
            return false;
        }

        return true;
    }

    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The keyboard is hidden before validation, so a validation alert is not shown under it.
     */
    private void changePassword() {

        Helpers.hideKeyboard(this);

        if (validateForm()) {

            JSONObject functionParameters = new JSONObject();
            try {
                functionParameters.put("old_psw", oldPasswordEditText.getText().toString());
                // The repeated field is sent; validateForm has already required it to equal the
                // new-password field.
                functionParameters.put("new_psw", newPasswordAgainEditText.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A null response shows nothing and keeps the screen open.
            serverCommunication.call("change-psw", new OnCommunicationReady() {

                public void onReady(JSONObject jsonReceivedObject) {

                    if (jsonReceivedObject != null) {

                        // Stays empty when the response has no "message" key or it cannot be read
                        // as a string.
                        String gotMessage = "";

                        if (jsonReceivedObject.has("message")) {
                            try {
                                gotMessage = jsonReceivedObject.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChangePasswordActivity.this);

                        alertDialogBuilder.setMessage(gotMessage);
                        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        arg0.dismiss();

                                        // The screen closes on OK whatever message the server
                                        // sent.
                                        ChangePasswordActivity.this.finish();
                                    }
                                });

                        AlertDialog sentNotificationAlertDialog = alertDialogBuilder.create();
                        sentNotificationAlertDialog.show();

                    }

                }

            }, functionParameters);

        }

    }

}
