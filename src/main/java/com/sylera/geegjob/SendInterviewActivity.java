/*
 * Shows one job advertisement and a contact form that the "get-user-profile" server call prefills,
 * then submits an application to "application/step-2". Sending runs as a chain: validation, an
 * optional LinkedIn login in a separate activity, an optional Facebook login through the SDK, and
 * finally building and posting the JSON body. Each step either calls the next one directly or
 * resumes it from an activity result or SDK callback. The two share switches, the chosen resume
 * and the LinkedIn profile values persist in one SharedPreferences file, which is read when the
 * screen opens and written only after a successful reply.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.Resume;
import com.sylera.geegjob.models.UserProfile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendInterviewActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * which launched screen has returned.
     */
    private static final int RESULT_LINKEDIN_LOGIN_INTENT = 1;
    private static final int RESULT_FACEBOOK_LOGIN_INTENT = 2;
    private static final int RESULT_CV_SELECT_INTENT = 2;

    /**
     * Filled from the "advertisement" intent extra and read both for the header views and for
     * "ad_id" in the application body.
     */
    private Advertisement advertisement ;
    /**
     * Filled from the "questions" extra; answers flagged by getDefaultAnswer are sent as the
     * "answers" array.
     */
    private ArrayList<AdQuestion> questions ;

    private ImageView advertisementThumbnailImageView ;
    private TextView advertisementPositionTextView ;
    private TextView advertismentAdvertiserTextView ;
    private TextView advertisementDateTextView ;
    private TextView adverisementAddressTextView ;

    private TextInputEditText firstNameEditText ;
    private TextInputEditText lastNameEditText ;
    private TextInputEditText emailEditText ;
    private TextInputEditText phoneEditText ;
    private TextInputEditText zipEditText ;
    private TextInputEditText cityEditText ;
    private TextInputEditText addressEditText ;
    private TextInputEditText otherAddressEditText ;
    private TextInputEditText stateEditText ;
    private TextInputEditText countryEditText ;
    private TextInputEditText noteEditText;

    private LinearLayout attachCVButton ;
    private TextView attachedCVTextView ;

    private Switch linkedInSwitch ;
    private Switch faceBookSwitch ;

    /**
     * The attached resume starts from preferences and is replaced when the resume picker returns.
     * Null means no resume is attached and no "cv_id" is sent.
     */
    private String resumeID ;
    private String resumeFileName ;
    private Button sendButton;

    /**
     * Filled either from preferences or from the LinkedIn login result, and put in the body only
     * while the LinkedIn switch is on.
     */
    private String linkedInPublicProfileURLString ;
    private String linkedInProfileID ;
    /**
     * User ID from the current or newly obtained access token, or null when the Facebook switch is
     * off; sent as "fb_id" only when not null.
     */
    private String faceBookUserID ;

    /**
     * Created only when a Facebook login is started, so that onActivityResult can forward the
     * login result to the registered callback.
     */
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_interview);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_send_interview);

        if (getIntent().hasExtra("advertisement")){
            advertisement = (Advertisement) getIntent().getSerializableExtra("advertisement");
        }
        if (getIntent().hasExtra("questions")){
            //gives an 'unchecked' warning, but never mind
            questions = (ArrayList<AdQuestion>) getIntent().getSerializableExtra("questions");
        }

        advertisementPositionTextView = findViewById(R.id.advertisementPositionTextView);
        advertismentAdvertiserTextView = findViewById(R.id.advertisementAdvertiserTextView);
        advertisementDateTextView = findViewById(R.id.advertisementDateTextView);
        adverisementAddressTextView = findViewById(R.id.advertisementAddressTextView);
        advertisementThumbnailImageView = findViewById(R.id.advertisementThumbnailImageView);

        //these edit texts will be pre-filled when we get the user profile via the network
        firstNameEditText = findViewById(R.id.input_first_name);
        lastNameEditText = findViewById(R.id.input_last_name);
        emailEditText = findViewById(R.id.input_email);
        phoneEditText = findViewById(R.id.input_phone);
        zipEditText = findViewById(R.id.input_zip);
        cityEditText = findViewById(R.id.input_city);
        addressEditText = findViewById(R.id.input_address);
        otherAddressEditText = findViewById(R.id.input_address_other);
        stateEditText = findViewById(R.id.input_county);
        countryEditText = findViewById(R.id.input_country);
        noteEditText = findViewById(R.id.input_note);

        //put the advertisement passed in the intent in the UI
        advertisementPositionTextView.setText(advertisement.getAdPosition());
        advertismentAdvertiserTextView.setText(advertisement.getAdAdvertiser());
        advertisementDateTextView.setText(advertisement.getFromToDateAsString());
        adverisementAddressTextView.setText(advertisement.getAdAddress());

        attachCVButton = findViewById(R.id.attachCVLinearLayout);
        attachCVButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent resumeSelectIntent = new Intent(SendInterviewActivity.this,ResumeSelectActivity.class);
                //if the user already selected a resume, pass a dummy resume carrying its id
                if (resumeID != null) {
                    Resume dummyResume = new Resume();
                    dummyResume.setResumeID(resumeID);
                    resumeSelectIntent.putExtra("selectedResume", dummyResume);
                }
                // The picker's reply arrives in onActivityResult under RESULT_CV_SELECT_INTENT,
                // where resumeID and resumeFileName are replaced or cleared.
                startActivityForResult(resumeSelectIntent,RESULT_CV_SELECT_INTENT);
            }
        });

        attachedCVTextView = findViewById(R.id.attachedCVTextView);

        linkedInSwitch = findViewById(R.id.linkedinShareSwitch);
        faceBookSwitch = findViewById(R.id.faceBookShareSwitch);
        // Restores the switch states and the resume saved by the last successful send. On first
        // use both switches default to off and the resume to null, so the resume label stays
        // hidden.
        SharedPreferences sendApplicationPreferences = this.getSharedPreferences("com.sylera.geeg.sendapplication", MODE_PRIVATE);
        boolean linkedInSwitchState = sendApplicationPreferences.getBoolean("linkedIn_send_switch_state",false) ;
        linkedInSwitch.setChecked(linkedInSwitchState);
        boolean faceBookSwitchState = sendApplicationPreferences.getBoolean("facebook_send_switch_state",false) ;
        faceBookSwitch.setChecked(faceBookSwitchState);

        resumeID = sendApplicationPreferences.getString("resume_ID",null);
        resumeFileName = sendApplicationPreferences.getString("resume_fileName",null);
        toggleResumeDisplayText();

        sendButton = findViewById(R.id.button_send_interview);
        sendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Starts the send chain; nothing is posted unless validation passes and any
                // requested login completes.
                validateFormThenSend();
            }
        });

        Picasso.with(this).load(advertisement.getAdPictureURL())
                .placeholder(R.drawable.logo_placeholder)
                .into(advertisementThumbnailImageView);

        //get user profile from network
        JSONObject parameters = new JSONObject() ;
        ServerCommunication serverCommunication = new ServerCommunication(this);
        serverCommunication.call("get-user-profile", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                UserProfile userProfile = new UserProfile();
                // If loadJSON reports failure, the fields stay blank for the user to fill in by
                // hand.
                boolean success = userProfile.loadJSON(data);
                if (success){
                    //Prefill the Input Edit Text with Information from User Profile
                    firstNameEditText.setText(userProfile.getFirstName());
                    lastNameEditText.setText(userProfile.getLastName());
                    emailEditText.setText(userProfile.getEmail());
                    phoneEditText.setText(userProfile.getPhone());
                    zipEditText.setText(userProfile.getPostalCode());
                    cityEditText.setText(userProfile.getCity());
                    addressEditText.setText(userProfile.getAddress1());
                    otherAddressEditText.setText(userProfile.getAddress2());
                    stateEditText.setText(userProfile.getStateOrProvince());
                    countryEditText.setText(userProfile.getCountry());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Shows the server's error text in a dialog whose only button dismisses it; the
                // form stays usable with empty fields.
                super.onError(errorCode, errorMessage);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SendInterviewActivity.this);

                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

        }, parameters);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes first to the Facebook callback manager once one exists, so a login
        // started in continueFormSendingAfterOptionalLinkedInLogin reaches its FacebookCallback.
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Only a successful LinkedIn login resumes the send chain; a cancelled or failed one ends
        // the chain here and nothing is posted.
        if (requestCode == RESULT_LINKEDIN_LOGIN_INTENT && resultCode == AppCompatActivity.RESULT_OK) {
            if (data.hasExtra("publicProfileLink")) {
                linkedInPublicProfileURLString = data.getStringExtra("publicProfileLink");
            }
            if (data.hasExtra("publicProfileID")) {
                linkedInProfileID = data.getStringExtra("publicProfileID");
            }

            //continue with the form
            continueFormSendingAfterOptionalLinkedInLogin();
        }
        else if (requestCode == RESULT_CV_SELECT_INTENT && data !=null){
            if (data.hasExtra("selectedResume")) {
                Resume selectedResume = (Resume)data.getSerializableExtra("selectedResume");
                resumeID = selectedResume.getResumeID();
                resumeFileName = selectedResume.getFileName();
            }
            else{
                //user has unselected the resume
                resumeID = null;
                resumeFileName = null;
            }
            toggleResumeDisplayText();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen; every other item goes to the default handling.
        boolean result = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //UI Updating Helper Methods

    //shows or hides the text that displays the cv file name
    private void toggleResumeDisplayText(){
        // Null and empty file names both hide the label; a resume whose file name is "" stays
        // attached but is not shown.
        if (resumeFileName == null || resumeFileName.length()==0){
            attachedCVTextView.setVisibility(View.GONE) ;
        }
        else{
            attachedCVTextView.setVisibility(View.VISIBLE);
            attachedCVTextView.setText(resumeFileName);
        }
    }

    /**
     * Checks the first name, the last name, an empty email and the email format in that order, and
     * stops at the first failure, so only one alert appears. For example, with both first name and
     * email blank, only the first-name message shows and focus moves to that field. Blankness is
     * judged on trimmed text, but the format check receives the untrimmed text.
     */
    private boolean validateForm(){

        String errorMesage = null ;

        if (firstNameEditText.getText().toString().trim().isEmpty()) {
            errorMesage = getString(R.string.err_msg_missing_first_name) ;
            Helpers.requestFocus(this,firstNameEditText);
        }
        else if (lastNameEditText.getText().toString().trim().isEmpty()) {
            errorMesage = getString(R.string.err_msg_missing_last_name) ;
            Helpers.requestFocus(this,lastNameEditText);
        }
        else if (emailEditText.getText().toString().trim().isEmpty()) {
            errorMesage = getString(R.string.err_msg_missing_email) ;
            Helpers.requestFocus(this,emailEditText);
        }
        else if (!Helpers.isValidEmail(emailEditText.getText().toString())) {
            errorMesage = getString(R.string.err_msg_notvalid_email) ;
            Helpers.requestFocus(this,emailEditText);
        }

        boolean isValid = true ;

        if (errorMesage != null){
            isValid = false ;
            Helpers.showAlert(this,errorMesage,getString(R.string.button_ok));
        }

        return isValid ;
    }

    /**
     * Entry point of the send chain, reached from the send button; a failed validation ends it
     * after the alert.
     */
    private void validateFormThenSend(){
        //validate the form and then check for other conditions, like request linkedin login, then finally send the form!
        if (validateForm()){
            loginLinkedIfNeededThenSendForm();
        }
    }

    /**
     * Launches the LinkedIn login activity only when the switch is on and no profile ID was saved
     * by an earlier send. Otherwise it copies the saved ID and URL, which may be null, into the
     * fields and continues at once, whatever the switch state.
     */
    private void loginLinkedIfNeededThenSendForm(){

        //if the user checked the linkedin share button and we have not got a linkedin public profile id
        // in preferences, launch linkedin login first!
        SharedPreferences sendApplicationPreferences = getSharedPreferences("com.sylera.geeg.sendapplication", MODE_PRIVATE);
        String previousLinkedInProfileID = sendApplicationPreferences.getString("linkedIn_publicProfileID",null);
        String previousLinkedInPublicProfileURL = sendApplicationPreferences.getString("linkedIn_publicProfileURL",null);

        if (linkedInSwitch.isChecked() && previousLinkedInProfileID == null){
            Intent linkedInLoginIntent = new Intent(SendInterviewActivity.this,LinkedInLoginActivity.class);
            startActivityForResult(linkedInLoginIntent, RESULT_LINKEDIN_LOGIN_INTENT);
        }
        else{
            linkedInProfileID = previousLinkedInProfileID ;
            linkedInPublicProfileURLString = previousLinkedInPublicProfileURL ;
            continueFormSendingAfterOptionalLinkedInLogin();
        }

    }

    /**
     * With the switch off, faceBookUserID is cleared and the chain continues. With it on and a
     * current token, that token's user ID is used. Otherwise a login starts, and the chain
     * continues only from onSuccess with a user ID.
     */
    private void continueFormSendingAfterOptionalLinkedInLogin(){
        if (faceBookSwitch.isChecked()){
            //call facebook login if has not already an active access token!
            if (AccessToken.getCurrentAccessToken()!=null){
                //then we are already logged in
                faceBookUserID =  AccessToken.getCurrentAccessToken().getUserId();
                continueFormSendingAfterOptionalFaceBookInLogin();
            }
            else{
                faceBookUserID = null;
                // Creates the callback manager before the login call, because the login result
                // arrives later through onActivityResult, which forwards it to mCallbackManager.
                FacebookSdk.sdkInitialize(getApplicationContext());
                mCallbackManager = CallbackManager.Factory.create();

                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

                LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A success without a token or a user ID leaves the chain stopped, with no
                        // message.
                        if (loginResult.getAccessToken()!=null && loginResult.getAccessToken().getUserId()!=null) {
                            faceBookUserID = loginResult.getAccessToken().getUserId();
                            if (faceBookUserID!=null)
                                continueFormSendingAfterOptionalFaceBookInLogin();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Shows the error text only when one exists; in either case the chain
                        // stops and nothing is posted.
                        if (error != null && error.getLocalizedMessage()!=null) {
                            Helpers.showAlert(SendInterviewActivity.this,error.getLocalizedMessage(),getString(R.string.button_ok));
                        }
                    }
                });
            }
        }
        else{
            faceBookUserID = null;
            continueFormSendingAfterOptionalFaceBookInLogin();
        }
    }

    private void continueFormSendingAfterOptionalFaceBookInLogin(){

        // Builds the application body from the ad ID, the non-empty form fields, the optional
        // LinkedIn, Facebook and resume values, and the flagged answers.
        JSONObject applicationJSONObject = new JSONObject();

        try {
            applicationJSONObject.put("ad_id", advertisement.getAdID());

            //if edited text is empty, nothing is added
            if (!firstNameEditText.getText().toString().isEmpty()) applicationJSONObject.put("first_name", firstNameEditText.getText().toString());
            if (!lastNameEditText.getText().toString().isEmpty()) applicationJSONObject.put("last_name", lastNameEditText.getText().toString());
            if (!emailEditText.getText().toString().isEmpty()) applicationJSONObject.put("email", emailEditText.getText().toString());
            // Emptiness here is checked without trimming, so a phone of " " is sent as is; only
            // the first name, last name and email were checked on trimmed text.
            if (!phoneEditText.getText().toString().isEmpty()) applicationJSONObject.put("phone",phoneEditText.getText().toString());
            if (!zipEditText.getText().toString().isEmpty()) applicationJSONObject.put("postal_code", zipEditText.getText().toString());
            if (!cityEditText.getText().toString().isEmpty()) applicationJSONObject.put("city", cityEditText.getText().toString());
            if (!addressEditText.getText().toString().isEmpty()) applicationJSONObject.put("address",addressEditText.getText().toString());
            if (!otherAddressEditText.getText().toString().isEmpty()) applicationJSONObject.put("address2",otherAddressEditText.getText().toString());
            if (!stateEditText.getText().toString().isEmpty()) applicationJSONObject.put("state_or_province",stateEditText.getText().toString());
            if (!countryEditText.getText().toString().isEmpty()) applicationJSONObject.put("country", countryEditText.getText().toString());
            if (!noteEditText.getText().toString().isEmpty()) applicationJSONObject.put("note", noteEditText.getText().toString());

            // LinkedIn values go in only with the switch on, although the previous step may have
            // copied them from preferences whatever the switch state.
            if (linkedInSwitch.isChecked()){
                //add the linkedin info only if checked
                if (linkedInPublicProfileURLString != null){
                    applicationJSONObject.put("linkedin_publicprofile",linkedInPublicProfileURLString);
                }
                if (linkedInProfileID != null) {
                    applicationJSONObject.put("linkedin_id", linkedInProfileID);
                }
            }

            if (faceBookUserID != null){
                applicationJSONObject.put("fb_id",faceBookUserID);
            }

            if (resumeID != null){
                applicationJSONObject.put("cv_id",resumeID);
            }

            //add the selected answers
            JSONArray answersArray = new JSONArray();

            // Each answer whose getDefaultAnswer is true adds one {question_id, answer_id} pair. A
            // question with answers A, B and C where A and C are flagged adds two entries sharing
            // its question ID, and a question with none flagged adds nothing.
            for (AdQuestion oneQuestion : questions) {
                for (AdQuestionAnswer oneAnswer : oneQuestion.getAnswers()) {
                    if (oneAnswer.getDefaultAnswer()) {
                        JSONObject oneAnswerJSONObject = new JSONObject();
                        oneAnswerJSONObject.put("question_id", oneQuestion.getQuestionID());
                        oneAnswerJSONObject.put("answer_id", oneAnswer.getAnswerID());
                        answersArray.put(oneAnswerJSONObject);
                    }
                }
            }

            // "answers" is present even when no answer is flagged, as an empty array.
            applicationJSONObject.put("answers",answersArray);
        }
        catch (JSONException e) {
            // A JSONException is only logged; the body built up to that point is still posted
            // below.
            e.printStackTrace();
        }

        //now we can do the post !
        ServerCommunication serverCommunication = new ServerCommunication(this);
        // The reply decides whether preferences are saved and where the user goes next.
        serverCommunication.call("application/step-2", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                // A reply with "message" counts as success: preferences are saved and the message
                // is shown. A reply without "message" returns to the main screen and saves
                // nothing.
                if(data.has("message")){

                    //if the API call has been successful, add linked in info to preferences
                    SharedPreferences sendApplicationPreferences = getSharedPreferences("com.sylera.geeg.sendapplication", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sendApplicationPreferences.edit();
                    // Saving these lets the next send skip the LinkedIn login and restore the
                    // switches. Android treats a null string value as a removal, so a null ID
                    // leaves the next send asking for the login again whenever the switch is on.
                    editor.putString("linkedIn_publicProfileURL",linkedInPublicProfileURLString);
                    editor.putString("linkedIn_publicProfileID",linkedInProfileID) ;
                    editor.putBoolean("linkedIn_send_switch_state",linkedInSwitch.isChecked());
                    editor.putBoolean("facebook_send_switch_state",faceBookSwitch.isChecked());

                    //add also the resume id and file name if set, else remove the keys
                    if (resumeID != null){
                        editor.putString("resume_ID",resumeID);
                    }
                    else{
                        editor.remove("resume_ID");
                    }
                    if (resumeFileName != null){
                        editor.putString("resume_fileName",resumeFileName);
                    }
                    else{
                        editor.remove("resume_fileName");
                    }

                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background, so the dialog below is not held up.
                    editor.apply();

                    String message = null ;
                    try{
                        message = data.getString("message");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SendInterviewActivity.this);

                        alertDialogBuilder.setMessage(message);
                        // The dialog's OK button is the only path from here to the main screen.
                        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MainContentActivity.goToThisRootFromContext(SendInterviewActivity.this);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                else{
                    //go back to the main activity
                    MainContentActivity.goToThisRootFromContext(SendInterviewActivity.this);
                }
            }

        }, applicationJSONObject);
    }

}
