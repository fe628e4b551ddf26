/*
 * Callback for a tap on a search category header, passing that category.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.SearchCategory;

public interface  SearchCategoryHeaderClickListener {
    void onClickedOnSearchCategoryHeader(SearchCategory searchCategory);
}
