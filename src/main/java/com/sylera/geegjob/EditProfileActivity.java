/*
 * Displays the caller's profile, passed in the "profileData" extra, in editable fields. On save it
 * validates the form, writes the fields back into that same `UserProfile` and posts it to
 * "set-user-profile". On the server's reply it returns the object as "userData" with `RESULT_OK`.
 * Deletion runs a chain of dialogs: a yes/no confirmation, then a password prompt, then the
 * "delete-user" call, then a dialog with the server's message. Closing that last dialog clears the
 * stored login values and restarts at `LoginActivity`. `userProfile` is shared by loading, saving
 * and returning, so it must be set in `onCreate` before `setupFields` runs.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * One instance, built in `onCreate`, serves both the profile update and the account deletion
     * requests.
     */
    private ServerCommunication serverCommunication;
    /**
     * The caller's profile object; `sendToServer` overwrites its fields in place and the same
     * object is sent back in the result intent.
     */
    private UserProfile userProfile;
    private Button deleteProfileButton;
    private TextInputEditText firstNameEditText;
    private TextInputEditText lastNameEditText;
    private TextInputEditText emailEditText;
    private TextInputEditText phoneEditText;
    private TextInputEditText invoiceNameEditText;
    private TextInputEditText zipEditText;
    private TextInputEditText cityEditText;
    private TextInputEditText addressEditText;
    private TextInputEditText otherAddressEditText;
    private TextInputEditText stateEditText;
    private TextInputEditText countryEditText;
    /**
     * This field only ever shows placeholder text; tapping it opens `ChangePasswordActivity`, and
     * its content is never read when saving.
     */
    private TextInputEditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Created before any listener is attached, because both save and delete depend on it.
        serverCommunication = new ServerCommunication(this);

        // Set the title
        setTitle(R.string.title_edit_profile);
        // Set up Up button
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get the inputs from the view
        firstNameEditText = findViewById(R.id.input_first_name);
        lastNameEditText = findViewById(R.id.input_last_name);
        emailEditText = findViewById(R.id.input_email);
        passwordEditText = findViewById(R.id.input_password);
        phoneEditText = findViewById(R.id.input_phone);
        invoiceNameEditText = findViewById(R.id.input_invoice_name);
        zipEditText = findViewById(R.id.input_zip);
        cityEditText = findViewById(R.id.input_city);
        addressEditText = findViewById(R.id.input_address);
        otherAddressEditText = findViewById(R.id.input_address_other);
        stateEditText = findViewById(R.id.input_county);
        countryEditText = findViewById(R.id.input_country);

        passwordEditText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent changePasswordIntent = new Intent(EditProfileActivity.this, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
            }
        });

        deleteProfileButton = findViewById(R.id.button_delete_profile);
        deleteProfileButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                confirmDeleteProfile();
            }
        });

        // `setupFields` reads this object right after, so the launching intent must carry a
        // `UserProfile` under "profileData".
        userProfile = (UserProfile) getIntent().getSerializableExtra("profileData");

        setupFields();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and save return true, which marks the event as handled; any other item falls
        // through to the superclass.
        switch (item.getItemId()) {

            case android.R.id.home:
                // Finishing without calling `setResult` gives the caller `RESULT_CANCELED`, so
                // edits that were not saved are dropped.
                finish();
                break;
            case R.id.action_menu_save:
                save();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void setupFields() {
        // Copies each stored value into its field; the invoice, address, state and country fields
        // are filled the same way.
        firstNameEditText.setText(userProfile.getFirstName());
        lastNameEditText.setText(userProfile.getLastName());
        emailEditText.setText(userProfile.getEmail());
        phoneEditText.setText(userProfile.getPhone());
        zipEditText.setText(userProfile.getPostalCode());
        cityEditText.setText(userProfile.getCity());
        invoiceNameEditText.setText(userProfile.getInvoiceName());
        addressEditText.setText(userProfile.getAddress1());
        otherAddressEditText.setText(userProfile.getAddress2());
        stateEditText.setText(userProfile.getStateOrProvince());
        countryEditText.setText(userProfile.getCountry());
        // Fixed text so the password field looks filled; the real password is never loaded into
        // this screen.
        passwordEditText.setText("dummy password");
    }

    private void save() {
        // Validation of data

        if (validateForm()) {

            // Reached only when `validateForm` returns true; on failure `validateForm` has already
            // shown the alert and moved focus.
            sendToServer();
        }
    }

    private void sendToServer() {

        //Gather the data

        userProfile.setFirstName(firstNameEditText.getText().toString());
        userProfile.setLastName(lastNameEditText.getText().toString());
        userProfile.setEmail(emailEditText.getText().toString());
        userProfile.setPhone(phoneEditText.getText().toString());
        userProfile.setInvoiceName(invoiceNameEditText.getText().toString());
        userProfile.setPostalCode(zipEditText.getText().toString());
        userProfile.setCity(cityEditText.getText().toString());
        userProfile.setAddress1(addressEditText.getText().toString());
        userProfile.setAddress2(otherAddressEditText.getText().toString());
        userProfile.setStateOrProvince(stateEditText.getText().toString());
        userProfile.setCountry(countryEditText.getText().toString());

        JSONObject userProfileObject = userProfile.updateProfileJSONOject();

        // Send to REST
        serverCommunication.call("set-user-profile", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {

                // Send back the data

                Intent resultIntent = new Intent();
                // The result carries the same `userProfile` instance that was just edited, so the
                // caller receives the new values.
                resultIntent.putExtra("userData", userProfile);
                setResult(RESULT_OK,resultIntent);
                finish();
            }
        }, userProfileObject);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. For example, a first name of "  "
     * is blank after trim, so the missing-first-name message is shown, that field gets focus, and
     * the remaining checks are skipped.
     */
    private boolean validateForm() {
        boolean isFormValid = true;
        String errorMessage = null;

        if (firstNameEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_first_name);
            requestFocus(firstNameEditText);
        } else if (lastNameEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_last_name);
            requestFocus(lastNameEditText);
        } else if (emailEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_email);
            requestFocus(emailEditText);
        } else if (!Helpers.isValidEmail(emailEditText.getText().toString())){
            errorMessage = getString(R.string.err_msg_notvalid_email);
            requestFocus(emailEditText);
        }

        // At most one alert is shown, because only the first failing check sets `errorMessage`.
        if (errorMessage != null) {
            Helpers.showAlert(EditProfileActivity.this,errorMessage,getString(R.string.button_ok));
            isFormValid = false;
        }
        return isFormValid;
    }

    /**
     * First step of deletion: "Yes" opens the password prompt and "No" just closes the dialog with
     * nothing sent.
     */
    private void confirmDeleteProfile() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.msg_ays_delete_profile));
        alertDialogBuilder.setPositiveButton(getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        askForPasswordAndDelete();
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.button_no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void askForPasswordAndDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        // The password variation hides the typed characters in the prompt field.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setTitle(R.string.msg_enter_password_to_delete_profile);
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whatever was typed, including an empty string, is passed on unchecked.
                String password = input.getText().toString();

                deleteProfileWithPassword(password);
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog passwordDialog = builder.create();
        passwordDialog.show();
    }

    /**
     * Sends the typed password under "psw". If `put` throws, the error is only printed and the
     * request is still sent.
     */
    private void deleteProfileWithPassword(String password) {
        JSONObject deleteUserProfileParameters = new JSONObject();

        try {
            deleteUserProfileParameters.put( "psw", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        serverCommunication.call("delete-user", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                // Stays empty when the reply has no "message" key or it cannot be read as a
                // string, so the dialog may show no text.
                String message = "";

                if (data.has("message")){
                    try {
                        message = data.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This dialog is shown for any reply that reaches `onReady`, and the local cleanup
                // runs only when the user taps OK.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditProfileActivity.this);

                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                //Remove the user data
                                SharedPreferences defaultSettings = getSharedPreferences("com.sylera.geeg.default_values", MODE_PRIVATE);
                                SharedPreferences.Editor defaultEditor = defaultSettings.edit();

                                defaultEditor.remove("username");
                                defaultEditor.remove("session_id");
                                defaultEditor.remove("edittext_password_value");
                                defaultEditor.apply();

                                //Go to login activity

                                Intent loginIntent = new Intent(EditProfileActivity.this, LoginActivity.class);
                                // `CLEAR_TASK` together with `NEW_TASK` empties the back stack, so
                                // Back cannot return to this screen after logout.
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(loginIntent);
                                finish();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }, deleteUserProfileParameters);
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
