/*
 * Shows the advertiser's conversation list by plugging an endpoint, a request parameter name and a
 * conversation adapter into the generic list fragment, then asking it to load. The fragment hands
 * each response to getItemsFromJSON, which turns the "conversation_list" array into
 * AdvertiserConversation objects. Tapping a row opens MessageListActivity for that conversation's
 * application, titled with the person's full name.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.AdvertiserConversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiserConversationFragment extends GeneralGEEGListFragment<AdvertiserConversation> {

    public AdvertiserConversationFragment() {
        super();
    }

    public static AdvertiserConversationFragment newInstance() {
        AdvertiserConversationFragment fragment = new AdvertiserConversationFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The endpoint, parameters, serial name and adapter are all assigned before
        // loadListObjects(true) at the end of this method, which is the first call here that
        // relies on them.
        this.functionURL = "messages/conversation-list-advertiser";
        functionParameters = new JSONObject();
        this.serialParameterName = "last_update_timestamp";
        this.mAdapter = new AdvertiserConversationAdapter(listElements, getContext(), recyclerView);
        this.recyclerView.setAdapter(this.mAdapter);

        this.mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position is the tapped row's index in the adapter's own itemList, so the
                // conversation comes from the list the adapter shows.
                AdvertiserConversation currentConversation = mAdapter.itemList.get(position);
                Intent messagesActivity = new Intent(getActivity(), MessageListActivity.class);
                messagesActivity.putExtra("applicationID", currentConversation.getApplicationID());
                messagesActivity.putExtra("title", currentConversation.getFullName());
                startActivity(messagesActivity);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        });

        loadListObjects(true);

        return view;
    }

    @Override
    protected List<AdvertiserConversation> getItemsFromJSON(JSONObject data) {

        try {
            JSONArray conversationsArray = data.getJSONArray("conversation_list");
            List<AdvertiserConversation>  list = new ArrayList<>();

            // One conversation that fails loadJSON makes the whole page null, even though it was
            // already added. A missing "conversation_list" key throws JSONException and also ends
            // in null.
            for (int i=0; i<conversationsArray.length(); i++) {
                JSONObject oneConversationJSON = conversationsArray.getJSONObject(i);
                AdvertiserConversation oneConversation = new AdvertiserConversation();
                Boolean objectParseSuccess = oneConversation.loadJSON(oneConversationJSON);
                list.add(oneConversation);
                if (!objectParseSuccess) {
                    return null;
                }
            }
            return  list;

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }

}
