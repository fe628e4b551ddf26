/*
 * Shows the advertisements fetched from "advertisement/list-advertiser" and handles the actions on
 * each row. onCreateView sets up paged loading on the base list fragment, builds the adapter over
 * the shared listElements, connects the row click and the swipe buttons, and then starts the first
 * load. A row click opens the candidate list. Edit and duplicate both fetch the full advertisement
 * through "ad-get-edit" and open the same editor activity, while delete asks for confirmation
 * before calling "ad-delete". Edit, duplicate and delete are ignored while the loading flag is
 * set, and a RESULT_OK from the editor reloads the list from the start.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.CreatedAdvertisement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdvertisementListFragment extends GeneralGEEGListFragment<Advertisement> {

    /**
     * Request codes matched in onActivityResult. Duplicate also uses the edit code, so both
     * trigger the same reload.
     */
    private final int REQUEST_CODE_NEW_ADVERTISEMENT = 1;
    private final int REQUEST_CODE_EDIT_ADVERTISEMENT = 2;
    /**
     * Holds the most recent edit or duplicate request; each new press replaces it with a fresh
     * ServerCommunication.
     */
    private ServerCommunication editAdvertisementServerCommunication;

    public MyAdvertisementListFragment() {}

    public static MyAdvertisementListFragment newInstance() {
        MyAdvertisementListFragment fragment = new MyAdvertisementListFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the add-advertisement action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  super.onCreateView(inflater, container, savedInstanceState);

        // The endpoint, the empty base parameters and the paging parameter name are set here,
        // before loadListObjects(true) below starts the first load.
        functionURL = "advertisement/list-advertiser";
        functionParameters = new JSONObject();
        serialParameterName = "last_ad_serial";

        // Init adapter
        mAdapter = new MyAdvertisementListAdapter(listElements, getContext(), recyclerView);
        // The adapter is built over listElements, so the fragment and the adapter work on the same
        // list object.
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The clicked position indexes the adapter's list directly.
                final Advertisement currentAdvertisement = mAdapter.itemList.get(position);

                // Start candidate list
                Intent candidatesIntent = new Intent(getActivity(), CandidateListActivity.class);
                // Passing the Advertisement as an extra requires it to be Serializable or
                // Parcelable.
                candidatesIntent.putExtra("advertisement", currentAdvertisement);
                startActivity(candidatesIntent);

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        ((MyAdvertisementListAdapter)mAdapter).setSwipeListener(new AdvertisementListSwipeListener() {
            @Override
            public void onAdvertisementEditSwipeButtonPressed(Advertisement advertisement, int position) {
                editAdvertisementAtPosition(advertisement, position);
            }

            public void onAdvertisementDuplicateSwipeButtonPressed(Advertisement advertisement, int position) {
                duplicateAdvertisement(advertisement);
            }

            @Override
            public void onAdvertisementDeleteSwipeButtonPressed(Advertisement advertisement, int position) {
                confirmDeleteAdvertisementAtPosition(advertisement, position);
            }
        });

        loadListObjects(true);

        return view;
    }

    @Override
    protected List<Advertisement> getItemsFromJSON(JSONObject data) {
        // Returns null when "ad_list" is missing or any element fails to parse, so a bad page is
        // dropped as a whole rather than returned partly parsed.
        List<Advertisement> newAdvertisements = null;
        try {
            JSONArray advertisementsArray = data.getJSONArray("ad_list");
            newAdvertisements = new ArrayList<>();
            for (int i = 0; i < advertisementsArray.length(); i++) {
                JSONObject oneAdvertisementJSON = advertisementsArray.getJSONObject(i);
                Advertisement oneAdvertisement = new Advertisement();
                Boolean objectParseSuccess = oneAdvertisement.loadJSON(oneAdvertisementJSON);
                newAdvertisements.add(oneAdvertisement);
                // The element is added before this check, but the whole list is discarded on
                // failure anyway.
                if (!objectParseSuccess) {
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return newAdvertisements;
    }

    private void addNewAdvertisement() {
        // Start creating a new advertisement
        Intent addAdvertisementIntent = new Intent(getActivity(), AddNewEditAdvertisementActivity.class);

        startActivityForResult(addAdvertisementIntent, REQUEST_CODE_NEW_ADVERTISEMENT);
    }

    private void editAdvertisementAtPosition(final Advertisement advertisement, final int position) {

        // Ignored while a list load is running.
        if (!loading) {

            // Load advertisement tree
            JSONObject postObject = new JSONObject();
            try {
                postObject.put("ad_id", advertisement.getAdID());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            editAdvertisementServerCommunication = new ServerCommunication(getActivity());
            editAdvertisementServerCommunication.call("ad-get-edit", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    final CreatedAdvertisement editedAdvertisement = new CreatedAdvertisement();
                    try {
                        // The requested ad_id is added to the response before parsing, so the
                        // parsed object is built with the id of the advertisement that was
                        // pressed.
                        data.put("ad_id", advertisement.getAdID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // If parsing fails, nothing is opened and the press is silently dropped.
                    boolean parseOK = editedAdvertisement.loadJSONForEditMode(data);

                    if (parseOK) {
                        // Start editing the advertisement
                        Intent editIntent = new Intent(getActivity(), AddNewEditAdvertisementActivity.class);
                        // The editMode flag is what separates editing from duplicating;
                        // duplicateAdvertisement opens the same activity without it.
                        editIntent.putExtra("editMode", true);
                        editIntent.putExtra("advertisement", editedAdvertisement);

                        startActivityForResult(editIntent, REQUEST_CODE_EDIT_ADVERTISEMENT);
                    }
                }
            }, postObject);
        }
    }

    private void duplicateAdvertisement(final Advertisement advertisement) {

        if (!loading) {

            // Load advertisement tree
            JSONObject postObject = new JSONObject();
            try {
                postObject.put("ad_id", advertisement.getAdID());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            editAdvertisementServerCommunication = new ServerCommunication(getActivity());
            editAdvertisementServerCommunication.call("ad-get-edit", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    final CreatedAdvertisement editedAdvertisement = new CreatedAdvertisement();
                    try {
                        data.put("ad_id", advertisement.getAdID());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    boolean parseOK = editedAdvertisement.loadJSONForEditMode(data);

                    // Erase existing advertisement id and priority status
                    editedAdvertisement.setAdvertisementID(null);
                    editedAdvertisement.setPrioritized(false);
                    editedAdvertisement.setAdvertisementPrioritizedUntilDate(null);

                    if (parseOK) {
                        // Start creating the duplicated advertisement
                        Intent createIntent = new Intent(getActivity(), AddNewEditAdvertisementActivity.class);
                        createIntent.putExtra("advertisement", editedAdvertisement);

                        // Uses the edit request code, so saving the copy with RESULT_OK reloads
                        // the list just as an edit does.
                        startActivityForResult(createIntent, REQUEST_CODE_EDIT_ADVERTISEMENT);
                    }
                }
            }, postObject);
        }
    }

    private void confirmDeleteAdvertisementAtPosition(final Advertisement advertisement, final int position)
    {
        // Alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setMessage(getString(R.string.message_ays_to_delete_advertisement));
        alertDialogBuilder.setPositiveButton(getString(R.string.button_yes),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Delete advertisement
                deleteAdvertisementAtPosition(advertisement, position);
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Close dialog
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void deleteAdvertisementAtPosition(Advertisement advertisement, final int position) {

        // The position is the adapter position captured when the swipe button was pressed.
        if (!loading) {

            // Prepare parameters
            JSONObject deleteFunctionParameters = new JSONObject();

            try {
                deleteFunctionParameters.put("ad_id", advertisement.getAdID());
                // Sends the advertisement id together with the flag value "set".
                deleteFunctionParameters.put("flag", "set");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Send request to delete
            serverCommunication.call("ad-delete", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    // The response body is not inspected; any ready callback removes the row at
                    // the captured position from listElements and from the adapter.
                    listElements.remove(position);
                    mAdapter.removeAt(position);
                }
                }, deleteFunctionParameters);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a new or edited advertisement is saved with RESULT_OK, the list reloads from the
        // first page; any other result leaves it unchanged.
        if (requestCode == REQUEST_CODE_NEW_ADVERTISEMENT)
            if (resultCode == Activity.RESULT_OK)
                loadListObjects(true);

        if (requestCode == REQUEST_CODE_EDIT_ADVERTISEMENT)
            if (resultCode == Activity.RESULT_OK)
                loadListObjects(true);
    }

    @Override
    protected Boolean shouldShowAdBanner()
    {
        // Turns on the ad banner managed by the base list fragment.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_advertiser_advertisements, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks. //
        switch (item.getItemId()) {

            case R.id.action_menu_add:
                // The add menu action opens the editor with no advertisement, under the
                // new-advertisement request code.
                addNewAdvertisement();
                return true;

            default:
                // Any other menu item is passed to the default handling.
                return super.onOptionsItemSelected(item);

        }
    }


}
