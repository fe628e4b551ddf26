/*
 * Lists the job seeker's conversations. It configures GeneralGEEGListFragment with a server
 * function path, a serial parameter name and a JobseekerConversationAdapter, then starts the first
 * load. Tapping a row opens MessageListActivity for that conversation. getItemsFromJSON turns each
 * server reply into JobSeekerConversation objects for the base class.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.JobSeekerConversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobseekerConversationFragment extends GeneralGEEGListFragment<JobSeekerConversation> {

    public static JobseekerConversationFragment newInstance() {
        JobseekerConversationFragment fragment = new JobseekerConversationFragment();
        return fragment;
    }

    public JobseekerConversationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The base view is created first because recyclerView and listElements are used below. All
        // settings are in place before loadListObjects runs at the end.
        View retval = super.onCreateView(inflater, container, savedInstanceState);
        super.functionURL = "messages/conversation-list-jobseeker";
        super.functionParameters = new JSONObject();

        super.serialParameterName = "last_update_timestamp";

        super.mAdapter = new JobseekerConversationAdapter(listElements, this.getContext(), recyclerView);
        recyclerView.setAdapter(super.mAdapter);

        mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position indexes the adapter's itemList, the same list that
                // refreshListWithData refills.
                JobSeekerConversation currentConversation = mAdapter.itemList.get(position);
                Intent messagesActivity = new Intent(getActivity(), MessageListActivity.class);
				messagesActivity.putExtra("applicationID", currentConversation.getApplicationID());
                // The advertiser name is passed on as the title of the message screen.
                messagesActivity.putExtra("title", currentConversation.getAdvertiser());
                startActivity(messagesActivity);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        super.loadListObjects(true);


        return retval;
    }

    /**
     * Reads the conversation_list array. A missing key or a malformed entry throws JSONException
     * and yields null, and an empty array yields an empty list. Any entry whose loadJSON returns
     * false makes the whole result null rather than a partial list.
     */
    @Override
    protected List<JobSeekerConversation> getItemsFromJSON(JSONObject serverResultAsJSON) {
        List<JobSeekerConversation> retval = null;
        try {
            JSONArray conversationsArray = serverResultAsJSON.getJSONArray("conversation_list");
            retval = new ArrayList<>();
            for(int i=0; i < conversationsArray.length(); i++){
                JSONObject oneConversationJSON = conversationsArray.getJSONObject(i);
                JobSeekerConversation oneConversation = new JobSeekerConversation();
                Boolean objectParseSuccess = oneConversation.loadJSON(oneConversationJSON);
                retval.add(oneConversation);
                if(!objectParseSuccess){
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            retval = null;
        }
        return retval;
    }
}
