/*
 * Shows the user's deleted advertisements in a paged list and lets each one be restored.
 * onCreateView points the inherited list loader at the deleted-list endpoint and builds a
 * RestoreDeletedAdapter over the shared listElements. It then wires row taps to open the swipe
 * menu and restore presses to a server call, and starts the first load. getItemsFromJSON turns
 * each server page into Advertisement objects. A restore removes the row from both listElements
 * and the adapter only after the server answers.
 */
package com.sylera.geegjob;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.helpers.GEEGSwipeMenuHorizontalLayout;
import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.Advertisement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreDeletedFragment extends GeneralGEEGListFragment<Advertisement> {


    public static RestoreDeletedFragment newInstance() {
        RestoreDeletedFragment fragment = new RestoreDeletedFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater,container, savedInstanceState);
        // The endpoint, an empty parameter object and the serial parameter name are set on
        // inherited fields before loadListObjects(true) runs at the end of this method.
        functionURL = "advertisement/list-deleted";
        functionParameters = new JSONObject();
        serialParameterName = "last_deleted_timestamp";

        mAdapter = new RestoreDeletedAdapter(listElements,getContext(), recyclerView);
        recyclerView.setAdapter(mAdapter);
        // A tap on a swipe row opens its end menu rather than navigating anywhere.
        mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, final int position) {

                if (view instanceof GEEGSwipeMenuHorizontalLayout) {
                    GEEGSwipeMenuHorizontalLayout swipeView = (GEEGSwipeMenuHorizontalLayout) view;
                    swipeView.openEndMenu();
                }
                Log.d("Click", "Ide klikkelt: " + position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        RestoreDeletedAdapter listAdapter = (RestoreDeletedAdapter)mAdapter;
        // The cast holds because mAdapter was assigned a RestoreDeletedAdapter just above.
        listAdapter.setSwipeListener(new AdvertisementListSwipeListener() {
            @Override
            void onAdvertisementRestoreSwipeButtonPressed(final Advertisement advertisement, int position) {
                Log.d("Click", "Restore-ra nyomott");
                restoreAdvertisementAtPosition(advertisement,position);
            }
        });

        loadListObjects(true);

        return view;
    }




    @Override
    protected List<Advertisement> getItemsFromJSON(JSONObject data) {

        List<Advertisement> newAdvertisements = null;
        try {
            // A missing "ad_list" key or a malformed entry throws JSONException and yields null.
            // An empty array yields an empty list.
            JSONArray advertisementsArray = data.getJSONArray("ad_list");

            newAdvertisements = new ArrayList<>();
            for (int i=0; i < advertisementsArray.length(); i++) {
                JSONObject oneAdvertisementJSON = advertisementsArray.getJSONObject(i);
                Advertisement oneAdvertisement = new Advertisement();
                Boolean objectParseSuccess = oneAdvertisement.loadJSON(oneAdvertisementJSON);
                newAdvertisements.add(oneAdvertisement);
                // A single entry that fails loadJSON discards the whole page by returning null,
                // even though entries before it parsed.
                if (!objectParseSuccess) {
                    return null;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            newAdvertisements = null;
        }

        return newAdvertisements;
    }


    private void restoreAdvertisementAtPosition(final Advertisement advertisement, final int position) {

        // Restore presses are ignored while a list load is in progress.
        if (!loading) {

            final JSONObject restoreFunctionParameters = new JSONObject();
            try {
                // If building the parameters throws, the exception is only printed and the call is
                // still sent.
                restoreFunctionParameters.put("ad_id", advertisement.getAdID());
                restoreFunctionParameters.put("flag", "reset");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            serverCommunication.call("advertisement/set-delete", new OnCommunicationReady() {
                @Override
                public void onReady(JSONObject data) {
                    // The row is removed only once the server reports ready, where the
                    // advertisement is then, as other rows may have gone since the press.
                    int index = listElements.indexOf(advertisement);
                    listElements.remove(index);
                    mAdapter.removeAt(index);
                }
            }, restoreFunctionParameters);
        }
    }

}
