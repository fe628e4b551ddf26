/*
 * Plain holder for one search category: a display title, a category name, a two-column flag, two
 * API function names and a list of SearchCategoryItem entries. It has no loader or logic, and
 * callers fill it only through the setters. Unlike the item class, it does not implement
 * Serializable.
 */
package com.sylera.geegjob.models;

import java.util.List;

public class SearchCategory {

    private String title;
    private String categoryName;
    private boolean twoColumn;
    private String mainApiFunction;
    private String subApiFunction;

    /**
     * Null until setItems is called. The setter stores the caller's list reference itself, so the
     * caller and this object share later changes to that list.
     */
    private List<SearchCategoryItem> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public boolean isTwoColumn() {
        return twoColumn;
    }

    public void setTwoColumn(boolean twoColumn) {
        this.twoColumn = twoColumn;
    }

    public String getMainApiFunction() {
        return mainApiFunction;
    }

    public void setMainApiFunction(String mainApiFunction) {
        this.mainApiFunction = mainApiFunction;
    }

    public String getSubApiFunction() {
        return subApiFunction;
    }

    public void setSubApiFunction(String subApiFunction) {
        this.subApiFunction = subApiFunction;
    }

    public List<SearchCategoryItem> getItems() {
        return items;
    }

    public void setItems(List<SearchCategoryItem> items) {
        this.items = items;
    }
}
