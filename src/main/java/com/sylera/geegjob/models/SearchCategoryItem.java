/*
 * Holds one selectable search entry: an ID and display text, plus an API name and subcategory ID
 * and text that only their setters fill. loadJSON accepts several server shapes by trying
 * alternative keys in a fixed order, first for the ID and then for the text. It reports false when
 * either one is missing.
 */
package com.sylera.geegjob.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchCategoryItem implements Serializable {

    private String categoryItemID;
    private String categoryItemText;
    /**
     * loadJSON never assigns this, nor the two subcategory fields below; only their setters do.
     */
    private String categoryAPIName;
    private String subCategoryItemID;
    private String subCategoryItemText;

    public String getCategoryItemID() {
        return categoryItemID;
    }

    public void setCategoryItemID(String categoryItemID) {
        this.categoryItemID = categoryItemID;
    }

    public String getCategoryItemText() {
        return categoryItemText;
    }

    public void setCategoryItemText(String categoryItemText) {
        this.categoryItemText = categoryItemText;
    }

    public String getSubCategoryItemID() {
        return subCategoryItemID;
    }

    public void setSubCategoryItemID(String subCategoryItemID) {
        this.subCategoryItemID = subCategoryItemID;
    }

    public String getSubCategoryItemText() {
        return subCategoryItemText;
    }

    public void setSubCategoryItemText(String subCategoryItemText) {
        this.subCategoryItemText = subCategoryItemText;
    }

    public String getCategoryAPIName() {
        return categoryAPIName;
    }

    public void setCategoryAPIName(String categoryAPIName) {
        this.categoryAPIName = categoryAPIName;
    }

    /**
     * the JSON should look like this:
     * {"id":"2","text_value":"BRITTANY"}
     * or
     * {"category_id":"16","category_text":"Shooting a wedding"}
     * An id key and a text key are both required.
     * @param data JSONObject
     * @return Boolean - retVal
     */
    public Boolean loadJSON(JSONObject data) {
        // Starts false, so any path that skips the success branch returns false.
        Boolean retVal = false;
        Boolean errorOccured = false;

        try {
            // The first matching key wins, in the order "id", "category_id", "subcategory_id". An
            // object holding both "id" and "category_id" therefore takes "id".
            if (data.has("id")) {
                setCategoryItemID(data.getString("id"));
            } else if (data.has("category_id")) {
                setCategoryItemID(data.getString("category_id"));
            } else if (data.has("subcategory_id")) {
                setCategoryItemID(data.getString("subcategory_id"));
            } else {
                errorOccured = true;
            }

            // Text lookup runs only after an ID was found. For example,
            // {"subcategory_id":"7","title":"X"} sets the ID to 7 through the third branch and the
            // text to X through the fourth.
            if (!errorOccured) {
                if (data.has("text_value")) {
                    setCategoryItemText(data.getString("text_value"));
                } else if (data.has("category_text")) {
                    setCategoryItemText(data.getString("category_text"));
                } else if (data.has("subcategory_text")) {
                    setCategoryItemText(data.getString("subcategory_text"));
                } else if (data.has("title")) {
                    setCategoryItemText(data.getString("title"));
                } else {
                    // The ID set above stays on the object even though the method will return
                    // false.
                    errorOccured = true;
                }
            }

            if (!errorOccured) {
                retVal = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }
}
