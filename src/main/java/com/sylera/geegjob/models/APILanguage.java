/*
 * Holds one language entry parsed from a server JSON object: loadJSON fills the fields, and the
 * getters and setters expose them. Name and code default to empty strings and isMain to false, so
 * keys missing from the JSON leave those defaults in place.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class APILanguage implements Serializable {

    private String languageID;
    private String languageName = "";
    private String languageCode = "";
    private boolean isMain = false;

    public String getLanguageID() {
        return languageID;
    }

    public void setLanguageID(String languageID) {
        this.languageID = languageID;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    /**
     * Returns false without changing anything when "id" is absent; every other key is optional.
     */
    public Boolean loadJSON (JSONObject data) {
        try {
            if (!data.has("id"))
                return false;

            this.setLanguageID(data.getString("id"));

            if (data.has("language_name"))
                this.setLanguageName(Helpers.getStringFromJSONObject(data, "language_name"));

            if (data.has("language_code"))
                this.setLanguageCode(Helpers.getStringFromJSONObject(data, "language_code"));

            if (data.has("flag_main"))
                this.setMain(data.getBoolean("flag_main"));
        } catch (JSONException exp) {
            exp.printStackTrace();
            return false;
        }
        return true;
    }
}
