package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice of a server-provided picker (e.g. an entry of choosers/worktimes "worktime_list"):
 * its id, sent back to the server, and its display name.
 */
public class ChooserItem {

    private String itemID;
    private String itemName;

    public String getItemID() {
        return itemID;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * Reads "id" and "name"; both are required, so false when either is missing.
     */
    public Boolean loadJSON(JSONObject data) {
        try {
            itemID = Helpers.getStringFromJSONObject(data, "id");
            itemName = Helpers.getStringFromJSONObject(data, "name");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
