/*
 * Drives the first step of the advertisement wizard, where the job title, work time and work place
 * are entered. When the view is built, the fields are filled from the activity's shared
 * CreatedAdvertisement and a silent download of work time options starts. Tapping the work time
 * field opens a picker dialog from that list, downloading it first with a spinner if it is not
 * there yet. The country comes from a separate list activity and is returned through
 * onActivityResult. Picker choices are written to the shared model as soon as they are made; typed
 * fields are copied only when the Next menu item passes validation, after which the activity moves
 * on.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.ChooserItem;
import com.sylera.geegjob.models.CreatedAdvertisement;
import com.sylera.geegjob.models.SearchCategoryItem;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewEditAdvertisementScreenOneFragment extends Fragment {

    /**
     * Work time options from the server. This stays null until a download succeeds, and both the
     * click handler and loadWorkChooserItems test that to decide whether to fetch.
     */
    private List<ChooserItem> workTimeChooserItems;
    /**
     * True while a request is in flight, so that a later call cancels the pending request before
     * starting its own.
     */
    private boolean workTimeChooserItemsLoading = false;
    /**
     * Client returned by the running call, kept so that the request can be cancelled.
     */
    private AsyncHttpClient workTimeChooserAsyncHTTPClient;
    private ServerCommunication workTimeChooserItemServerCommunication;

    private TextInputEditText jobTitleEditText;
    private TextInputEditText workTimeEditText;
    private TextInputEditText workPlaceAddressEditText;
    private TextInputEditText workPlaceZipEditText;
    private TextInputEditText workPlaceCityEditText;
    private TextInputEditText workPlaceStateEditText;
    private TextInputEditText workPlaceCountryEditText;

    interface AfterChooserItemDownloadListener{
        void onFinished();
    }

    /**
     * Request code matched in onActivityResult to recognise the country list's result.
     */
    private static final int COUNTRY_REQUESTCODE = 1;

    public static AddNewEditAdvertisementScreenOneFragment newInstance() {
        AddNewEditAdvertisementScreenOneFragment newFragment = new AddNewEditAdvertisementScreenOneFragment();
        return newFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the Next item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_advertismenet_screen_one, container, false);

        jobTitleEditText = view.findViewById(R.id.input_jobtitle);
        workTimeEditText = view.findViewById(R.id.input_worktime);

        // Opens the picker once an on-demand download has stored the list.
        final AddNewEditAdvertisementActivity.AfterChooserItemDownloadListener afterWorkTimeItemDownloadListener = new AddNewEditAdvertisementActivity.AfterChooserItemDownloadListener() {
            @Override
            public void onFinished() {
                showWorkTimePicker();
            }
        };
        workTimeEditText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A missing list means the silent load started in onCreateView has not finished or
                // has failed, so it reloads with a spinner and opens the picker afterwards.
                if(workTimeChooserItems == null){
                    loadWorkChooserItems(true,afterWorkTimeItemDownloadListener);
                }
                else{
                    showWorkTimePicker();
                }
            }
        });
        workPlaceAddressEditText = view.findViewById(R.id.input_jobaddress);
        workPlaceZipEditText = view.findViewById(R.id.input_jobzip);
        workPlaceCityEditText = view.findViewById(R.id.input_jobcity);
        workPlaceStateEditText = view.findViewById(R.id.input_jobstate);
        workPlaceCountryEditText = view.findViewById(R.id.input_jobcountry);
        workPlaceCountryEditText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The list activity is told which category to show; its result arrives in
                // onActivityResult under COUNTRY_REQUESTCODE.
                Intent workPlaceCountryChooserIntent = new Intent(getActivity(), SearchCategoryElementListActivity.class);
                workPlaceCountryChooserIntent.putExtra("title", getString(R.string.registration_placeholder_country));
                workPlaceCountryChooserIntent.putExtra("categoryName", "country");
                startActivityForResult(workPlaceCountryChooserIntent, COUNTRY_REQUESTCODE);
            }
        });

        // The hosting activity must be AddNewEditAdvertisementActivity. Its model keeps the
        // entered values while screens are switched, so the fields are refilled from it each time
        // the view is built.
        CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;

        jobTitleEditText.setText(createdAdvertisement.getJobTitle());
        workPlaceAddressEditText.setText(createdAdvertisement.getWorkPlaceAddress());
        workPlaceCityEditText.setText(createdAdvertisement.getWorkPlaceCity());
        workPlaceCountryEditText.setText(createdAdvertisement.getWorkPlaceCountryString());
        workPlaceZipEditText.setText(createdAdvertisement.getWorkPlaceZip());
        workPlaceStateEditText.setText(createdAdvertisement.getWorkPlaceState());
        workTimeEditText.setText(createdAdvertisement.getWorkTimeString());

        // Background prefetch with no spinner or callback, so the picker can usually open at once
        // when tapped.
        loadWorkChooserItems(false,null);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent currentIntent) {
        super.onActivityResult(requestCode, resultCode, currentIntent);

        if(requestCode == COUNTRY_REQUESTCODE){
            if(resultCode == Activity.RESULT_OK){
                // The country ID and text go into the model right away; validation later checks
                // only the ID.
                SearchCategoryItem resultItem = (SearchCategoryItem) currentIntent.getSerializableExtra("selectedItem");
                ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.setWorkPlaceCountryID(resultItem.getCategoryItemID());
                ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.setWorkPlaceCountryString(resultItem.getCategoryItemText());
                workPlaceCountryEditText.setText(((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.getWorkPlaceCountryString());
            }
        }
    }
    /**
     * Does nothing once the list is loaded. Otherwise it cancels any pending request and starts a
     * new one, so the newest caller's spinner setting and listener win. For example, if the silent
     * load from onCreateView is still running when the user taps, that request is dropped and
     * replaced by one that shows a spinner and opens the picker on success.
     */
    private void loadWorkChooserItems(boolean showSpinner, final AddNewEditAdvertisementActivity.AfterChooserItemDownloadListener finishedListener){

        if(workTimeChooserItems == null){
            // stop the loading if loading is on, but not finished!
            if(workTimeChooserItemsLoading){
                if(workTimeChooserAsyncHTTPClient != null){
                    workTimeChooserAsyncHTTPClient.cancelAllRequests(true);
                    workTimeChooserAsyncHTTPClient = null;
                }
                workTimeChooserItemServerCommunication = null;
            }
            //  start download again
            workTimeChooserItemsLoading = true;
            workTimeChooserItemServerCommunication = new ServerCommunication(getActivity());
            workTimeChooserItemServerCommunication.mShowProgress = showSpinner;
            JSONObject postObject = new JSONObject();
            workTimeChooserAsyncHTTPClient = workTimeChooserItemServerCommunication.call("choosers/worktimes", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    try {
                        // A missing or malformed worktime_list throws JSONException and is routed
                        // to onError. The list stays null, so the next tap retries.
                        JSONArray itemsJSONArray = data.getJSONArray("worktime_list");
                        ArrayList<ChooserItem> newElements = new ArrayList<ChooserItem>();
                        for (int i = 0; i < itemsJSONArray.length(); i++) {
                            JSONObject oneItemJSON = itemsJSONArray.getJSONObject(i);

                            ChooserItem oneItem = new ChooserItem();
                            // Entries that fail to parse are skipped, so 5 entries with 1 bad one
                            // give a list of 4.
                            Boolean objectParseSuccess = oneItem.loadJSON(oneItemJSON);
                            if (objectParseSuccess) {
                                newElements.add(oneItem);
                            }
                        }
                        // The flag is cleared and the list stored before the listener runs,
                        // because showWorkTimePicker reads workTimeChooserItems.
                        workTimeChooserItemsLoading = false;
                        workTimeChooserItems = newElements;
                        if (finishedListener != null)
                            finishedListener.onFinished();
                    }catch (JSONException e) {
                        e.printStackTrace();
                        onError(-1, e.getMessage());
                    }

                }
                @Override
                public void onError(int errorCode, String errorMessage){
                    super.onError(errorCode, errorMessage);
                    // loading stopped
                    workTimeChooserItemsLoading = false;
                    // The list stays null, so the next tap on the field starts a fresh download.
                    Helpers.showAlert(getActivity(), getString(R.string.err_msg_couldnot_download_worktime_list), getString(R.string.button_ok));
                }

            },postObject);
        }
    }
    /**
     * Must be called only when workTimeChooserItems is non-null. It shows the options in a
     * ListView inside an AlertDialog; with an empty list only the cancel button is usable.
     */
    private void showWorkTimePicker(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_advertisement_worktime);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ListView modeList = new ListView(getActivity());
        // Array copy, so the click handler can map a list position straight to its item.
        final ChooserItem[] itemsArray =  workTimeChooserItems.toArray(new ChooserItem[workTimeChooserItems.size()]);
        ChooserItemListAdapter adapter = new ChooserItemListAdapter(getActivity(),
                android.R.layout.simple_list_item_1, itemsArray);
        modeList.setAdapter(adapter);
        builder.setView(modeList);
        // The dialog is built before the item listener is set, so that the listener can close it.
        final Dialog dialog = builder.create();

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an item stores its ID and name in the model at once and shows the name
                // in the field.
                ChooserItem selected = itemsArray[position];
                ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.setWorkTimeID(selected.getItemID());
                ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.setWorkTimeString(selected.getItemName());
                workTimeEditText.setText(((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.getWorkTimeString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void validateAndGoToNextScreen() {

        // Holds the message of the first failed check. Checks run in the order title, work time,
        // city, country, so with an empty title and no country only the title error is shown.
        // Whitespace-only text counts as empty because of the trim, though saved text is not
        // trimmed.
        String errorMessage = null;

        // Check Job Title
        if(jobTitleEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_jobtitle);
            Helpers.requestFocus(getActivity(), jobTitleEditText);
        }
        // check Worktime
        else if(((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.getWorkTimeID() == null) {
            // Work time and country are checked on the model's IDs, not on the text fields, since
            // only the pickers set them; no focus is requested for them.
            errorMessage = getString(R.string.err_msg_missing_worktime);
        }
        // check city
        else if(workPlaceCityEditText.getText().toString().trim().isEmpty()) {
            errorMessage = getString(R.string.err_msg_missing_city);
            Helpers.requestFocus(getActivity(), workPlaceCityEditText);
        }
        // check country
        else if(((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement.getWorkPlaceCountryID() == null) {
            errorMessage = getString(R.string.err_msg_missing_country);
        }

        if(errorMessage != null){
            Helpers.showAlert(getActivity(), errorMessage, getString(R.string.button_ok));
        }
        else{
            // Typed fields reach the model only here, after all checks pass; address, zip and
            // state are saved even when empty.
            CreatedAdvertisement createdAdvertisement = ((AddNewEditAdvertisementActivity)getActivity()).createdAdvertisement;
            createdAdvertisement.setJobTitle(jobTitleEditText.getText().toString());
            createdAdvertisement.setWorkPlaceAddress(workPlaceAddressEditText.getText().toString());
            createdAdvertisement.setWorkPlaceZip(workPlaceZipEditText.getText().toString());
            createdAdvertisement.setWorkPlaceCity(workPlaceCityEditText.getText().toString());
            createdAdvertisement.setWorkPlaceState(workPlaceStateEditText.getText().toString());
            // the work place country is stored when it is chosen, in onActivityResult

            ((AddNewEditAdvertisementActivity)getActivity()).goToNextScreen();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This menu's Next item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_add_advertisement, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
            // Returning true consumes the Next click; any other item falls through to the default
            // handling.
            case R.id.action_menu_next: {
                validateAndGoToNextScreen();
                toReturn = true;
                break;
            }
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
}
