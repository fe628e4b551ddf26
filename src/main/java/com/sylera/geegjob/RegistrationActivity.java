/*
 * Registers a new user, either from a name, email and password form or through Facebook login;
 * both paths end in the same "user-registration" server call. The form path runs from the button
 * click through validateForm and registerNormally to registerWithJSONObject. The Facebook path
 * runs from the login callback through checkFacebookGrantedPermissionsThenRegister and a Graph
 * "me" request to registerWithJSONObject. On success the returned username, session id and geeg id
 * are stored in private shared preferences. After the user confirms a dialog, the main content
 * activity starts in a new task. Facebook is logged out on start, on login cancel or error, when
 * email is not granted, and when registration fails.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.UserProfile;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

// Activity used for registration
public class RegistrationActivity extends AppCompatActivity {

    private TextInputEditText firstNameEditText;
    private TextInputEditText lastNameEditText;
    private TextInputEditText emailEditText;
    private TextInputEditText passwordEditText;
    private TextInputEditText passwordAgainEditText;
    private Button registrationButton;

    /**
     * Built only on the form path; the Facebook path builds its request JSON directly.
     */
    private UserProfile registrationProfile;
    /**
     * Created once in onCreate and reused for every registration request from either path.
     */
    private ServerCommunication serverCommunication;

    // Facebook variables
    private LoginButton fbLoginButton;
    /**
     * Receives the login results that onActivityResult forwards. It must exist before the login
     * button's callback is registered with it.
     */
    private CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        serverCommunication = new ServerCommunication(this);


        // Enable back navigation from the action bar
        if (getSupportActionBar() != null) {
            // onOptionsItemSelected handles this up arrow by finishing the activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Log out from Facebook
        if (AccessToken.getCurrentAccessToken() != null) {
            // Any existing Facebook token is dropped, so a Facebook registration needs a new login
            // here.
            LoginManager.getInstance().logOut();
        }

        setTitle(getString(R.string.title_registration));
        firstNameEditText = findViewById(R.id.input_first_name);
        lastNameEditText = findViewById(R.id.input_last_name);
        emailEditText = findViewById(R.id.input_email);
        passwordEditText = findViewById(R.id.input_password);
        passwordAgainEditText = findViewById(R.id.input_password_again);

        registrationButton = findViewById(R.id.button_register);

        registrationButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The request is sent only when every check in validateForm passes.
                if (validateForm()) {
                    registerNormally();
                }
            }
        });

        // Facebook registration
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created after SDK initialization. onActivityResult feeds results into it, and that is
        // how the callback registered below gets called.
        callbackManager = CallbackManager.Factory.create();
        fbLoginButton = findViewById(R.id.facebookLoginButton);
        if (fbLoginButton != null) {
            // Requests email along with the profile. checkFacebookGrantedPermissionsThenRegister
            // checks again whether email was actually granted, since the user can decline it.
            fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
            fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    checkFacebookGrantedPermissionsThenRegister(loginResult);
                }

                @Override
                public void onCancel() {
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onError(FacebookException error) {
                    Helpers.showAlert(RegistrationActivity.this, error.getLocalizedMessage(), getString(R.string.button_ok));
                    LoginManager.getInstance().logOut();
                }
            });
        }
    }

    /**
     * Continues only when the granted token includes "email"; otherwise it shows an alert and logs
     * out. It fetches the user's id, email, first and last name with an async Graph "me" request,
     * adds the access token and passes the result to registerWithJSONObject. A null response
     * object, or a missing field that makes getString throw JSONException, ends with only a stack
     * trace and no request.
     */
    private void checkFacebookGrantedPermissionsThenRegister(final LoginResult loginResult) {
        if (loginResult.getAccessToken().getPermissions().contains("email")) {
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email,first_name,last_name");
            GraphRequest userDataGraphRequest = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                            if (jsonObject != null) {
                                try {
                                    String id = jsonObject.getString("id");
                                    String firstName = jsonObject.getString("first_name");
                                    String lastName = jsonObject.getString("last_name");
                                    String emailAddress = jsonObject.getString("email");

                                    JSONObject registrationJSONObject = new JSONObject();
                                    registrationJSONObject.put("email", emailAddress);
                                    registrationJSONObject.put("first_name", firstName);
                                    registrationJSONObject.put("last_name", lastName);
                                    registrationJSONObject.put("fb_user_id", id);
                                    // Unlike the form path, no password is sent; the Facebook user
                                    // id and access token are sent instead.
                                    registrationJSONObject.put("fb_accesstoken", loginResult.getAccessToken().getToken());

                                    registerWithJSONObject(registrationJSONObject);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
            userDataGraphRequest.setParameters(parameters);
            userDataGraphRequest.executeAsync();
        } else {
            Helpers.showAlert(this, getString(R.string.facebook_email_needed_for_registration), getString(R.string.button_ok));
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding, the Facebook login result never reaches the callback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the fields in order and stops at the first failure, focusing that field and showing
     * one alert; it returns true only if none failed. The empty checks trim, so "   " counts as
     * missing. Length is measured after trimming: " abc123 " trims to 6 characters and fails the
     * 8-character minimum. The match test compares untrimmed text, so "secret12" and "secret12 "
     * do not match.
     */
    private boolean validateForm() {
        // The keyboard is hidden first; requestFocus may then force it visible again for the
        // failing field.
        Helpers.hideKeyboard(this);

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
        } else if (!Helpers.isValidEmail(emailEditText.getText().toString())) {
            errorMessage = getString(R.string.err_msg_notvalid_email);
            requestFocus(emailEditText);
        } else if (passwordEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_password);
            requestFocus(passwordEditText);
        } else if (passwordEditText.getText().toString().trim().length() < 8) {
            errorMessage = getString(R.string.err_msg_password_short);
            requestFocus(passwordEditText);
        } else if (passwordAgainEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_password_again);
            requestFocus(passwordAgainEditText);
        } else if (!passwordAgainEditText.getText().toString().equals(passwordEditText.getText().toString())) {
            errorMessage = getString(R.string.err_msg_missing_passwords_nomatch);
            requestFocus(passwordAgainEditText);
        }

        if (errorMessage != null) {
            Helpers.showAlert(this, errorMessage, getString(R.string.button_ok));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies the untrimmed field texts into a new UserProfile, which builds the request JSON.
     */
    private void registerNormally() {
        registrationProfile = new UserProfile();
        registrationProfile.setFirstName(firstNameEditText.getText().toString());
        registrationProfile.setLastName(lastNameEditText.getText().toString());
        registrationProfile.setEmail(emailEditText.getText().toString());
        registrationProfile.setPassword(passwordEditText.getText().toString());

        JSONObject registrationJSONObject = registrationProfile.registrationJSONObject();
        registerWithJSONObject(registrationJSONObject);
    }

    private void registerWithJSONObject(JSONObject registrationJSONObject) {
        serverCommunication.call("user-registration", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject successObject) {
                // Saves username, session_id and geeg_id from the response, and apply() writes
                // them asynchronously. If any key is missing, getString throws before apply(), so
                // nothing is saved and no dialog appears.
                SharedPreferences defaultSettings = getSharedPreferences("com.sylera.geeg.default_values", Context.MODE_PRIVATE);
                SharedPreferences.Editor defaultEditor = defaultSettings.edit();

                try {
                    defaultEditor.putString("username", successObject.getString("username"));
                    defaultEditor.putString("session_id", successObject.getString("session_id"));
                    defaultEditor.putString("geeg_id", successObject.getString("geeg_id"));
                    defaultEditor.apply();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegistrationActivity.this);
                    alertDialogBuilder.setMessage(getResources().getString(R.string.message_registration_success));
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(getBaseContext(), MainContentActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes this activity and the rest
                            // of the back stack, so Back does not return to registration.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Keeps whatever the base OnCommunicationReady does on error, and also logs out of
                // Facebook so a failed Facebook registration leaves no session.
                super.onError(errorCode, errorMessage);
                LoginManager.getInstance().logOut();
            }
        }, registrationJSONObject);
    }

    /**
     * Forces the soft keyboard visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
