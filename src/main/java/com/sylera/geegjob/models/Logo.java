/*
 * Holds a logo's id, creation timestamp string and image URL, and fills them from a server JSON
 * object.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Logo implements Serializable {

    private String logoID;
    /**
     * Kept as the server's string; nothing here parses it.
     */
    private String timeStampString;
    private String logoURL;

    public String getLogoID() {
        return logoID;
    }

    public void setLogoID(String logoID) {
        this.logoID = logoID;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getTimeStampString() {
        return timeStampString;
    }

    public void setTimeStampString(String timeStampString) {
        this.timeStampString = timeStampString;
    }

    /**
     * Reads logo_id with no has check, unlike the other keys, so an absent id is handled however
     * Helpers.getStringFromJSONObject handles it; a JSONException returns false and keeps the
     * fields already set.
     */
    public Boolean loadJSON(JSONObject data) {
        try {
            this.setLogoID(Helpers.getStringFromJSONObject(data, "logo_id"));
            if (data.has("creation_timestamp")) {
                this.setTimeStampString(Helpers.getStringFromJSONObject(data, "creation_timestamp"));
            }
            if (data.has("logo_url")) {
                this.setLogoURL(Helpers.getStringFromJSONObject(data, "logo_url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
