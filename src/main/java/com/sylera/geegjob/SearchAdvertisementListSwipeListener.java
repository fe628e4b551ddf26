/*
 * Swipe callback base whose category item delete hook does nothing unless overridden.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.SearchCategoryItem;

public abstract class SearchAdvertisementListSwipeListener {

    void onSearchCategoryItemeDeleteSwipeButtonPressed(SearchCategoryItem searchCategoryItem, int position){

    }
}
