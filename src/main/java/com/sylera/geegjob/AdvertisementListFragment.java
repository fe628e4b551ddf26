/*
 * Shows the job seeker's advertisement list, building on a generic paged list fragment that owns
 * the list, the adapter, the loading flag and the server calls. onCreateView sets the endpoint and
 * paging parameter, creates the adapter, sends taps to the detail screen and swipe buttons to
 * favorite and delete requests, then builds the search filter and starts the first load. Broadcast
 * receivers registered in onAttach and unregistered in onDetach drop rows that the detail screen
 * deleted or favorited. The search menu item opens a search screen, and a confirmed search
 * rebuilds the filter and reloads the list. A date stored once per day decides whether the
 * left-right accessory is shown.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.Advertisement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementListFragment extends GeneralGEEGListFragment<Advertisement> {

    /**
     * Both receivers are created and registered in onAttach and unregistered in onDetach.
     */
    private BroadcastReceiver deleteBroadcastReceiver;
    private BroadcastReceiver favoriteBroadcastReceiver;

    /**
     * Request code that lets onActivityResult tell the search screen's result apart from others.
     */
    private final int SEARCH_ACTIVITY_REQUESTCODE = 1;

    public AdvertisementListFragment() {
    }

    public static AdvertisementListFragment newInstance() {

        AdvertisementListFragment fragment = new AdvertisementListFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        deleteBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts are ignored before the list exists, while a load runs, or when they
                // carry no advertisement extra.
                if (listElements == null || loading || !intent.hasExtra("advertisement")) {

                    return;

                }

                Advertisement deletedAdvertisement = (Advertisement)intent.getSerializableExtra("advertisement");

                // Matches on advertisement ID rather than on the object, removes the row from both
                // the fragment's list and the adapter, and stops at the first match.
                for (int i = 0; i < listElements.size(); i++) {

                    final Advertisement oneAdvertisement = listElements.get(i);

                    if (oneAdvertisement.getAdID().equals(deletedAdvertisement.getAdID())) {

                        listElements.remove(i);
                        mAdapter.removeAt(i);

                        break;

                    }
                }
            }
        };

        IntentFilter deleteIntentFilter = new IntentFilter();
        deleteIntentFilter.addAction("com.sylera.advertisementdetail.advertisement.delete");
        getActivity().registerReceiver(deleteBroadcastReceiver,deleteIntentFilter);

        favoriteBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (listElements == null || loading || !intent.hasExtra("advertisement")) {

                    return;

                }

                Advertisement favoritedAdvertisement = (Advertisement)intent.getSerializableExtra("advertisement");

                // Only an advertisement that is now a favorite leaves the list; a broadcast for an
                // advertisement that is no longer a favorite changes nothing here.
                if (favoritedAdvertisement.getAdIsFavorite()) {

                    for (int i = 0; i < listElements.size(); i++) {

                        final Advertisement oneAdvertisement = listElements.get(i);

                        if (oneAdvertisement.getAdID().equals(favoritedAdvertisement.getAdID())) {

                            listElements.remove(i);
                            mAdapter.removeAt(i);

                            break;

                        }
                    }
                }
            }
        };

        IntentFilter favoriteIntentFilter = new IntentFilter();
        favoriteIntentFilter.addAction("com.sylera.advertisementdetail.advertisement.favorite");

        getActivity().registerReceiver(favoriteBroadcastReceiver, favoriteIntentFilter);
    }

    @Override
    public void onDetach() {

        // Both receivers are unregistered before the parent detaches, while getActivity still
        // returns the host.
        if (deleteBroadcastReceiver != null) {
            getActivity().unregisterReceiver(deleteBroadcastReceiver);
        }

        if (favoriteBroadcastReceiver != null) {
            getActivity().unregisterReceiver(favoriteBroadcastReceiver);
        }

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Endpoint and paging parameter name used by the parent's loading; they must be set before
        // loadListObjects below.
        functionURL = "advertisement/list-jobseeker";
        serialParameterName = "last_ad_serial";

        // The adapter is built on listElements, so the fragment's list and the adapter's list hold
        // the same items.
        mAdapter = new AdvertisementListAdapter(listElements, getContext(), recyclerView);

        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnClickListener(new RecycleViewClickListener() {

            @Override
            public void onClick(View view, int position) {

                Log.d("Click", "Ide klikkelt: " + position);

                // The tapped advertisement is sent to the detail screen under the same extra key
                // that the broadcast receivers read.
                final Advertisement currentAdvertisement = mAdapter.itemList.get(position);

                final Intent advertisementDetail = new Intent(getActivity(),AdvertisementDetailActivity.class);

                advertisementDetail.putExtra("advertisement", currentAdvertisement);

                startActivity(advertisementDetail);

            }

            @Override
            public void onLongClick(View view, int position) {


            }
        });

        final AdvertisementListAdapter listAdapter = (AdvertisementListAdapter)mAdapter;

        listAdapter.setSwipeListener(new AdvertisementListSwipeListener() {

            @Override
            void onAdvertisementFavoriteSwipeButtonPressed(final Advertisement advertisement, final int position) {

                AdvertisementListFragment.this.favoriteAdvertisementAtPosition(advertisement, position);

            }

            @Override
            void onAdvertisementDeleteSwipeButtonPressed(final Advertisement advertisement, final int position) {

                deleteAdvertisementAtPosition(advertisement, position);

            }
        });

        // The order matters: the filter is built from the stored search before the first load
        // sends it, and the menu is invalidated so the icon matches that search.
        reloadFunctionParameters();

        toggleSearchButtonState();

        loadListObjects(true);

        return view;
    }


    /**
     * Copies the stored search terms into a JSON object and wraps it as search_parameters in a new
     * functionParameters. With no stored search the object is empty, but the key is still sent. A
     * term that JSONObject rejects is logged and skipped.
     */
    private void reloadFunctionParameters() {

        Map<String,Object> searchParameters = SearchAdvertisementActivity.getSearchRequestFromDefaulsWithContext(getActivity());

        JSONObject searchParametersJSONObject = new JSONObject();

        if (searchParameters != null) {

            for (Map.Entry<String, Object> pairs : searchParameters.entrySet()) {

                String key = pairs.getKey();
                Object value = pairs.getValue();

                try {

                    searchParametersJSONObject.put(key,value);

                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }
        }

        functionParameters = new JSONObject();

        try {

            functionParameters.put("search_parameters",searchParametersJSONObject);

        } catch (JSONException e) {

            e.printStackTrace();

        }
    }

    @Override
    protected List<Advertisement> getItemsFromJSON(JSONObject data) {

        // Returns null if ad_list is missing or is not an array, or as soon as one advertisement
        // fails to load, so one bad entry discards the whole page.
        List<Advertisement> list = null;

        try {

            JSONArray advertisementsArray = data.getJSONArray("ad_list");

            list = new ArrayList<>();

            for (int i = 0; i < advertisementsArray.length(); i++) {

                JSONObject oneAdvertisementJSON = advertisementsArray.getJSONObject(i);
                Advertisement oneAdvertisement = new Advertisement();
                Boolean objectParseSuccess = oneAdvertisement.loadJSON(oneAdvertisementJSON);

                list.add(oneAdvertisement);

                if (!objectParseSuccess) {

                    return null;

                }
            }

        } catch (JSONException e) {

            e.printStackTrace();

            return null;

        }

        return list;

    }

    /**
     * Does nothing while a list load runs. Once the server replies, the advertisement's row is
     * removed where it is then, as other rows may have gone since the press.
     */
    private void favoriteAdvertisementAtPosition(final Advertisement advertisement, final int position) {

        if (loading) {

            return;

        }

        // Sends the ad ID with the flag set; a JSON failure is only logged, and the call is still
        // made.
        JSONObject favFunctionParameters = new JSONObject();

        try {

            favFunctionParameters.put("ad_id", advertisement.getAdID());
            favFunctionParameters.put("flag","set");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        serverCommunication.call("advertisement/set-favorite", new OnCommunicationReady() {

            @Override
            public void onReady(JSONObject data) {

                int index = listElements.indexOf(advertisement);
                listElements.remove(index);
                mAdapter.removeAt(index);

            }
        }, favFunctionParameters);


    }

    /**
     * Works like favoriteAdvertisementAtPosition but uses the set-delete endpoint: it is ignored
     * during a load, and the row is removed at its index at reply time.
     */
    private void deleteAdvertisementAtPosition(final Advertisement advertisement, final int position) {

        if (loading) {

            return;

        }

        JSONObject deleteFunctionParameters = new JSONObject();

        try {

            deleteFunctionParameters.put("ad_id", advertisement.getAdID());
            deleteFunctionParameters.put("flag","set");

        } catch (JSONException e) {

            e.printStackTrace();

        }

        serverCommunication.call("advertisement/set-delete", new OnCommunicationReady() {

            @Override
            public void onReady(JSONObject data) {

                int index = listElements.indexOf(advertisement);
                listElements.remove(index);
                mAdapter.removeAt(index);
            }
        }, deleteFunctionParameters);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.

        inflater.inflate(R.menu.menu_advertisementlist, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_menu_search);

        // The icon is marked whenever any stored search term exists; invalidateOptionsMenu makes
        // this run again, so the icon follows later changes.
        final Map<String,Object> searchTerms = SearchAdvertisementActivity.getSearchRequestFromDefaulsWithContext(getActivity());

        if (searchTerms == null || searchTerms.keySet().size() == 0) {

            searchMenuItem.setIcon(R.drawable.icon_search);

        } else {

            searchMenuItem.setIcon(R.drawable.icon_search_marked);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean handled = false;

        switch (id) {

            case R.id.action_menu_search:

                showSearchScreen();

                handled = true;

                break;


            default:

                // Items other than search fall back to the parent's handling.
                handled = super.onOptionsItemSelected(item);

                break;
        }

        return handled;

    }

    private void showSearchScreen() {

        Intent searchIntent = new Intent(getActivity(),SearchAdvertisementActivity.class);

        startActivityForResult(searchIntent, SEARCH_ACTIVITY_REQUESTCODE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == SEARCH_ACTIVITY_REQUESTCODE) {

            // A cancelled search leaves the filter and the list as they were; on OK the icon, the
            // filter and the list are all refreshed from the newly stored search.
            if (resultCode == Activity.RESULT_OK) {


                toggleSearchButtonState();

                reloadFunctionParameters();

                loadListObjects(true);

            }
        }
    }

    /**
     * Rebuilds the options menu, so onCreateOptionsMenu reads the stored search again and picks
     * the icon.
     */
    private void toggleSearchButtonState() {

        getActivity().invalidateOptionsMenu();

    }

    @Override
    protected Boolean shouldShowAdBanner() {

        return true;

    }

    /**
     * Returns true when no date is stored or the stored date falls on a different calendar day
     * from now, so a date stored yesterday evening gives true and one stored this morning gives
     * false. Without an activity it returns false.
     */
    @Override
    protected boolean needsToShowLeftRightAccessory() {

        boolean needed = false;

        if (mActivity != null) {


            DateTime lastAdvertisementDanceDate = null;

            SharedPreferences defaultSettings = mActivity.getSharedPreferences("com.sylera.geeg.default_values", Context.MODE_PRIVATE);

            if (defaultSettings != null) {

                if (defaultSettings.contains("lastAdvertisementListDanceDate")) {

                    long millis = defaultSettings.getLong("lastAdvertisementListDanceDate", 0);

                    lastAdvertisementDanceDate = new DateTime(millis);


                }
            }

            // The current time is moved into the stored date's zone, so both local dates are
            // compared in the same zone.
            if (lastAdvertisementDanceDate == null || ! lastAdvertisementDanceDate.toLocalDate().isEqual(new DateTime().withZone(lastAdvertisementDanceDate.getZone()).toLocalDate())) {

                needed = true;

            }
        }

        return needed;

    }

    /**
     * Stores the current time as the last accessory date, so needsToShowLeftRightAccessory returns
     * false for the rest of that day.
     */
    @Override
    protected void updateLeftRightDanceDateDefaults() {

        super.updateLeftRightDanceDateDefaults();

        if (mActivity != null) {


            SharedPreferences defaultSettings = getActivity().getSharedPreferences("com.sylera.geeg.default_values", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = defaultSettings.edit();

            DateTime now = new DateTime();

            editor.putLong("lastAdvertisementListDanceDate", now.getMillis());
            // apply writes asynchronously, so saving does not block the UI thread.
            editor.apply();

        }
    }

}
