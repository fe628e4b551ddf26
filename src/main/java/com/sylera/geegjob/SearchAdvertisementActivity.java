/*
 * Runs the advanced search screen on top of a list activity. The adapter shows the search fields
 * and a country chooser row, and this activity moves their values between the adapter and the
 * shared search preferences. A comma button appears above the keyboard only while the keyboard is
 * open, and types a comma into whichever text field has focus. Choosing a country opens a category
 * list, writes the result straight to preferences and then refreshes the adapter's country fields.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sylera.geegjob.models.SearchCategoryItem;

import java.util.HashMap;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Search form whose values live in the "com.sylera.geeg.searches" preferences. The search
 * action saves them and returns RESULT_OK. getSearchRequestFromDefaulsWithContext turns the stored
 * values into request parameters.
 */
public class SearchAdvertisementActivity
		extends GeneralGEEGListActivity<String>
{
	/**
	 * Request code that onActivityResult checks to pick out the country chooser's result.
	 */
	private static final int COUNTRY_SELECT_REQUESTCODE = 1;

	/**
	 * Bar holding the comma button; it starts hidden and is toggled by the keyboard listener.
	 */
	private LinearLayout commaButtonContainerLinearLayout;
	private Button commaButton;

	@Override
	protected Boolean getPullToRefreshEnabled()
	{
		return false;
	}

	@Override
	protected int layoutNameForActivity()
	{
		return R.layout.activity_search_advertisement;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_search);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setupAdapter();

		commaButtonContainerLinearLayout = findViewById(R.id.commaButtonContainerLinearLayout);
		commaButtonContainerLinearLayout.setVisibility(View.GONE);
		commaButton = findViewById(R.id.commaButton);
		commaButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a focused TextInputEditText receives the comma; when any other view has
				// focus, the tap does nothing.
				View currentFocusedView = getCurrentFocus();
				if (currentFocusedView != null
						&& currentFocusedView instanceof TextInputEditText)
				{
					TextInputEditText currentEditText = (TextInputEditText) currentFocusedView;
					SearchAdvertisementListAdapter adapter = (SearchAdvertisementListAdapter) mAdapter;
					adapter.typeCommaInCurrentEditText(currentEditText);
				}
			}
		});

		// Keyboard visibility drives the comma bar, so it shows only while the user is typing.
		KeyboardVisibilityEvent.setEventListener(this,
				new KeyboardVisibilityEventListener()
				{
					@Override
					public void onVisibilityChanged(boolean isOpen)
					{
						if (isOpen)
						{
							commaButtonContainerLinearLayout.setVisibility(View.VISIBLE);
						}
						else
						{
							commaButtonContainerLinearLayout.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Builds a fresh adapter from the stored search. onActivityResult only hands the chosen country
	 * to it, so the typed, not yet saved fields stay.
	 */
	private void setupAdapter()
	{
		mAdapter = new SearchAdvertisementListAdapter(this, recyclerView);
		recyclerView.setAdapter(mAdapter);
		SearchAdvertisementListAdapter listAdapter = (SearchAdvertisementListAdapter) mAdapter;
		listAdapter.setClickListener(new SearchAdvertisementListClickListener()
		{
			@Override
			public void onClickedOnCountryChooser()
			{
				chooseCountry();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Starts true so the home and search cases count as handled without setting it again.
		boolean handled = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.action_menu_search:
			// Preferences are written before finishing so that a caller reading them on RESULT_OK
			// sees the new values; apply updates the in-memory values at once, even though it
			// writes to disk later.
			saveToSharedPreferences();
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public Boolean getShowSeparatorLines()
	{
		return false;
	}

	/**
	 * Maps stored keys to request names: "searchField" becomes "search_terms", "cities" stays
	 * "cities" and "countryID" becomes "country_id". Keys that are absent are left out, so an
	 * empty search gives an empty map, and countryName is never sent.
	 */
	public static Map<String, Object> getSearchRequestFromDefaulsWithContext(
			Context ctx)
	{
		Map<String, Object> searchDict = new HashMap<String, Object>();
		SharedPreferences searchPreferences = ctx
				.getSharedPreferences("com.sylera.geeg.searches", MODE_PRIVATE);
		String searchFieldString = searchPreferences.getString("searchField",
				null);
		if (searchFieldString != null)
		{
			searchDict.put("search_terms", searchFieldString);
		}
		String citiesString = searchPreferences.getString("cities", null);
		if (citiesString != null)
		{
			searchDict.put("cities", citiesString);
		}
		String countryIDString = searchPreferences.getString("countryID", null);
		if (countryIDString != null)
		{
			searchDict.put("country_id", countryIDString);
		}
		return searchDict;
	}

	private void saveToSharedPreferences()
	{
		SharedPreferences searchPreferences = getSharedPreferences(
				"com.sylera.geeg.searches", MODE_PRIVATE);
		SharedPreferences.Editor editor = searchPreferences.edit();
		SearchAdvertisementListAdapter listAdapter = (SearchAdvertisementListAdapter) mAdapter;
		// A null, blank or whitespace-only value removes the key rather than storing it, so the
		// request builder omits it; a non-blank value is stored untrimmed.
		if (listAdapter.getSearchString() != null
				&& !listAdapter.getSearchString().trim().isEmpty())
		{
			editor.putString("searchField", listAdapter.getSearchString());
		}
		else
		{
			editor.remove("searchField");
		}

		if (listAdapter.getCities() != null
				&& !listAdapter.getCities().trim().isEmpty())
		{
			editor.putString("cities", listAdapter.getCities());
		}
		else
		{
			editor.remove("cities");
		}

		// Country id and name are stored or removed together, and the id alone decides which.
		if (listAdapter.getCountryID() != null
				&& !listAdapter.getCountryID().trim().isEmpty())
		{
			editor.putString("countryID", listAdapter.getCountryID());
			editor.putString("countryName", listAdapter.getCountryName());
		}
		else
		{
			editor.remove("countryID");
			editor.remove("countryName");
		}

		editor.apply();
	}

	private void chooseCountry()
	{
		Intent workPlaceCountryChooserIntent = new Intent(this,
				SearchCategoryElementListActivity.class);
		workPlaceCountryChooserIntent.putExtra("title",
				this.getString(R.string.registration_placeholder_country));
		workPlaceCountryChooserIntent.putExtra("canClickOutSame", true);
		// The country id stored in preferences, not the adapter's, is passed as the previous
		// selection.
		String countryIDString = getSharedPreferences("com.sylera.geeg.searches", MODE_PRIVATE).getString("countryID", null);
		if (countryIDString != null)
		{
			workPlaceCountryChooserIntent.putExtra("previouslySelectedID",
					countryIDString);
		}
		workPlaceCountryChooserIntent.putExtra("categoryName", "country");

		startActivityForResult(workPlaceCountryChooserIntent,
				COUNTRY_SELECT_REQUESTCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == COUNTRY_SELECT_REQUESTCODE && resultCode == RESULT_OK)
		{
			SharedPreferences searchPreferences = getSharedPreferences("com.sylera.geeg.searches", MODE_PRIVATE);
			SharedPreferences.Editor editor = searchPreferences.edit();
			// A RESULT_OK without "selectedItem" clears the stored country.
			if (data.hasExtra("selectedItem"))
			{
				SearchCategoryItem resultItem = (SearchCategoryItem) data
						.getSerializableExtra("selectedItem");
				editor.putString("countryID", resultItem.getCategoryItemID());
				editor.putString("countryName", resultItem.getCategoryItemText());
				editor.apply();
			}
			else
			{
				editor.remove("countryID");
				editor.remove("countryName");
				editor.apply();
			}
			// Only the country fields are pushed back to the adapter, read from preferences that
			// apply has already updated in memory.
			SearchAdvertisementListAdapter listAdapter = (SearchAdvertisementListAdapter) mAdapter;
			listAdapter.setCountryID(searchPreferences.getString("countryID", null));
			listAdapter.setCountryName(searchPreferences.getString("countryName", null));
			listAdapter.notifyDataSetChanged();
		}
	}
}
