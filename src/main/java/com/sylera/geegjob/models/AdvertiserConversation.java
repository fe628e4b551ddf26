/*
 * Models one conversation entry with an advertiser, filled from a server JSON object by loadJSON,
 * where every key is optional. It holds the contact's first and last name and the ad's position,
 * address, picture and advertiser name. It also holds creation and expiration dates parsed with
 * the server formatter from Helpers. getFullName and getFromToDateAsString combine stored fields
 * for display, and getSerial returns the raw update timestamp string.
 */
package com.sylera.geegjob.models;

import android.text.TextUtils;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiserConversation implements GEEGSerial, Serializable {

    private String firstName;
    private String lastName;
    private String applicationID;
    private String address;
    private String position;
    private String advertiserName;

    private String pictureURL;
    /**
     * Kept as the raw server string and never parsed; getSerial returns it.
     */
    private String updateTimeStampString;
    private DateTime adExpirationDate;
    private DateTime adCreationDate;

    /**
     * Defaults to false and changes only when the JSON carries "flag_new".
     */
    private Boolean hasNewMessage = false;

    /**
     * Medium date without time in the device's default zone, shared by both date getters.
     */
    private static final DateTimeFormatter dateDisplayFormatter = DateTimeFormat.forStyle("M-").withZone(DateTimeZone.getDefault());


    /**
     * Leaves every field at its default; loadJSON or the setters fill it afterwards.
     */
    public AdvertiserConversation() {

    }



    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public Boolean getHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(Boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public String getAdCreationDateAsString () {
        return dateDisplayFormatter.print(adCreationDate);
    }

    public String getAdExpirationDateAsString () {
        return dateDisplayFormatter.print(adExpirationDate);
    }

    /**
     * Formats as "creation - expiration" through the two getters above.
     */
    public String getFromToDateAsString() {
        return getAdCreationDateAsString() + " - " + getAdExpirationDateAsString();
    }

    /**
     * Each key is applied only when present, so a partial object updates just the fields it
     * carries. Returns true after all keys are read, or false after a JSONException, with earlier
     * fields kept.
     */
    public Boolean loadJSON (JSONObject data) {
        try {

            if (data.has("first_name"))
                setFirstName(Helpers.getStringFromJSONObject(data, "first_name"));

            if (data.has("last_name"))
                setLastName(Helpers.getStringFromJSONObject(data, "last_name"));

            if (data.has("advertiser"))
                setAdvertiserName(Helpers.getStringFromJSONObject(data, "advertiser"));

            if (data.has("address"))
                setAddress(Helpers.getStringFromJSONObject(data, "address"));

            if (data.has("position"))
                setPosition(Helpers.getStringFromJSONObject(data, "position"));

            if (data.has("application_id"))
                setApplicationID(Helpers.getStringFromJSONObject(data, "application_id"));

            if (data.has("update_timestamp"))
                setUpdateTimeStampString(Helpers.getStringFromJSONObject(data, "update_timestamp"));

            if (data.has("ad_pict_url"))
                setPictureURL(Helpers.getStringFromJSONObject(data, "ad_pict_url"));

            // A "flag_new" value that is not a boolean throws JSONException and ends the load with
            // false.
            if (data.has("flag_new"))
                setHasNewMessage(data.getBoolean("flag_new"));

            if (data.has("expiration")) {
                String expirationDateString = Helpers.getStringFromJSONObject(data, "expiration");
                // A null string skips the date; a string the server formatter rejects throws
                // IllegalArgumentException, which the catch below does not handle.
                if (expirationDateString != null) {
                    DateTime expirationDateTime = Helpers.serverDateTimeFormatter.parseDateTime(expirationDateString);
                    setAdExpirationDate(expirationDateTime);
                }
            }

            if (data.has("creation_timestamp")) {
                String creationDateString = Helpers.getStringFromJSONObject(data, "creation_timestamp");
                // Only the plain server format is tried here, while Advertisement.loadJSON falls
                // back from a milliseconds format to the plain one.
                if (creationDateString != null) {
                    DateTime creationDateTime = Helpers.serverDateTimeFormatter.parseDateTime(creationDateString);
                    setAdCreationDate(creationDateTime);
                }
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always joins exactly two parts with one space, so a missing first or last name still leaves
     * the separator in the result.
     */
    public String getFullName () {
        List<String> nameParts = new ArrayList<String>();
        nameParts.add(getFirstName());
        nameParts.add(getLastName());

        return TextUtils.join(" ", nameParts);
    }

    /**
     * Uses the raw "update_timestamp" string, which is null when that key was absent.
     */
    @Override
    public Object getSerial() {
        return getUpdateTimeStampString();
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public DateTime getAdExpirationDate() {
        return adExpirationDate;
    }

    public void setAdExpirationDate(DateTime adExpirationDate) {
        this.adExpirationDate = adExpirationDate;
    }

    public DateTime getAdCreationDate() {
        return adCreationDate;
    }

    public void setAdCreationDate(DateTime adCreationDate) {
        this.adCreationDate = adCreationDate;
    }

    public String getUpdateTimeStampString() {
        return updateTimeStampString;
    }

    public void setUpdateTimeStampString(String updateTimeStampString) {
        this.updateTimeStampString = updateTimeStampString;
    }
}
