/*
 * Lets the user ask the server to reset a forgotten password by email. onCreate pre-fills the
 * email field from the saved login address and wires the reset button to resetPassword.
 * resetPassword checks the address locally, then sends it to the "forgot-psw" server function. The
 * server's reply message is shown in a dialog whose OK button also closes the screen.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    private TextInputEditText emailEditText;
    private ServerCommunication serverCommunication = new ServerCommunication(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_forgot_password);

        emailEditText = findViewById(R.id.editText_forgotEmail);

        // The login email is read from the same "com.sylera.geeg.default_values" preferences under
        // "loginEmailAddress", so the field starts with the address last used to sign in.
        SharedPreferences sharedPreferences = getSharedPreferences("com.sylera.geeg.default_values", MODE_PRIVATE);
        String storedEmailAddress = sharedPreferences.getString("loginEmailAddress", null);
        if (storedEmailAddress != null) {
            emailEditText.setText(storedEmailAddress);
        } else {
            // With no stored address the field is explicitly cleared rather than left with any
            // restored text.
            emailEditText.setText(null);
        }

        Button resetButton = findViewById((R.id.button_reset));
        if (resetButton != null) {
            resetButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    resetPassword();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow (android.R.id.home) simply finishes this activity; every other item
        // goes to the superclass.
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Hides the keyboard first so the alert or dialog is not covered.
     */
    private void resetPassword() {
        Helpers.hideKeyboard(this);
        // When Helpers.isValidEmail rejects the text, only an alert is shown and no request is
        // made.
        if (!Helpers.isValidEmail(emailEditText.getText().toString())) {
            Helpers.showAlert(this, this.getString(R.string.email_is_not_valid), getString(R.string.button_ok));
        } else {
            JSONObject functionParameters = new JSONObject();
            try {
                functionParameters.put("email", emailEditText.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request body is {"email": <typed address>}.
            serverCommunication.call("forgot-psw", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    // When data is null, no dialog appears and the activity stays open.
                    if (data != null) {
                        // If the reply has no "message" key, or it cannot be read as a string, the
                        // dialog is shown with an empty message.
                        String message = "";
                        if (data.has("message")) {
                            try {
                                message = data.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                        alertDialogBuilder.setMessage(message);
                        // Pressing OK dismisses the dialog and finishes the activity, returning to
                        // the previous screen.
                        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ForgotPasswordActivity.this.finish();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            }, functionParameters);
        }
    }
}
