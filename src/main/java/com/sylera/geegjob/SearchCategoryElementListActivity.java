/*
 * Lets the user pick one item from a server-supplied list of categories, subcategories or
 * countries and returns it as the activity result under "selectedItem". Intent extras choose the
 * list, the API function and whether a pick leads to a second level. In that case the activity
 * starts another instance of itself for the chosen item, and onActivityResult merges the two picks
 * before passing the result back. getItemsFromJSON turns each loaded page into SearchCategoryItem
 * objects for the shared list.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sylera.geegjob.helpers.RecycleViewClickListener;
import com.sylera.geegjob.models.SearchCategoryItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCategoryElementListActivity extends GeneralGEEGListActivity<SearchCategoryItem> {
    /**
     * Request code for the nested instance started to pick the second column.
     */
    private static final int CATEGORY_SELECTED_REQUESTCODE = 1;

    private boolean isTwoColumn = false; // для категорий, где выбор происходит в два столбца
    private int currentColumn = 0; // на каком столбце сейчас работаем

    private String categoryName;
    private String mainApiFunctionName;
    private String subApiFunctionName;
    /**
     * The item picked in the first column. Its ID is sent as category_id when this instance lists
     * its children, and onActivityResult reads it to fill the category half of a two-level result.
     */
    private SearchCategoryItem previousSelectedCategory;
    private boolean canClickOutSame = false; // при повторном выборе ранее выбранного элемента возвращаемся без него
    private String previouslySelectedID = null; // чтобы можно было отметить ранее выбранный элемент

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("categoryName")) {
            categoryName = getIntent().getStringExtra("categoryName");
        }
        if (getIntent().hasExtra("title")) {
            this.setTitle(getIntent().getStringExtra("title"));
        }
        if (getIntent().hasExtra("column")){
            this.currentColumn = getIntent().getIntExtra("column", 0);
        }
        if (getIntent().hasExtra("canClickOutSame")){
            this.canClickOutSame = getIntent().getBooleanExtra("canClickOutSame", false);
        }
        if (getIntent().hasExtra("previouslySelectedID")){
            this.previouslySelectedID = getIntent().getStringExtra("previouslySelectedID");
        }

        // Both function names default to the generic category endpoint unless an extra names
        // another.
        if (getIntent().hasExtra("mainApiFunction")){
            this.mainApiFunctionName = getIntent().getStringExtra("mainApiFunction");
        }
        else{
            this.mainApiFunctionName = "search-categories-get";
        }
        if (getIntent().hasExtra("subApiFunction")){
            this.subApiFunctionName = getIntent().getStringExtra("subApiFunction");
        }
        else{
            this.subApiFunctionName = "search-categories-get";
        }

        // A country list uses its own endpoint and clears the sub-level function.
        if ((categoryName != null)&&(categoryName.equals("country"))){
            this.mainApiFunctionName = "choosers/countries";
            this.subApiFunctionName = null;
        }

        if (getIntent().hasExtra("previousSelectedCategory")){
            previousSelectedCategory = (SearchCategoryItem)getIntent().getSerializableExtra("previousSelectedCategory");
        }
        this.isTwoColumn = getIntent().getBooleanExtra("twoColumn",false);

        // list_name is sent for every list except country; category_id carries the ID of the item
        // picked one level up.
        functionParameters = new JSONObject();
        try {
            if ((categoryName != null) && (!categoryName.equalsIgnoreCase("country"))) {
                functionParameters.put("list_name", categoryName);
            }

            if(previousSelectedCategory != null){
                functionParameters.put("category_id", previousSelectedCategory.getCategoryItemID());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The first column loads from the main function and any deeper column from the sub
        // function, which is null for a country list.
        if(currentColumn == 0){
            functionURL = this.mainApiFunctionName;
        }
        else {
            functionURL = this.subApiFunctionName;
        }

        lastSerial = 0;
        // isTwoColumn doubles as the arrow flag, so rows show an arrow exactly when a tap opens
        // another level; previouslySelectedID gets a checkmark.
        mAdapter = new SearchCategoryElementListAdapter(listElements, this, recyclerView,  this.isTwoColumn, previouslySelectedID);
        recyclerView.setAdapter(mAdapter);

        // если то, на что нажал - конечный результат, то сразу передаем его обратно и заканчиваем работу
        // если еще надо выбрать, то открываем еще один экран
        mAdapter.setOnClickListener(new RecycleViewClickListener() {
            @Override
            public void onClick(View view, final int position) {
                if(isTwoColumn != true){
                    // возвращаем выбранный элемент обратно
                    Intent resultIntent = new Intent();
                    SearchCategoryItem searchCategoryItem = mAdapter.itemList.get(position);

                    // When canClickOutSame is set, tapping the item that was already selected
                    // returns RESULT_OK with no "selectedItem" extra; a parent instance passes
                    // such an empty result further up unchanged.
                    if ((canClickOutSame)&&
                            (previouslySelectedID != null)&&
                            (previouslySelectedID.equals(searchCategoryItem.getCategoryItemID()))){
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                    else {
                        resultIntent.putExtra("selectedItem", searchCategoryItem);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
                else {
                    // тут идет открытие еще одной страницы
                    // так что сохраняем, какой элемент мы выбрали раньше
                    SearchCategoryItem searchCategoryItem = mAdapter.itemList.get(position);
                    // Stored before the child starts, because onActivityResult needs it to build
                    // the combined category and subcategory result.
                    previousSelectedCategory = searchCategoryItem;

                    // The child reuses this activity's extras with its own title, the next column
                    // and the picked item as parent. twoColumn is set off, so a pick in the child
                    // returns at once instead of opening a third level.
                    Bundle bundle = getIntent().getExtras();
                    bundle.putString("title", searchCategoryItem.getCategoryItemText());
                    bundle.putInt("column", currentColumn + 1);
                    bundle.putSerializable("previousSelectedCategory", searchCategoryItem);
                    bundle.putBoolean("twoColumn", false);

                    Intent newSearchCategoryElementListActivityIntent = new Intent(SearchCategoryElementListActivity.this, SearchCategoryElementListActivity.class);
                    newSearchCategoryElementListActivityIntent.putExtras(bundle);
                    startActivityForResult(newSearchCategoryElementListActivityIntent, CATEGORY_SELECTED_REQUESTCODE);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });
        loadListObjects(true);
    }

    /**
     * Takes the array from the first key present, in the order list_elements, categories,
     * subcategories, country_list. If no key is present, any item fails loadJSON, or a
     * JSONException occurs, the whole page yields null. Each item gets categoryName as its API
     * name.
     */
    @Override
    protected List<SearchCategoryItem> getItemsFromJSON(JSONObject arrayObject) {
        try {
            JSONArray categoryListJSONArray = null;

            if (arrayObject.has("list_elements")) {
                categoryListJSONArray = arrayObject.getJSONArray("list_elements");
            } else if (arrayObject.has("categories")) {
                categoryListJSONArray = arrayObject.getJSONArray("categories");
            } else if (arrayObject.has("subcategories")) {
                categoryListJSONArray = arrayObject.getJSONArray("subcategories");
            }
            else if (arrayObject.has("country_list")) {
                categoryListJSONArray = arrayObject.getJSONArray("country_list");
            } else {
                return null;
            }
            ArrayList<SearchCategoryItem> fetchedItemList = new ArrayList<SearchCategoryItem>();

            Boolean parseSuccess = true;
            for (int i =0; i < categoryListJSONArray.length(); i++){
                JSONObject oneCategoryItemJSON = categoryListJSONArray.getJSONObject(i);
                SearchCategoryItem oneCategoryItem = new SearchCategoryItem();
                parseSuccess = oneCategoryItem.loadJSON(oneCategoryItemJSON);
                oneCategoryItem.setCategoryAPIName(categoryName);
                fetchedItemList.add(oneCategoryItem);
                // The failed item was already added, but returning null discards the whole page.
                if (parseSuccess == false){
                    return null;
                }
            }
            return fetchedItemList;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }
    @Override
    protected void onActivityResult(int requestCode,  int resultCode, Intent data){
        super.onActivityResult(requestCode,  resultCode, data);
        
        // Only a RESULT_OK from the nested instance is handled; a cancelled child leaves this
        // activity open on its list.
        if ((requestCode == CATEGORY_SELECTED_REQUESTCODE)&&(resultCode == RESULT_OK)){
            // тут то, что передается обратно вниз
            Intent resultIntent = new Intent();
            SearchCategoryItem searchCategoryItem = (SearchCategoryItem)data.getSerializableExtra("selectedItem");
            if (searchCategoryItem == null){
                // выбран ранее выбранный элемент - возвращаемся без него
                setResult(RESULT_OK, resultIntent);
                finish();
                return;
            }
            SearchCategoryItem resultSearchCategoryItem = new SearchCategoryItem();
            resultSearchCategoryItem.setCategoryAPIName(categoryName);

            // In the first column of a two-level pick, the parent item becomes the category and
            // the child's pick the subcategory: choosing A then B returns category A with
            // subcategory B. Otherwise the child's item is copied as the category.
            if ((isTwoColumn == true)&&(currentColumn == 0)){
                resultSearchCategoryItem.setCategoryItemID(previousSelectedCategory.getCategoryItemID());
                resultSearchCategoryItem.setCategoryItemText(previousSelectedCategory.getCategoryItemText());

                resultSearchCategoryItem.setSubCategoryItemID(searchCategoryItem.getCategoryItemID());
                resultSearchCategoryItem.setSubCategoryItemText(searchCategoryItem.getCategoryItemText());
            }
            else {
                resultSearchCategoryItem.setCategoryItemID(searchCategoryItem.getCategoryItemID());
                resultSearchCategoryItem.setCategoryItemText(searchCategoryItem.getCategoryItemText());
            }

            resultIntent.putExtra("selectedItem", resultSearchCategoryItem);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }


}
