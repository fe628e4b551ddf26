/*
 * Second step of sharing an advertisement's candidates: it gathers e-mail recipients and sends
 * them, with the chosen share options, to the server's "candidate-share" call. onCreate reads the
 * advertisement and the excluded share options from the intent, binds contactList to a
 * RecyclerView adapter and starts a credit/premium request that fills the list header. Recipients
 * are added from the menu, first through an e-mail picker, then a contact picker gated by a
 * READ_CONTACTS check, and finally a typed-address dialog. Every one of these paths ends in
 * addSharedContactDataToListIfNotExists, which skips duplicate addresses. The adapter's send
 * button runs checkThenSendForm, which reads the list back from the adapter, builds the JSON
 * request and finishes with RESULT_OK once the server answers.
 */
package com.sylera.geegjob;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.CandidateFilterShareOption;
import com.sylera.geegjob.models.SharedContactData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidateSharePartTwoActivity extends AppCompatActivity {
    /**
     * Request codes for the two picker flows, which onActivityResult tells apart; the permission
     * code also has the value 1 but is only read in onRequestPermissionsResult, so it does not
     * clash with the e-mail picker code.
     */
    private static final int EMAILONLY_PICKER_RESULT = 1;
    private static final int CONTACT_PICKER_RESULT = 2;
    private static final int PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS = 1;

    private Advertisement advertisement;
    /**
     * Share options passed in by the previous screen; checkThenSendForm treats them as excluded
     * and sends every other option.
     */
    ArrayList<CandidateFilterShareOption> filterShareOptionList = new ArrayList<>();
    /**
     * Recipients shown by the adapter; checkThenSendForm replaces this reference with the
     * adapter's own list before sending.
     */
    List<SharedContactData> contactList = new ArrayList<>();

    private RecyclerView recyclerView;

    /**
     * Non-null only while a credit request is running, which keeps downloadCurrentBalance from
     * starting a second one.
     */
    private ServerCommunication balanceServerCommunication;
    /**
     * Null means not yet known; the header then shows "?" for the balance and leaves out the
     * premium line.
     */
    private Integer balance = null;
    private DateTime premiumUntilDateTime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_only);


        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_candidate_share);

        // When the extra is absent, advertisement stays null.
        if (getIntent().hasExtra("advertisement")){
            advertisement = (Advertisement) getIntent().getSerializableExtra("advertisement");
        }

        // The instanceof test guards the unchecked cast; without a list extra the empty default
        // stays, so no option counts as excluded.
        if (getIntent().hasExtra("shareOptions") && getIntent().getSerializableExtra("shareOptions") instanceof List){
            filterShareOptionList = (ArrayList<CandidateFilterShareOption>) getIntent().getSerializableExtra("shareOptions");
        }


        // The adapter below is constructed with this instance, and new contacts are added to it
        // before the adapter is refreshed.
        contactList = new ArrayList<>();

        recyclerView = findViewById(R.id.recyleView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        CandidateSharePartTwoAdapter adapter = new CandidateSharePartTwoAdapter(contactList, this, recyclerView);

        // The send button lives inside the adapter's rows, so the activity hooks in through this
        // listener to validate and submit.
        adapter.setButtonClickListener(new CandidateSharePartTwoClickListener() {
            @Override
            void onClickOnSendButton() {
                super.onClickOnSendButton();

                checkThenSendForm();
            }
        });

        recyclerView.setAdapter(adapter);

        // The header is built at once with unknown values and rebuilt when the credit request
        // returns.
        setupHeaderViewText();
        downloadCurrentBalance();
    }

    private void downloadCurrentBalance(){
        // Both callbacks clear the reference, so a later call can fetch again after success or
        // failure.
        if (balanceServerCommunication == null){
            balanceServerCommunication = new ServerCommunication(this);
            // No progress indicator, so the fetch runs quietly in the background.
            balanceServerCommunication.mShowProgress = false;
            JSONObject functionParameters = new JSONObject();

            balanceServerCommunication.call("credit/get-credit-info", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    // A missing or non-integer "credit" leaves balance unchanged, which is null on
                    // first load.
                    if (data.has("credit")){
                        try {
                            balance = data.getInt("credit");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (data.has("premium_until")){
                        try {
                            String premiumUntilDateTimeString = Helpers.getStringFromJSONObject(data, "premium_until");
                            // An empty string keeps premiumUntilDateTime null, and a date the
                            // server formatter cannot parse is dropped silently.
                            if (premiumUntilDateTimeString != null && premiumUntilDateTimeString.length() > 0){
                                try {
                                    premiumUntilDateTime = Helpers.serverDateTimeFormatter.parseDateTime(premiumUntilDateTimeString);
                                } catch (Exception e) {

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Refresh the header with whatever values were obtained.
                    setupHeaderViewText();
                    balanceServerCommunication = null;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    balanceServerCommunication = null;
                }
            }, functionParameters);
        }
    }


    /**
     * Assembles the header from the base text, the premium-feature notice, an optional
     * premium-until line and the balance, then pushes it into the adapter. Before an adapter is
     * attached it does nothing.
     */
    private void setupHeaderViewText(){
        CandidateSharePartTwoAdapter adapter = (CandidateSharePartTwoAdapter) recyclerView.getAdapter();

        if (adapter != null){
            String headerString = getString(R.string.candidate_share_part_two_header);


            headerString += "\n\n";
            //premium notice, balance
            headerString += getString(R.string.headertext_premium_feature_sharing);

            // A premium line appears only when a date is known; the no-subscription text is
            // appended only if that date formats to null, so with no date at all neither line is
            // added.
            if (premiumUntilDateTime != null){
                String premiumUntilDateTimeDisplayString = Helpers.premiumUntildisplayDateFormatter.print(premiumUntilDateTime);
                if (premiumUntilDateTimeDisplayString != null){
                    headerString += "\n";

                    String addText = getString(R.string.registration_placeholder_premium_until) + ": "
                            + premiumUntilDateTimeDisplayString;

                    headerString += addText + "\n";
                } else {
                    headerString += getString(R.string.you_have_no_premium_service_subscription_text);
                    headerString += "\n";
                }
            }

            // For example, balance 12 gives "12" in the format string, while a null balance gives
            // "?".
            String balanceString = "?";
            if (balance != null){
                balanceString = String.valueOf(balance);
            }

            headerString += "\n";

            headerString += String.format(getString(R.string.new_advertisement_your_balance), balanceString);

            adapter.headerString = headerString;
            // A full data-set refresh, because the header is drawn as part of the list.
            adapter.notifyDataSetChanged();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_candidate_share_two, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the items handled here; other items defer to the superclass result.
        boolean ret = true;

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_menu_new_address:
                addAddressClicked();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The e-mail picker returns a Uri to one e-mail data row, which is queried for its address
        // and display name.
        if (requestCode == EMAILONLY_PICKER_RESULT
                && resultCode == RESULT_OK) {

            Cursor c = null;
            try {
                Uri emailUri = data.getData();

                // Query the contact
                c = getContentResolver().query(emailUri, null, null, null, null);
                if (c != null) {
                    // Only the first row of the result is read.
                    c.moveToFirst();
                    // We have successfully picked an email and here is our email:
                    int emailIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    int nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                    String email = c.getString(emailIdx);
                    String name = c.getString(nameIdx);

                    SharedContactData addedContactData = new SharedContactData();
                    // A row without an address adds nothing; a missing or empty name is stored as
                    // "".
                    if (email != null){
                        addedContactData.setEmail(email);
                        if (name != null && name.length() > 0){
                            addedContactData.setName(name);
                        } else {
                            addedContactData.setName("");
                        }
                        addSharedContactDataToListIfNotExists(addedContactData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close the cursor
                if (c != null) {
                    c.close();
                }
            }
        } else if (requestCode == CONTACT_PICKER_RESULT
                && resultCode == RESULT_OK) {
            try {
                Uri result = data.getData();

                // get the contact id from the Uri
                String id = result.getLastPathSegment();

                String name = "";
                List<String> emailList = new ArrayList<>();
                // query for everything email
                Cursor emailCur =  getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{ id }, null);

                if (emailCur != null) {

                    // loop through cursor
                    while (emailCur.moveToNext()) {

                        // get email
                        String email = emailCur.getString(
                                emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        // Overwritten on each row, so the display name of the last row is used.
                        name = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

                        emailList.add(email);
                    }

                    emailCur.close();

                    // One address is added directly, several open a choice dialog, and none opens
                    // the typed-address dialog.
                    if (emailList.size() == 1){
                        String emailAddress = emailList.get(0);
                        SharedContactData contactData = new SharedContactData();
                        contactData.setName(name);
                        contactData.setEmail(emailAddress);
                        addSharedContactDataToListIfNotExists(contactData);

                    } else if (emailList.size() > 0){

                        // Final copies let the dialog listener capture the name and list.
                        final String contactName = name;

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        final CharSequence[] emails = emailList.toArray(new CharSequence[emailList.size()]);

                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.setItems(emails, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String emailAddress = emailList.get(which);
                                SharedContactData contactData = new SharedContactData();
                                contactData.setName(contactName);
                                contactData.setEmail(emailAddress);
                                addSharedContactDataToListIfNotExists(contactData);
                            }
                        });
                        builder.show();

                    } else {
                        // no email address found, let the user type one
                        showInputDialogForEmailAddressThenAdd();
                    }
                }
            } catch (Exception e) {
                // Any exception, for example a query refused for lack of contact access or a null
                // result, falls back to typing the address.
                showInputDialogForEmailAddressThenAdd();
            }
        }
    }

    private void addSharedContactDataToListIfNotExists( SharedContactData contactData){
        boolean addedBefore = false;

        for (SharedContactData oneContactData : contactList) {
            if (oneContactData.getEmail().equals(contactData.getEmail())){
                addedBefore = true;
                break;
            }
        }

        if (!addedBefore){
            contactList.add(contactData);

            CandidateSharePartTwoAdapter adapter = (CandidateSharePartTwoAdapter) recyclerView.getAdapter();
            adapter.refreshListWithData(contactList, false);
        }
    }

    /**
     * Tries the e-mail-only picker first by setting the e-mail content type; if no app handles it,
     * the fallback goes through the permission check, because the contact picker path queries
     * e-mail rows itself.
     */
    private void addAddressClicked(){
        Intent emailOnlyPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        emailOnlyPickerIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        try {
            startActivityForResult(emailOnlyPickerIntent, EMAILONLY_PICKER_RESULT);
        } catch (ActivityNotFoundException e){
            checkForContactPermissionsOrShowContactChooser();
        }

    }


    /**
     * An explanation dialog is shown before the system request when a reason was collected; the
     * request itself is made only when permissionsList is non-empty, and an empty list opens the
     * contact chooser directly.
     */
    private void checkForContactPermissionsOrShowContactChooser(){
        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();

        if (!Helpers.addPermission(this, permissionsList, Manifest.permission.READ_CONTACTS)){
            permissionsNeeded.add(getString(R.string.function_needs_access_contacts));
        }

        if(permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                String message = getString(R.string.function_needs_access_to_hardware) + "\n";
                for (int i = 0; i < permissionsNeeded.size(); i++)
                {
                    message = message + "\n" + permissionsNeeded.get(i);
                }

                message = message + "\n\n" + getString(R.string.contact_chooser_permission_reason);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                ActivityCompat.requestPermissions(CandidateSharePartTwoActivity.this,
                                        permissionsList.toArray(new String[permissionsList.size()]),
                                        PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS);
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // Return here, because the permission request is made from the dialog's OK button
                // instead.
                return;
            }
            ActivityCompat.requestPermissions(this,permissionsList.toArray(new String[permissionsList.size()]),PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS);
        } else {
            showContactChooserAfterPermissionCheck();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS:{
                // READ_CONTACTS starts as granted, and entries in the result arrays override it;
                // if the arrays are empty, the chooser is opened, and a later query failure falls
                // back to typed input.
                Map<String, Integer> perms = new HashMap<String, Integer>();

                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED){
                    showContactChooserAfterPermissionCheck();
                } else if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    Helpers.showAlert(this, getString(R.string.error_need_contact_permission_to_use_feature), getString(R.string.button_ok));
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

    }

    /**
     * No permission check here; callers reach this only after the check or after a grant.
     */
    private void showContactChooserAfterPermissionCheck(){
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
        } catch (ActivityNotFoundException e) {
            showInputDialogForEmailAddressThenAdd();
        }
    }

    /**
     * Fallback when no picker is available or no address was found: any non-empty text is stored
     * as both the name and the e-mail.
     */
    private void showInputDialogForEmailAddressThenAdd() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.candidate_share_email_picker_fallback_pleasetype_email);

        final EditText emailEditText = new EditText(this);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(emailEditText);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = emailEditText.getText().toString();
                if (email.length() > 0){
                    SharedContactData addedContactData = new SharedContactData();
                    addedContactData.setName(email);
                    addedContactData.setEmail(email);
                    addSharedContactDataToListIfNotExists(addedContactData);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard as soon as the dialog opens, so the user can type right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Sends the recipient list after checking that at least one recipient exists; the list comes
     * from the adapter, whose entries also carry each recipient's evaluation-visibility flag.
     */
    private void checkThenSendForm(){
        CandidateSharePartTwoAdapter adapter = (CandidateSharePartTwoAdapter) recyclerView.getAdapter();
        contactList = adapter.getContactDataList();

        if (contactList == null || contactList.size() == 0){
            Helpers.showAlert(this, getString(R.string.error_candidate_share_part_two_add_email), getString(R.string.button_ok));
            return;
        }

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("ad_id", advertisement.getAdID());

            JSONArray sharingDataJSONArray = new JSONArray();
            for (SharedContactData oneContactData : contactList) {
                JSONObject oneContactDataJSONObject = new JSONObject();

                oneContactDataJSONObject.put("email", oneContactData.getEmail());
                oneContactDataJSONObject.put("can_show_evaluation", oneContactData.isCanSeeOtherPeoplesEvaluation());
                sharingDataJSONArray.put(oneContactDataJSONObject);
            }

            // Always true here, since an empty list returned above.
            if (sharingDataJSONArray.length() > 0){
                parameters.put("sharing_data", sharingDataJSONArray);
            }

            ArrayList<String> filterApiNames = new ArrayList<>();

            // Sends the complement of the excluded options, compared by API string. For example,
            // if all options are A, B and C and B was passed in, sharing_type is ["A","C"]. If
            // every option is excluded, the key is omitted.
            for (CandidateFilterShareOption oneOption : CandidateFilterShareOption.allFilterShareOptions(this)) {
                boolean found = false;
                for (CandidateFilterShareOption oneFilteredOutOption : filterShareOptionList) {
                    if (oneFilteredOutOption.getAPIRequestString().equals(oneOption.getAPIRequestString())) {
                        found = true;
                        break;
                    }
                }

                if (!found){
                    filterApiNames.add(oneOption.getAPIRequestString());
                }
            }

            JSONArray sharingTypesJSONArray = new JSONArray(filterApiNames);
            if (sharingTypesJSONArray.length() > 0){
                parameters.put("sharing_type", sharingTypesJSONArray);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and the request still goes out with whatever fields
            // were filled before it.
            e.printStackTrace();
        }

        ServerCommunication communication = new ServerCommunication(this);
        communication.call("candidate-share", new OnCommunicationReady() {
            @Override
            public void onReady(final JSONObject data) {
                // A server message is shown first, and its OK button closes the screen with
                // RESULT_OK. Without a message, the screen closes at once. Errors are left to the
                // default onError of OnCommunicationReady, since it is not overridden here.
                if (data != null && data.has("message")){
                    try {
                        String message = data.getString("message");

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CandidateSharePartTwoActivity.this);
                        alertDialogBuilder.setMessage(message);
                        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();

                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }, parameters);
    }
}
