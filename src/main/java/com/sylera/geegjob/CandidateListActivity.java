/*
 * Shows the candidates who applied to one advertisement as a server-loaded, paged list, built on
 * the generic list activity through functionURL, serialParameterName, lastSerial,
 * functionParameters and getItemsFromJSON. onCreate reads the advertisement, sets the paging
 * fields, builds the adapter and starts the first load. Each load rebuilds the request from the
 * stored filter preferences, and each parsed response updates the shared CandidateList model and
 * the share and premium flags that the menu, the dialogs and the click handlers read. Results from
 * the video player replace one candidate in place, and a filter result reloads from scratch. Swipe
 * deletion asks for confirmation, calls the server, then removes the row.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.Candidate;
import com.sylera.geegjob.models.CandidateFilterShareOption;
import com.sylera.geegjob.models.CandidateList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidateListActivity extends GeneralGEEGListActivity<Candidate> {

    /**
     * Advertisement whose candidates are listed; it is handed to the adapter, its ID is sent as
     * ad_id on every load, and it is passed on to the share screen.
     */
    private Advertisement advertisement;
    private IntentFilter balanceUpdateIntentFilter;
    /**
     * Model passed to the video player and the source of the share flag; loadListObjects replaces
     * it with a new instance on every reload.
     */
    private CandidateList candidateList = new CandidateList();

    /**
     * Request codes that onActivityResult uses to tell the player's result from the filter
     * screen's.
     */
    private final int CANDIDATE_VIDEOPLAYER_ACTIVITY_REQUESTCODE = 1;
    private final int CANDIDATE_FILTER_ACTIVITY_REQUESTCODE = 2;

    // true if the user has an active premium service subscription.
    private boolean hasPremiumServiceSubscription = false;
    /**
     * A new ServerCommunication is stored here on each purchase attempt.
     */
    private ServerCommunication buyPremiumServiceCommunication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The field stays null when the extra is absent.
        if (getIntent().hasExtra("advertisement")) {
            advertisement = (Advertisement) getIntent().getSerializableExtra("advertisement");
        }

        setTitle(R.string.title_candidates);

        // display home as up button
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Paging is set up before the first load: the endpoint, the name of the serial parameter,
        // and a starting serial of 0.
        functionURL = "candidate-list";
        serialParameterName = "last_candidate_id";
        lastSerial = 0;

        // The adapter is created and attached before the first load is started.
        setupListAdapter();

        loadListObjects(true);
    }

    private void setupListAdapter() {
        mAdapter = new CandidateListAdapter(advertisement, listElements, this, recyclerView);
        CandidateListAdapter listAdapter = ((CandidateListAdapter) mAdapter);
        listAdapter.setClickListener(new CandidateListClickListener() {
            @Override
            void onClickOnCandidate(Candidate candidate) {
                super.onClickOnCandidate(candidate);
                Intent candidateVideoPlayerActivity = new Intent(CandidateListActivity.this, CandidateVideoPlayerActivity.class);
                // Premium functions are granted when subscribed or for the first three candidates;
                // for example, index 2 gets them without a subscription, while index 3 needs one.
                candidateVideoPlayerActivity.putExtra("canDoPremiumFunctions", hasPremiumServiceSubscription || candidate.getCandidateIndex() < 3);
                candidateVideoPlayerActivity.putExtra("candidate", candidate);
                // The full current model goes along with the tapped candidate.
                candidateVideoPlayerActivity.putExtra("candidateList", candidateList);
                startActivityForResult(candidateVideoPlayerActivity, CANDIDATE_VIDEOPLAYER_ACTIVITY_REQUESTCODE);
            }

            @Override
            void onClickOnAdvertisementHeader(Advertisement advertisement) {
                super.onClickOnAdvertisementHeader(advertisement);
                Intent advertisementDetail = new Intent(CandidateListActivity.this, AdvertisementDetailActivity.class);
                advertisementDetail.putExtra("advertisement", advertisement);
                // The header opens the advertisement detail without its apply button, since this
                // screen lists applicants to it.
                advertisementDetail.putExtra("showApplyForJobButton", false);
                startActivity(advertisementDetail);
            }
        });

        listAdapter.setSwipeListener(new CandidateListSwipeListener() {
            @Override
            void onCandidateDeleteSwipeButtonPressed(Candidate candidate, int position) {
                super.onCandidateDeleteSwipeButtonPressed(candidate, position);
                // A swipe never deletes directly; it first goes through the confirmation dialog.
                confirmDeleteCandidateAtPosition(candidate, position);
            }
        });

        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_candidatelist, menu);

        MenuItem shareMenuItem = menu.findItem(R.id.action_menu_share);
        // Visible only when the latest response allowed sharing; the invalidateOptionsMenu calls
        // in loadListObjects and getItemsFromJSON make this run again after each change.
        if (candidateList != null && candidateList.isCanShareList())
            shareMenuItem.setVisible(true);
        else
            shareMenuItem.setVisible(false);

        MenuItem searchMenuItem = menu.findItem(R.id.action_menu_search);
        List<CandidateFilterShareOption> filteredOutOptions = CandidateFilterShareOption.filteredOutCandidateFilterShareOptionsFromPreferences(this, "com.sylera.geeg.candidatefilter");
        // The marked icon shows when at least one filter option is deselected; for example, one
        // deselected option gives icon_search_marked.
        if (filteredOutOptions.size() == 0) {
            searchMenuItem.setIcon(R.drawable.icon_search);
        }
        else {
            searchMenuItem.setIcon(R.drawable.icon_search_marked);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search and share are handled here; any other item, such as the up button, is handed to
        // the superclass, whose answer is returned.
        boolean handled = true;
        // Handle item selection

        switch (item.getItemId()) {

            case R.id.action_menu_search:
                showSearchScreen();
                break;

            case R.id.action_menu_share:
                showShareScreen();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the player is applied, and only when it carries a candidate.
        if (requestCode == CANDIDATE_VIDEOPLAYER_ACTIVITY_REQUESTCODE && resultCode == RESULT_OK) {
            Candidate resultCandidate = null;
            if (data.hasExtra("candidate"))
                resultCandidate = (Candidate) data.getSerializableExtra("candidate");

            if (resultCandidate != null) {
                List<Candidate> modifiedCandidates = candidateList.getCandidates();
                // Matches by application ID and replaces only the first match; if there is no
                // match, nothing is replaced.
                for (int i=0; i<modifiedCandidates.size(); i++) {
                    Candidate oneCandidate = modifiedCandidates.get(i);
                    if (oneCandidate.getApplicationID().equals(resultCandidate.getApplicationID())) {
                        modifiedCandidates.set(i, resultCandidate);
                        break;
                    }
                }

                // listElements now points to the model's list, so later page loads and deletions
                // work on that list.
                listElements = modifiedCandidates;
                candidateList.setCandidates(modifiedCandidates);

                CandidateListAdapter listAdapter = ((CandidateListAdapter) mAdapter);
                // The adapter keeps its own itemList, so the same replacement is done there before
                // redrawing.
                for (int i=0; i<listAdapter.itemList.size(); i++) {
                    Candidate oneCandidate = listAdapter.itemList.get(i);
                    if (oneCandidate.getApplicationID().equals(resultCandidate.getApplicationID())) {
                        listAdapter.itemList.set(i, resultCandidate);
                        break;
                    }
                }

                listAdapter.notifyDataSetChanged();

                // The premium flag changes only when the player sends canDoPremium for a candidate
                // from the 4th on (only there can it be bought); otherwise the current value is kept.
                if (data.hasExtra("canDoPremium") && resultCandidate.getCandidateIndex() >= 3)
                    this.hasPremiumServiceSubscription = data.getBooleanExtra("canDoPremium", false);
            }
        }

        else if (requestCode == CANDIDATE_FILTER_ACTIVITY_REQUESTCODE && resultCode == RESULT_OK) {
            // A changed filter reloads from the first page, because the new search_parameter comes
            // from preferences in loadListObjects.
            this.loadListObjects(true);
        }
    }

    @Override
    protected void loadListObjects(Boolean isReload) {
        // Rebuild menu to show red icon if search options are selected.
        invalidateOptionsMenu();

        // search_parameter lists the API strings of every option that is not filtered out; for
        // example, with options A, B and C and B deselected, it sends [A's string, C's string].
        List<String> searchOptionApiNames = new ArrayList<>();
        List<CandidateFilterShareOption> filteredOutOptions = CandidateFilterShareOption.filteredOutCandidateFilterShareOptionsFromPreferences(this, "com.sylera.geeg.candidatefilter");
        for (CandidateFilterShareOption oneFilteredOutOption : CandidateFilterShareOption.allFilterShareOptions(this)) {
            if (!filteredOutOptions.contains(oneFilteredOutOption))
                searchOptionApiNames.add(oneFilteredOutOption.getAPIRequestString());
        }

        JSONArray searchJSONArray = new JSONArray();
        for (String oneStr : searchOptionApiNames) {
            searchJSONArray.put(oneStr);
        }

        // A new parameter object is built on every call, so a filter change also applies to later
        // pages.
        functionParameters = new JSONObject();
        try {
            functionParameters.put("ad_id", advertisement.getAdID());
            functionParameters.put("search_parameter", searchJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On reload the old model is discarded, so its share flag and candidates do not linger
        // until the new response arrives.
        if (isReload)
            candidateList = new CandidateList();

        super.loadListObjects(isReload);
    }

    @Override
    protected List<Candidate> getItemsFromJSON(JSONObject data) {
        // Returns null when candidate_list is missing, JSON reading fails, or any candidate fails
        // to parse; on a parse failure it returns before the share and premium flags are touched.
        List<Candidate> list = null;
        try {
            if (data.has("candidate_list")) {
                JSONArray candidateListJSONArray = data.getJSONArray("candidate_list");
                list = new ArrayList<Candidate>();
                for (int i = 0; i < candidateListJSONArray.length(); i++) {
                    JSONObject oneCandidateJSON = candidateListJSONArray.getJSONObject(i);
                    Candidate oneCandidate = new Candidate();
                    Boolean objectParseSuccess = oneCandidate.loadJSON(oneCandidateJSON);
                    list.add(oneCandidate);
                    if (!objectParseSuccess) {
                        return null;
                    }
                }

                // Each flag is updated only when its key is present; an absent key keeps the
                // previous value.
                if (data.has("can_share"))
                    candidateList.setCanShareList(data.getBoolean("can_share"));

                if (data.has("premium_is_active"))
                    hasPremiumServiceSubscription = data.getBoolean("premium_is_active");

                // The model is set to this response's candidates only.
                candidateList.setCandidates(list);

                // Rebuild menu to show share icon if user can do so.
                invalidateOptionsMenu();
            }
            else {
                list = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Rebuild menu to show share icon if user can do so.
            invalidateOptionsMenu();
            list = null;
        }

        return list;
    }


    private void showShareScreen() {
        // Subscribers go straight to sharing; everyone else is first asked to buy the premium
        // service.
        if (this.hasPremiumServiceSubscription)
            shareCandidates();
        else {
            AlertDialog.Builder confirmBuyPremiumAlertDialogBuilder = new AlertDialog.Builder(this);

            String confirmMessage = String.format(getString(R.string.buy_premium_confirm_message), 100);
            confirmBuyPremiumAlertDialogBuilder.setMessage(confirmMessage);

            confirmBuyPremiumAlertDialogBuilder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                    // The dialog is dismissed before the purchase request starts, and sharing
                    // opens only after the server answers.
                    buyPremiumService();
                }
            });

            confirmBuyPremiumAlertDialogBuilder.setNegativeButton(
                    getString(R.string.button_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = confirmBuyPremiumAlertDialogBuilder.create();
            alertDialog.show();
        }
    }


    private void buyPremiumService() {

        buyPremiumServiceCommunication = new ServerCommunication(this);

        JSONObject buyServicePostObject = new JSONObject();
        try {
            // The purchase request names the service premium1.
            buyServicePostObject.put("service_to_buy", "premium1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        buyPremiumServiceCommunication.call("credit/buy-service", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                // Any non-null response counts as a successful purchase: the flag is set and
                // sharing opens at once; a null response changes nothing.
                if (data != null) {
                    hasPremiumServiceSubscription = true;
                    shareCandidates();
                }
            }
        }, buyServicePostObject);
    }


    private void shareCandidates() {
        // Only the advertisement is passed; the share screen gets no candidates from here.
        Intent shareScreenIntent = new Intent(this, CandidateSharePartOneActivity.class);
        shareScreenIntent.putExtra("advertisement", this.advertisement);
        startActivity(shareScreenIntent);
    }



    private void showSearchScreen() {
        Intent filterScreenIntent = new Intent(this, CandidateFilterActivity.class);
        // Started for a result, so that an OK result from the filter screen triggers a reload in
        // onActivityResult.
        startActivityForResult(filterScreenIntent, CANDIDATE_FILTER_ACTIVITY_REQUESTCODE);
    }


    private void confirmDeleteCandidateAtPosition(final Candidate candidate, final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String alertMessage;
        // The warning text changes when the list can be shared.
        if (candidateList.isCanShareList())
            alertMessage = getString(R.string.msg_ays_delete_candidate_cansharelist);
        else
            alertMessage = getString(R.string.msg_ays_delete_candidate);

        alertDialogBuilder.setMessage(alertMessage);

        alertDialogBuilder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
                deleteCandidateAtPosition(candidate, position);
            }
        });

        alertDialogBuilder.setNegativeButton(
                getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void deleteCandidateAtPosition(final Candidate candidate, final int position) {
        // The shared loading flag blocks a delete while a page load or another delete is running;
        // it is set before the call and cleared in both callbacks.
        if (!loading) {

            JSONObject deleteFunctionParameters = new JSONObject();
            try {
                deleteFunctionParameters.put("application_id", candidate.getApplicationID());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            loading = true;

            serverCommunication.call("application/delete", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    // On success the row is removed from the adapter by position and from
                    // listElements by object equality, then the model is re-pointed to
                    // listElements.
                    CandidateListAdapter listAdapter = ((CandidateListAdapter) mAdapter);
                    listAdapter.removeCandidateAtPosition(position);
                    listElements.remove(candidate);

                    // Re-sync candidateList from listElements after the removal.
                    candidateList.setCandidates(listElements);

                    listAdapter.notifyDataSetChanged();

                    loading = false;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    super.onError(errorCode, errorMessage);
                    loading = false;
                }
            }, deleteFunctionParameters);
        }
    }
}
