/*
 * Shows the user's favorite advertisements as a paged list on top of `GeneralGEEGListFragment`,
 * fetched from "advertisement/list-favorites" and paged by "last_added_timestamp". Two broadcast
 * receivers, registered in `onAttach` and unregistered in `onDetach`, keep the list in step with
 * other screens. A delete broadcast removes the matching ad; a favorite broadcast adds the ad to
 * the top or removes it. Tapping a row opens `AdvertisementDetailActivity`. The swipe button sends
 * a "reset" favorite request and drops the row when the server replies. Every local change edits
 * `listElements` and calls the adapter at the same index so the two stay aligned.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.Advertisement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesListFragment extends GeneralGEEGListFragment<Advertisement> {

    /**
     * Both receivers live from `onAttach` to `onDetach`, and they are registered on the host
     * activity, not on the fragment.
     */
    private BroadcastReceiver deleteBroadcastReceiver;
    private BroadcastReceiver favoriteBroadcastReceiver;

    public static FavoritesListFragment newInstance() {
        return new FavoritesListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Regisrter BroadcastReceiver to handle the deleting of an advertisement
        deleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving before the list exists or while a load is running are
                // ignored, so they never interleave with a page being added.
                if (listElements != null && !loading) {
                    if (intent.hasExtra("advertisement")) {
                        Advertisement deletedAdvertisement = (Advertisement) intent.getSerializableExtra("advertisement");
                        // Matches on ad ID, and only the first match is removed.
                        for (int i = 0; i < listElements.size(); i++) {
                            Advertisement oneAdvertisement = listElements.get(i);
                            if (oneAdvertisement.getAdID().equals(deletedAdvertisement.getAdID())) {
                                listElements.remove(i);
                                mAdapter.removeAt(i);
                                break;
                            }
                        }
                    }
                }
            }
        };

        IntentFilter deleteIntentFilter = new IntentFilter();
        deleteIntentFilter.addAction("com.sylera.advertisementdetail.advertisement.delete");
        getActivity().registerReceiver(deleteBroadcastReceiver, deleteIntentFilter);

        //Regisrter BroadcastReceiver to handle the seting favorite of an advertisement
        favoriteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listElements != null && !loading) {
                    if (intent.hasExtra("advertisement")) {
                        Advertisement favoritedAdvertisement = (Advertisement) intent.getSerializableExtra("advertisement");
                        // A favorite flag of true inserts the ad unless an ad with the same ID is
                        // already listed, which prevents duplicates. A flag of false removes the
                        // first ad with that ID.
                        if (favoritedAdvertisement.getAdIsFavorite()){
                            boolean foundInList = false;
                            for (int i = 0; i < listElements.size(); i++) {
                                Advertisement oneAdvertisement = listElements.get(i);
                                if (oneAdvertisement.getAdID().equals(favoritedAdvertisement.getAdID())) {
                                    foundInList = true;
                                    break;
                                }
                            }
                            if (!foundInList){
                                // The ad is inserted at index 0 in both the list and the adapter
                                // so their indices keep matching.
                                listElements.add(0, favoritedAdvertisement);
                                FavoritesListAdapter favoritesListAdapter = (FavoritesListAdapter) mAdapter;
                                List<Advertisement> addedAdvertisements = new ArrayList<Advertisement>();
                                addedAdvertisements.add(favoritedAdvertisement);
                                favoritesListAdapter.addItemsToTop(addedAdvertisements);
                            }
                        } else {
                            for (int i = 0; i < listElements.size(); i++) {
                                Advertisement oneAdvertisement = listElements.get(i);
                                if (oneAdvertisement.getAdID().equals(favoritedAdvertisement.getAdID())) {
                                    listElements.remove(i);
                                    mAdapter.removeAt(i);
                                    break;
                                }
                            }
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
        // The null checks cover a detach with no receiver assigned; both receivers are otherwise
        // set in `onAttach`.
        if (deleteBroadcastReceiver != null) {
            getActivity().unregisterReceiver(deleteBroadcastReceiver);
        }
        if (favoriteBroadcastReceiver != null) {
            getActivity().unregisterReceiver(favoriteBroadcastReceiver);
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The endpoint, parameters and paging key must be set before `loadListObjects` runs below.
        functionURL = "advertisement/list-favorites";
        functionParameters = new JSONObject();
        serialParameterName = "last_added_timestamp";
        // The adapter receives `listElements` and the `recyclerView` prepared by the base view.
        mAdapter = new FavoritesListAdapter(listElements,getContext(), recyclerView);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The tapped item is read from the adapter's `itemList` at the clicked position.
                Advertisement currentAdvertisement = mAdapter.itemList.get(position);

                Intent advertisementDetail = new Intent(getActivity(), AdvertisementDetailActivity.class);
                advertisementDetail.putExtra("advertisement", currentAdvertisement);
                startActivity(advertisementDetail);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });

        FavoritesListAdapter listAdapter = (FavoritesListAdapter)mAdapter;
        listAdapter.setSwipeListener(new AdvertisementListSwipeListener() {
            @Override
            void onAdvertisementNotFavoriteSwipeButtonPressed(Advertisement advertisement, final int position) {
                Log.d("Click","Restore-ra nyomott");
                removeFavoriteFromAdvertisement(advertisement,position);
            }
        });

        // Starts the first load only after the endpoint and adapter are in place.
        loadListObjects(true);

        return view;
    }

    @Override
    protected List<Advertisement> getItemsFromJSON(JSONObject data) {
        List<Advertisement> newItems;
        try {
            JSONArray advertisementsArray = data.getJSONArray("ad_list");

            newItems = new ArrayList<Advertisement>();

            for (int i = 0; i < advertisementsArray.length(); i++) {
                JSONObject oneAdvertisementJSON = advertisementsArray.getJSONObject(i);
                Advertisement oneAdvertisement = new Advertisement();
                Boolean objectParseSuccess = oneAdvertisement.loadJSON(oneAdvertisementJSON);
                oneAdvertisement.setAdIsFavorite(true);
                newItems.add(oneAdvertisement);
                // One failed parse makes the whole page return null; for example, if the second of
                // three ads fails, none of the three are returned.
                if (!objectParseSuccess){
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return newItems;
    }

    private void removeFavoriteFromAdvertisement(Advertisement advertisement, final int position){

        // Skipped entirely while a list load is running.
        if (!loading){
            JSONObject favFunctionParameters = new JSONObject();
            try {
                favFunctionParameters.put("ad_id",advertisement.getAdID());
                // "reset" together with the ad's id is what this call sends to clear the favorite
                // flag.
                favFunctionParameters.put("flag","reset");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            serverCommunication.call("advertisement/set-favorite", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    // Removes by the position captured when the button was pressed, and does so
                    // whatever the reply contains.
                    listElements.remove(position);
                    mAdapter.removeAt(position);
                }
            }, favFunctionParameters);
        }
    }
}
