/*
 * Represents one application conversation shown to a job seeker, filled from server JSON and
 * giving display strings for the advert's date range. loadJSON copies present keys into fields,
 * parsing the creation and expiration timestamps with the shared Helpers server formatter, and
 * getFromToDateAsString joins the two formatted dates. Through GEEGSerial it exposes the update
 * timestamp string as its serial.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class JobSeekerConversation implements GEEGSerial {
    /**
     * Medium date style without a time, in the device default zone and default locale, so both
     * ends of the range print as local calendar dates.
     */
    private static final DateTimeFormatter dateDisplayFormatter = DateTimeFormat.forStyle("M-").withZone(DateTimeZone.getDefault());
    private String applicationID;
    private String advertiser;
    private String address;
    private String position;
    private String pictureURL;
    /**
     * A Boolean starting at false; setHasNewMessage also accepts null, which getHasNewMessage then
     * returns.
     */
    private Boolean hasNewMessage = false;
    private DateTime adCreationDate;
    private DateTime adExpirationDate;
    /**
     * Kept as the raw server string, never parsed; getSerial returns it as is.
     */
    private String updateTimeStampString;

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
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

    public String getAdCreationDateAsString() {
        return dateDisplayFormatter.print(adCreationDate);
    }

    public String getAdExpirationDateAsString() {
        return dateDisplayFormatter.print(adExpirationDate);
    }

    /**
     * Produces "creation - expiration", each part formatted by dateDisplayFormatter, joined by a
     * space, hyphen and space.
     */
    public String getFromToDateAsString() {
        return getAdCreationDateAsString() + " - " + getAdExpirationDateAsString();
    }

    /**
     * Copies each present key through its setter and returns true, or false after a JSONException;
     * values set before a failing key stay set. Timestamp strings the formatter cannot parse raise
     * Joda's IllegalArgumentException, which is not caught here.
     */
    public Boolean loadJSON(JSONObject data) {
        try {
            if (data.has("advertiser")) {
                this.setAdvertiser(Helpers.getStringFromJSONObject(data, "advertiser"));
            }

            if (data.has("address")) {
                this.setAddress(Helpers.getStringFromJSONObject(data, "address"));
            }

            if (data.has("position")) {
                this.setPosition(Helpers.getStringFromJSONObject(data, "position"));
            }

            if (data.has("application_id")) {
                this.setApplicationID(Helpers.getStringFromJSONObject(data, "application_id"));
            }

            if (data.has("ad_pict_url")) {
                this.setPictureURL(Helpers.getStringFromJSONObject(data, "ad_pict_url"));
            }

            if (data.has("update_timestamp")) {
                this.setUpdateTimeStampString(Helpers.getStringFromJSONObject(data, "update_timestamp"));
            }

            if (data.has("flag_new")) {
                // getBoolean takes a boolean or a true or false string; other values throw
                // JSONException.
                this.setHasNewMessage(data.getBoolean("flag_new"));
            }

            if (data.has("expiration")) {
                String expirationDateString = Helpers.getStringFromJSONObject(data, "expiration");
                // Only a non-null string is parsed; otherwise the expiration date keeps its
                // earlier value.
                if (expirationDateString != null) {
                    DateTime expirationDateTime = Helpers.serverDateTimeFormatter.parseDateTime(expirationDateString);
                    this.setAdExpirationDate(expirationDateTime);
                }
            }

            // The creation time is parsed into a DateTime, while the update timestamp above stays
            // a string.
            if (data.has("creation_timestamp")) {
                String creationDateString = Helpers.getStringFromJSONObject(data, "creation_timestamp");
                if (creationDateString != null) {
                    DateTime creationDateTime = Helpers.serverDateTimeFormatter.parseDateTime(creationDateString);
                    this.setAdCreationDate(creationDateTime);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the update timestamp string, so the serial is null when update_timestamp was never
     * loaded or set.
     */
    @Override
    public Object getSerial() {
        return this.getUpdateTimeStampString();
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
