/*
 * Signs a user in with either email and password or a Facebook account; both paths build a JSON
 * object and hand it to loginWithUserData, which sends it as the "user-login" call. On a non-null
 * reply it records whether the menu should be advertiser or jobseeker, stores the returned user
 * fields in the default_values preferences, and opens MainContentActivity as a fresh task. The
 * remember-email switch keeps its state, and the email and password values it governs, in that
 * same preferences file, and onCreate reads them back into the fields.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Built when the activity object is constructed and shared by both login paths, since the
     * email and Facebook flows both end in loginWithUserData.
     */
    protected ServerCommunication serverCommunication = new ServerCommunication(this);

    private TextInputEditText emailEditText;
    private TextInputEditText passwordEditText;
    private Switch rememberEmailSwitch;
    private Button loginButton;

    //facebook login
    private CallbackManager callbackManager;
    private LoginButton fbLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.title_login));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //log out any existing facebook session
        if (AccessToken.getCurrentAccessToken() != null) {
            // Ends any Facebook session left from an earlier visit, so the Facebook button starts
            // signed out each time this screen is created.
            LoginManager.getInstance().logOut();
        }

        //bind properties
        rememberEmailSwitch = findViewById(R.id.switch_remember_email);
        emailEditText = findViewById(R.id.editText_email);
        passwordEditText = findViewById(R.id.editText_password);
        loginButton = findViewById(R.id.button_login);
        // validateAndGEEGLogin stops with an alert before any network call when the email or
        // password check fails.
        loginButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                validateAndGEEGLogin();
            }
        });

        //facebook init
        FacebookSdk.sdkInitialize(getApplicationContext());
        // callbackManager has to exist before registerCallback below, and onActivityResult feeds
        // it the result of the Facebook login screen.
        callbackManager = CallbackManager.Factory.create();

        //facebook login init
        fbLoginButton = findViewById(R.id.facebookLoginButton);
        if (fbLoginButton != null) {
            // Requests the public profile and the email address, in addition to the token and user
            // id that onSuccess sends to the server.
            fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
            fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    String facebookToken = loginResult.getAccessToken().getToken();
                    String userID = loginResult.getAccessToken().getUserId();

                    //params
                    JSONObject userData = new JSONObject();
                    try {
                        // The Facebook user id and token replace email and password as the login
                        // fields. If put failed, the catch only logs, and the object is still
                        // sent.
                        userData.put("fb_user_id", userID);
                        userData.put("fb_accesstoken", facebookToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loginWithUserData(userData);
                }

                @Override
                public void onCancel() {
                    // A cancelled Facebook login clears any partial session, so the next tap
                    // starts over.
                    LoginManager.getInstance().logOut();
                }

                @Override
                public void onError(FacebookException error) {
                    Helpers.showAlert(LoginActivity.this, error.getLocalizedMessage(), getString(R.string.button_ok));
                    LoginManager.getInstance().logOut();
                }
            });
        }

        //shared prefs
        final SharedPreferences settings = getSharedPreferences("com.sylera.geeg.default_values", MODE_PRIVATE);
        boolean rememberEmailSwitchValue = settings.getBoolean("remember_email_switch_value", false);
        // The restore runs before the change listener is attached further down, so setting the
        // saved state here writes nothing back to preferences.
        rememberEmailSwitch.setChecked(rememberEmailSwitchValue);
        String emailEditTextValue = settings.getString("edittext_email_value", "");
        emailEditText.setText(emailEditTextValue);
        String passwordEditTextValue = settings.getString("edittext_password_value", "");
        passwordEditText.setText(passwordEditTextValue);

        //reset password
        TextView forgotPasswordTextView = findViewById(R.id.textView_forgot_password);
        if (forgotPasswordTextView != null) {
            forgotPasswordTextView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    //write email address
                    SharedPreferences.Editor editor = settings.edit();
                    // The current email is copied for the forgot-password screen. An empty field
                    // removes the key, so an address from an earlier visit is not left behind.
                    if ((emailEditText != null) && (emailEditText.length() > 0)) {
                        editor.putString("loginEmailAddress", emailEditText.getText().toString());
                    } else {
                        editor.remove("loginEmailAddress");
                    }
                    editor.apply();

                    Intent forgotPasswordIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                    startActivity(forgotPasswordIntent);
                }
            });
        }

        //remember email switch
        rememberEmailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Opens the same default_values file as the outer settings under a new local name.
                SharedPreferences settings = getSharedPreferences("com.sylera.geeg.default_values", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Turning the switch on saves the email as it is at that moment, and later edits
                // are not saved until the switch is toggled again. Turning it off removes both the
                // stored email and the stored password.
                if (isChecked) {
                    editor.putBoolean("remember_email_switch_value", true);
                    editor.putString("edittext_email_value", emailEditText.getText().toString());
                } else {
                    editor.putBoolean("remember_email_switch_value", false);
                    editor.remove("edittext_email_value");
                    editor.remove("edittext_password_value");
                }
                editor.apply();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen. Other items go to the superclass.
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook callback registered in onCreate never receives the
        // login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the email format first, then requires a password that is not blank after trimming.
     * The password is sent untrimmed, so "   " is rejected while " a " is sent as " a ".
     */
    private void validateAndGEEGLogin() {
        Helpers.hideKeyboard(this);

        //check email
        if (!Helpers.isValidEmail(emailEditText.getText().toString())) {
            Helpers.showAlert(LoginActivity.this, getString(R.string.email_is_not_valid), getString(R.string.button_ok));
            return;
        }

        //check password
        if (passwordEditText.getText().toString().trim().isEmpty()) {
            Helpers.showAlert(LoginActivity.this, getString(R.string.please_type_a_password), getString(R.string.button_ok));
            return;
        }

        //params
        JSONObject userData = new JSONObject();
        try {
            userData.put("email", emailEditText.getText().toString());
            userData.put("psw", passwordEditText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loginWithUserData(userData);
    }


    public void loginWithUserData(JSONObject userData) {
        // Hides the keyboard again because the Facebook path reaches this method without passing
        // through validateAndGEEGLogin.
        Helpers.hideKeyboard(LoginActivity.this);

        serverCommunication.call("user-login", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                // A null reply does nothing: no screen change and no alert from this method.
                if (data != null) {
                    Intent intent = getIntent();
                    // The extra comes from the intent that opened this screen and defaults to
                    // false, so a launch without it saves the jobseeker menu.
                    Boolean isAdvertiserLogin = intent.getBooleanExtra("isAdvertiserLogin", false);

                    SharedPreferences settings = getSharedPreferences("com.sylera.geeg.menu", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    if (isAdvertiserLogin) {
                        editor.putString("menuType", "advertiser");
                    } else {
                        editor.putString("menuType", "jobseeker");
                    }
                    editor.apply();

                    //save user data
                    SharedPreferences defaultSettings = getSharedPreferences("com.sylera.geeg.default_values", MODE_PRIVATE);
                    SharedPreferences.Editor defaultEditor = defaultSettings.edit();
                    // All three keys are required. If any is missing, the JSONException skips
                    // apply() and the main screen and shows the parse-error alert. The menu type
                    // above has already been saved by then. session_id is the key MainActivity
                    // checks on launch.
                    try {
                        defaultEditor.putString("username", data.getString("username"));
                        defaultEditor.putString("session_id", data.getString("session_id"));
                        defaultEditor.putString("geeg_id", data.getString("geeg_id"));
                        defaultEditor.apply();

                        //show main
                        Intent mainIntent = new Intent(getBaseContext(), MainContentActivity.class);
                        // CLEAR_TASK with NEW_TASK removes this login screen and anything beneath
                        // it, so Back from the main screen does not return here.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Helpers.showAlert(LoginActivity.this, getString(R.string.message_could_not_parse_data), getString(R.string.button_ok));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                // After the base error handling, any Facebook session is ended, so a failed server
                // login does not leave the Facebook button signed in.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }
        }, userData);
    }
}
