/*
 * Pages through the server's question lists for one language and lets the user open, pick or add a
 * list. Paging is done by the GeneralGEEGListActivity base: onCreate sets pageSize, functionURL
 * and lastSerial, then calls loadListObjects, and each reply is parsed by getItemsFromJSON. Each
 * parsed page stores the last list's creation timestamp, and updateFunctionParameters puts it into
 * functionParameters as "first_timestamp" for later requests. Every reload path clears the
 * timestamp and rebuilds the parameters first. A list picked in QuestionListQuestionsActivity is
 * passed on unchanged as this activity's result.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.APILanguage;
import com.sylera.geegjob.models.QuestionList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListChooserActivity extends GeneralGEEGListActivity<QuestionList>
{

	/**
	 * The two request codes tell apart the questions screen and the add-list screen in
	 * onActivityResult.
	 */
	final private int REQUEST_CODE_LISTQUESTIONS = 1;
	final private int REQUEST_CODE_ADD_QUESTIONLIST = 2;

	/**
	 * Null means no page has been parsed yet, and then "first_timestamp" is left out of the
	 * request.
	 */
	private String lastQuestionListTimeStamp;
	private APILanguage apiLanguage;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_questionlists);

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if(getIntent().hasExtra("apiLanguage"))
		{
			apiLanguage  = (APILanguage) getIntent().getSerializableExtra("apiLanguage");
		}
		else
		{
			finish();
		}



		pageSize = 30;
		functionURL = "choosers/questionlists";
		lastSerial = 0;
		// Must run before the first load so that the request carries the language code.
		updateFunctionParameters();

		mAdapter = new QuestionListsAdapter(listElements, this, recyclerView);

		recyclerView.setAdapter(mAdapter);

		// The cast holds because mAdapter was just assigned a QuestionListsAdapter.
		QuestionListsAdapter listAdapter = (QuestionListsAdapter) mAdapter;
		listAdapter.setClickListener(new QuestionListClickListener()
		{
			@Override
			void onClickOnQuestionList(QuestionList questionList) {
				super.onClickOnQuestionList(questionList);

				Intent questionsIntent = new Intent(QuestionListChooserActivity.this, QuestionListQuestionsActivity.class);
				questionsIntent.putExtra("questionList", questionList);
				startActivityForResult(questionsIntent, REQUEST_CODE_LISTQUESTIONS);
			}

		});


		loadListObjects(true);
	}

	private void updateFunctionParameters()
	{
		functionParameters = new JSONObject();

		try
		{
			functionParameters.put("language_code", apiLanguage.getLanguageCode());

			if(lastQuestionListTimeStamp != null)
			{
				functionParameters.put("first_timestamp", lastQuestionListTimeStamp);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	protected void reloadHandler()
	{
		// Cleared before the parameters are rebuilt, so the reload request carries no
		// "first_timestamp".
		lastQuestionListTimeStamp = null;
		updateFunctionParameters();
		super.reloadHandler();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_CODE_LISTQUESTIONS)
		{

			if(resultCode == RESULT_OK && data.hasExtra("questionList"))
			{
				// Passes the child's result intent on as-is, so the caller gets the picked list
				// under "questionList", and the chooser closes as well.
				setResult(RESULT_OK, data);
				finish();
			}
			else if(data != null && data.hasExtra("questonListChooserNeedsFullRefresh"))
			{
				// Reached for any result code whose intent carries the refresh extra; the list
				// then reloads from the start.
				lastQuestionListTimeStamp = null;
				updateFunctionParameters();
				loadListObjects(true);
			}

		}
		else if(requestCode == REQUEST_CODE_ADD_QUESTIONLIST)
		{
			if(resultCode == RESULT_OK && data.hasExtra("questionList"))
			{
				// A newly created list triggers a reload from the start.
				lastQuestionListTimeStamp = null;
				updateFunctionParameters();
				loadListObjects(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.action_menu_add:
				Helpers.hideKeyboard(this);
				Intent questionListCreatorIntent = new Intent(QuestionListChooserActivity.this, AddQuestionListActivity.class);
				questionListCreatorIntent.putExtra("apiLanguage",apiLanguage);
				startActivityForResult(questionListCreatorIntent, REQUEST_CODE_ADD_QUESTIONLIST);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected List<QuestionList> getItemsFromJSON(JSONObject data)
	{
		// Stays null when the reply has no "ql_list", so that case returns null just like a parse
		// failure. An empty array gives an empty list.
		ArrayList<QuestionList> list = null;
		try
		{
			if(data.has("ql_list"))
			{
				JSONArray questionListJSONArray = data.getJSONArray("ql_list");
				list = new ArrayList<>();

				for(int i=0;i<questionListJSONArray.length();i++)
				{
					JSONObject oneQuestionListJSON = questionListJSONArray.getJSONObject(i);
					QuestionList oneQuestionList = new QuestionList();
					Boolean objectParseSuccess = oneQuestionList.loadJSONFromGetQuestionLists(oneQuestionListJSON);
					list.add(oneQuestionList);
					// One item that fails to parse discards the whole page, and
					// lastQuestionListTimeStamp keeps its previous value.
					if(!objectParseSuccess)
					{
						return null;
					}
				}

				// An empty page leaves the stored timestamp untouched.
				if(list.size() > 0)
				{
					QuestionList lastQuestionList = list.get(list.size() - 1);
					// For example, after a page of 30 lists, the 30th list's creation timestamp
					// becomes "first_timestamp" for the next request.
					lastQuestionListTimeStamp = lastQuestionList.getCreationTimeStampString();
					updateFunctionParameters();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			list = null;
		}

		return list;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_questionlists, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
