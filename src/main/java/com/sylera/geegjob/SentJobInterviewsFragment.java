/*
 * Shows the user's sent applications as a paged list and opens the advertisement detail screen for
 * a tapped one. onCreateView first fills the base fragment's request path, empty parameters and
 * serial parameter name. It then attaches a SentJobInterviewsAdapter over listElements and starts
 * the first load. getItemsFromJSON turns each response page into SentApplicationForm objects.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.SentApplicationForm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentJobInterviewsFragment
        extends GeneralGEEGListFragment<SentApplicationForm>
{
    /**
     * Takes no arguments; all list settings are made in onCreateView.
     */
    public static SentJobInterviewsFragment newInstance()
    {
        return  new SentJobInterviewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = super.onCreateView(inflater, container, savedInstanceState);
        // These fields are set before the adapter is built and before the first loadListObjects
        // call at the end of this method.
        functionURL = "application/list";
        functionParameters = new JSONObject();
        serialParameterName = "last_application_date";
        mAdapter = new SentJobInterviewsAdapter(listElements, getContext(), recyclerView);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(new RecycleViewClickListener()
        {
            @Override
            public void onClick(View view, int position)
            {
                Log.d("Click", "Ide klikkelt: " + position);
                // The detail screen gets an advertisement holding only the ad ID, plus the full
                // form under "applicationForm", the same key SentApplicationAnswersActivity reads.
                final SentApplicationForm selectedApplicationForm = mAdapter.itemList.get(position);

                Advertisement dummyAdvertisement = new Advertisement();
                dummyAdvertisement.setAdID(selectedApplicationForm.getAdID());
                Intent advertisementDetailIntent = new Intent(getActivity(), AdvertisementDetailActivity.class);
                advertisementDetailIntent.putExtra("advertisement", dummyAdvertisement);
                advertisementDetailIntent.putExtra("applicationForm", selectedApplicationForm);
                advertisementDetailIntent.putExtra("showApplyForJobButton", false);
                advertisementDetailIntent.putExtra("showPlayTheInterviewButton", true);
                advertisementDetailIntent.putExtra("hideToolbarDeleteFavoriteButton", true);
                startActivity(advertisementDetailIntent);
            }

            @Override
            public void onLongClick(View view, int position)
            {

            }
        });


        loadListObjects(true);

        return returnView;
    }

    @Override
    protected List<SentApplicationForm> getItemsFromJSON(JSONObject data)
    {
        List<SentApplicationForm> returnArray = null;
        Boolean applicationFormParsed = false;
        try
        {
            if (data.has("application_list"))
            {
                JSONArray sentApplicationFormsJSONArray = data.getJSONArray("application_list");
                returnArray = new ArrayList<>();
                for (int i = 0; i < sentApplicationFormsJSONArray.length(); i++)
                {
                    JSONObject oneApplicationFormJSON = sentApplicationFormsJSONArray.getJSONObject(i);
                    SentApplicationForm oneApplicationForm = new SentApplicationForm();
                    applicationFormParsed = oneApplicationForm.loadJSON(oneApplicationFormJSON);
                    returnArray.add(oneApplicationForm);
                    if (!applicationFormParsed)
                    {
                        returnArray = null;
                        break;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            returnArray = null;
        }
        return returnArray;
    }
 }
