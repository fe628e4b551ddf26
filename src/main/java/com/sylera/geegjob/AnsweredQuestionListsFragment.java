/*
 * Shows the user's answered question lists in a recycler view, built on the generic list fragment
 * base class. onCreateView sets the server function name and an empty parameter object, attaches
 * an adapter over the inherited listElements, and makes a tap open the detail activity for that
 * QuestionList. It then calls loadListObjects(true). getItemsFromJSON turns each reply into
 * QuestionList objects.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.QuestionList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnsweredQuestionListsFragment extends GeneralGEEGListFragment<QuestionList>{

    public static AnsweredQuestionListsFragment newInstance() {
        AnsweredQuestionListsFragment fragment = new AnsweredQuestionListsFragment();
        return fragment;
    }

    public AnsweredQuestionListsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The request name and parameters are assigned after super.onCreateView and before
        // loadListObjects(true) runs at the end of this method.
        functionURL = "questionlist-get";
        functionParameters = new JSONObject();
        mAdapter = new AnsweredQuestionListsAdapter(listElements, getContext(), recyclerView);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position indexes the adapter's itemList. The QuestionList goes into the
                // Intent as an extra, so it must be Serializable or Parcelable.
                QuestionList currentQuestionList = mAdapter.itemList.get(position);
                Intent detailActivity = new Intent(getActivity(), AnsweredQuestionListsDetailActivity.class);
                detailActivity.putExtra("questionList", currentQuestionList);
                startActivity(detailActivity);
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        });
        loadListObjects(true);
        return view;
    }

    @Override
    protected List<QuestionList> getItemsFromJSON(JSONObject data) {
        try {
            // A reply without the key gives null, the same result as a failed parse.
            if(!data.has("answered_questionlists")) return null;
            JSONArray questionListJSONArray = data.getJSONArray("answered_questionlists");
            ArrayList<QuestionList> list = new ArrayList<QuestionList>();
            for (int i = 0; i < questionListJSONArray.length(); i++) {
                JSONObject oneQuestionListJSON = questionListJSONArray.getJSONObject(i);
                QuestionList oneQuestionList = new QuestionList();
                Boolean objectParseSuccess = oneQuestionList.loadJSON(oneQuestionListJSON);
                list.add(oneQuestionList);
                // A failed loadJSON discards the whole batch. For example, if the second of three
                // entries fails, null is returned even though the first parsed.
                if(!objectParseSuccess) return null;
            }
            return list;
        } catch (JSONException e) {
            // A JSONException also ends in the null returned below.
            e.printStackTrace();
        }
        return null;
    }
}
