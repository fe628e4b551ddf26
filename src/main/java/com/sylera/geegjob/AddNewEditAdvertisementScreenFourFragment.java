/*
 * Runs the final screen of the create-or-edit job advertisement flow: it collects an expiration
 * date and a question list, shows the user's credit balance and the priority price, and sends the
 * advertisement to the server. All form state lives in the hosting
 * AddNewEditAdvertisementActivity's createdAdvertisement object, which this fragment reads and
 * updates; the activity's editMode flag chooses between creating and saving. onCreateView wires
 * the views, fills in a default expiration, starts a background balance download and renders the
 * current values. The date picker, the question-list chooser result and the prioritize switch each
 * write into the shared object, and updateDisplayValues then refreshes the text fields. Uploading
 * validates first, then builds a JSON body, and on success finishes the activity with RESULT_OK.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.CreatedAdvertisement;
import com.sylera.geegjob.models.QuestionList;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewEditAdvertisementScreenFourFragment extends Fragment {

    /**
     * Used only for display: it fills the placeholder in the priority price text, while the upload
     * sends just flag_priority.
     */
    private final int advertisementPrice = 100;


    /**
     * Days after the current moment that bound the expiration date; setupMaximumCalendar adds it
     * to now, so opening the picker on the 10th of a month allows dates up to the 25th.
     */
    private final int maximumAdvertisementExpirationDay = 15;
    private Button uploadButton;
    private TextInputEditText validityEditText;
    /**
     * Rebuilt each time the date picker opens, so the upper bound follows the current day rather
     * than the moment the view was created; also supplies the default expiration.
     */
    private Calendar maximumCalendar;
    /**
     * The "M-" style means a medium date with no time part, printed in the device's default zone,
     * for the validity field.
     */
    private final DateTimeFormatter displayDateFormatter = DateTimeFormat.forStyle("M-").withZone(DateTimeZone.getDefault());
    private ServerCommunication uploadAdvertisementCommunication;
    private TextInputEditText questionListEditText;
    /**
     * Stays null until a credit download succeeds; setupBalanceTextView shows "?" while it is
     * null.
     */
    private Integer balance = null;
    private TextView balanceDescriptionTextView;
    private TextView priceDescriptionTextView;
    private Switch prioritizeSwitch;
    /**
     * Non-null only while a balance request is pending; downloadCurrentBalance skips starting
     * another one in that case, and both callbacks clear it.
     */
    private ServerCommunication balanceServerCommunication;
    /**
     * Copied from the activity in onCreateView; it switches the button label, chooses which price
     * layout is shown, and lets the date picker reach two days into the past.
     */
    private boolean editMode = false;
    private TextView yourAdPrioritizedUntilTextView;
    private LinearLayout unPrioritizedPriceContainerLayout;
    private LinearLayout prioritizedPriceContainerLayout;

    public AddNewEditAdvertisementScreenFourFragment() {
    }

    public static AddNewEditAdvertisementScreenFourFragment newInstance() {
        AddNewEditAdvertisementScreenFourFragment fragment = new AddNewEditAdvertisementScreenFourFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The validity and question-list fields are filled through click handlers, so the soft
        // keyboard is kept hidden on this screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_advertisement_screen_four, container, false);
        prioritizedPriceContainerLayout = view.findViewById(R.id.prioritizedPriceContainerLayout);
        unPrioritizedPriceContainerLayout = view.findViewById(R.id.unPrioritizedPriceContainerLayout);
        yourAdPrioritizedUntilTextView = view.findViewById(R.id.yourAdPrioritizedUntilTextView);
        validityEditText = view.findViewById(R.id.input_validity);
        validityEditText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDatePickerDialog();
            }
        });
        uploadButton = view.findViewById(R.id.button_upload);
        uploadButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                validateAndUploadAdvertisement();
            }
        });

        // editMode is set only when the host is AddNewEditAdvertisementActivity and its own flag
        // is true; any other host leaves it false.
        if (getActivity() instanceof  AddNewEditAdvertisementActivity && ((AddNewEditAdvertisementActivity)getActivity()).editMode){
            this.editMode = true;
        }

        questionListEditText = view.findViewById(R.id.input_questionList);
        questionListEditText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showLanguageChooser();
            }
        });

        priceDescriptionTextView  = view.findViewById(R.id.priceDescriptionTextView);
        // The price is formatted into the string resource's placeholder.
        priceDescriptionTextView.setText(String.format(getString(R.string.new_advertisement_prioritized_ad_price), advertisementPrice));

        balanceDescriptionTextView = view.findViewById(R.id.balanceDescriptionTextView);
        prioritizeSwitch = view.findViewById(R.id.prioritizeSwitch);

        // Runs before any download has completed, so the balance first appears as "?".
        setupBalanceTextView();

        setupMaximumCalendar();

        final CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;
        // An advertisement with no expiration yet gets the latest allowed date, today plus 15
        // days, so the validity field is not empty on first display.
        if (createdAdvertisement.getAdvertisementExpirationDate() == null){
            createdAdvertisement.setAdvertisementExpirationDate(maximumCalendar.getTime());
        }
        // The stored choice is applied before the listener is attached, so restoring it does not
        // write back into the model.
        prioritizeSwitch.setChecked(createdAdvertisement.isWantsToPrioritize());
        prioritizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                createdAdvertisement.setWantsToPrioritize(isChecked);
            }
        });

        if (editMode){
            uploadButton.setText(R.string.btn_edit_advertisement_save_advertisement);
            // For an already prioritized ad, the prioritized-until text replaces the price.
            // Otherwise both layouts keep the visibility the layout file gives them.
            if (createdAdvertisement.isPrioritized()){
                yourAdPrioritizedUntilTextView.setText(String.format(getString(R.string.ad_edit_ad_prioritized_until_placeholder), createdAdvertisement.prioritizedUntilDateAsString()));
                unPrioritizedPriceContainerLayout.setVisibility(View.GONE);
                prioritizedPriceContainerLayout.setVisibility(View.VISIBLE);
            }
        }else {
            yourAdPrioritizedUntilTextView.setText(null);
            prioritizedPriceContainerLayout.setVisibility(View.GONE);
            unPrioritizedPriceContainerLayout.setVisibility(View.VISIBLE);
        }

        // The balance arrives asynchronously and updates its own text view. updateDisplayValues
        // fills the date and question-list fields from the shared object right away.
        downloadCurrentBalance();
        updateDisplayValues();

        return view;
    }

    private void showLanguageChooser() {
        Intent languageChooserIntent = new Intent(getActivity(), APILanguageChooserActivity.class);
        // The extra tells the chooser it is picking a question list; the selection returns to
        // onActivityResult under the "questionList" key.
        languageChooserIntent.putExtra("calledForQuestionListChooser", true);
        startActivityForResult(languageChooserIntent, REQUEST_CODE_APILANGUAGELISTCHOOSER);
    }

    /**
     * Checks run in order and only the first problem is reported. The date is checked through the
     * field's text, and the question list through the model.
     */
    private void validateAndUploadAdvertisement() {
        String errorMsg = null;

        //Check if date is set
        //Check if questionlist is selected
        if (validityEditText.getText().toString().trim().isEmpty()){
            errorMsg = getString(R.string.err_msg_missing_validity);
        }else if (((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.getQuestionList() == null){
            errorMsg = getString(R.string.err_msg_missing_questionlist);
        }

        if (errorMsg != null) {
            Helpers.showAlert(getActivity(), errorMsg, getString(R.string.button_ok));
        }else {
            uploadAdvertisement();
        }

    }

    private void uploadAdvertisement() {
        CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;

        JSONObject jsonParams = new JSONObject();
        // "ad-new" is the default endpoint; in edit mode the request goes to "ad-save" and also
        // carries ad_id.
        String functionName = "ad-new";
        try {
            if (getActivity() instanceof  AddNewEditAdvertisementActivity && ((AddNewEditAdvertisementActivity)getActivity()).editMode) {
                jsonParams.put("ad_id", createdAdvertisement.getAdvertisementID());
                functionName = "ad-save";
            }
            jsonParams.put("position", createdAdvertisement.getJobTitle());
            jsonParams.put("worktime", createdAdvertisement.getWorkTimeString());
            jsonParams.put("worktime_id", createdAdvertisement.getWorkTimeID());
            jsonParams.put("address", createdAdvertisement.getWorkPlaceAddress());
            jsonParams.put("address_postalcode", createdAdvertisement.getWorkPlaceZip());
            jsonParams.put("address_city", createdAdvertisement.getWorkPlaceCity());
            jsonParams.put("address_state_or_province", createdAdvertisement.getWorkPlaceState());
            jsonParams.put("address_country_id", createdAdvertisement.getWorkPlaceCountryID());
            jsonParams.put("address_country", createdAdvertisement.getWorkPlaceCountryString());
            jsonParams.put("company_name", createdAdvertisement.getAdvertiserName());
            // The logo keys are left out entirely when the advertisement has no logo.
            if (createdAdvertisement.getLogo() != null){
                jsonParams.put("logo_url", createdAdvertisement.getLogo().getLogoURL());
                jsonParams.put("logo_id", createdAdvertisement.getLogo().getLogoID());
            }
            jsonParams.put("description", createdAdvertisement.getJobDetailText());
            jsonParams.put("expiration", createdAdvertisement.expirationDateAsString());
            jsonParams.put("ql_id", createdAdvertisement.getQuestionList().getQuestionListID());
            jsonParams.put("flag_priority", createdAdvertisement.isWantsToPrioritize());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        uploadAdvertisementCommunication = new ServerCommunication(getActivity());
        // On success a confirmation dialog is shown. Its OK button dismisses it, sets RESULT_OK on
        // the activity and finishes it, which ends the whole flow.
        uploadAdvertisementCommunication.call(functionName, new OnCommunicationReady()
        {
            public void onReady(JSONObject jsonObj)
            {
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext());
                String message = getString(R.string.message_ok_upload_newadvertisement);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        });
                final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }, jsonParams);
    }

    /**
     * Matches the request started in showLanguageChooser, so onActivityResult can recognise the
     * chooser's reply.
     */
    private final int REQUEST_CODE_APILANGUAGELISTCHOOSER = 1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_APILANGUAGELISTCHOOSER){
            // A cancelled result, or one without a "questionList" extra, leaves the previously
            // chosen list unchanged.
            if (resultCode == Activity.RESULT_OK && data.hasExtra("questionList")){
                QuestionList selectedQuestionList = (QuestionList) data.getSerializableExtra("questionList");
                ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.setQuestionList(selectedQuestionList);
                updateDisplayValues();
            }
        }
    }

    /**
     * Starts from the current moment, so the time of day carries over; for example, 10:00 today
     * becomes 10:00 fifteen days later.
     */
    private void setupMaximumCalendar() {
        Date maximumDate = new Date();
        maximumCalendar = Calendar.getInstance();
        maximumCalendar.setTime(maximumDate);
        maximumCalendar.add(Calendar.DATE, maximumAdvertisementExpirationDay);
    }

    private void showDatePickerDialog(){
        final CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;
        setupMaximumCalendar();
        Date minimumDate = new Date();
        Calendar minimumCalendar = Calendar.getInstance();
        minimumCalendar.setTime(minimumDate);
        // In edit mode the lower bound moves two days back, e.g. to the 8th when today is the
        // 10th; new ads cannot pick a date before today.
        if (editMode) minimumCalendar.add(Calendar.DAY_OF_YEAR, -2);
        Calendar pickerCalendar = Calendar.getInstance();
        Date initDate = new Date();
        // The picker opens on the stored expiration, or on the maximum date when none is set.
        if (createdAdvertisement.getAdvertisementExpirationDate() != null){
            initDate = createdAdvertisement.getAdvertisementExpirationDate();
            pickerCalendar.setTime(initDate);
        }else{
            pickerCalendar = maximumCalendar;
        }
        DatePickerDialog fromDatePickerDialog;
        fromDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // Calendar.getInstance keeps the current time of day; only the year, month and day
                // are replaced. The month is zero-based, as DatePicker delivers it.
                newDate.set(year, monthOfYear, dayOfMonth);
                createdAdvertisement.setAdvertisementExpirationDate(newDate.getTime());
                updateDisplayValues();
            }

        }, pickerCalendar.get(Calendar.YEAR), pickerCalendar.get(Calendar.MONTH), pickerCalendar.get(Calendar.DAY_OF_MONTH));
        // DatePicker bounds are given in epoch milliseconds, taken from the two calendars.
        fromDatePickerDialog.getDatePicker().setMinDate(minimumCalendar.getTime().getTime());
        fromDatePickerDialog.getDatePicker().setMaxDate(maximumCalendar.getTime().getTime());
        fromDatePickerDialog.show();
    }

    private void downloadCurrentBalance(){
        if (balanceServerCommunication == null){
            balanceServerCommunication = new ServerCommunication(getContext());
            balanceServerCommunication.mShowProgress = false;
            JSONObject jsonParams = new JSONObject();
            balanceServerCommunication.call("credit/get-credit-info", new OnCommunicationReady()
            {
                @Override
                public void onReady(JSONObject jsonObj)
                {
                    // A response without "credit" leaves the balance unchanged; a value that
                    // cannot be read as an int throws and is only printed.
                    if (jsonObj.has("credit")){
                        try {
                            balance = jsonObj.getInt("credit");
                            setupBalanceTextView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing the reference lets a later downloadCurrentBalance call start a
                    // fresh request.
                    balanceServerCommunication = null;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    balanceServerCommunication = null;
                }
            }, jsonParams);
        }
    }

    private void updateDisplayValues() {
        CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;
        // A missing expiration clears the field, and so does a question list that is absent or
        // untitled for its field, so stale text is not shown.
        if (createdAdvertisement.getAdvertisementExpirationDate() != null){
            DateTime expirationDateTime = new DateTime(createdAdvertisement.getAdvertisementExpirationDate());
            validityEditText.setText(displayDateFormatter.print(expirationDateTime));
        }else{
            validityEditText.setText(null);
        }
        if (createdAdvertisement.getQuestionList() != null && createdAdvertisement.getQuestionList().getQuestionListTitle() != null){
            questionListEditText.setText(createdAdvertisement.getQuestionList().getQuestionListTitle());
        }else{
            questionListEditText.setText(null);
        }
    }

    private void setupBalanceTextView(){
        String balanceString = "?";
        if (balance != null) {
            balanceString = String.valueOf(balance);
        }
        // getString needs the fragment to be attached to an activity, so a balance reply that
        // arrives after detaching does not update the text.
        if (getActivity() != null){
            balanceDescriptionTextView.setText(String.format(getString(R.string.new_advertisement_your_balance), balanceString));
        }
    }
}
