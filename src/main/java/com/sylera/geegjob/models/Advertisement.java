/*
 * Models one job advertisement, filled from a server JSON object by loadJSON and read through
 * getters for display. setAdID also derives a copy of the id split into spaced groups of three.
 * The two date fields are parsed from server timestamps and printed back through one shared
 * medium-date formatter. getSerial exposes the numeric serial from the "ad_serial" key. Most keys
 * are optional, so objects with or without favourite, deletion or candidate-count data load into
 * the same class.
 */
package com.sylera.geegjob.models;

import android.text.TextUtils;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent one advertisement that can be displayed
 * to the user. Advertisement can contain the following informations :
 *  - ad id
 *  - ad serialId
 *  - ad title
 *  - advertiser name
 *  - address
 *  - work time
 *  - ad position
 *  - ad job description
 *  - ad expiration date
 *  - ad picture url
 *  - ...
 */
public class Advertisement implements Serializable, GEEGSerial {

    private String adID;
    private Integer adSerialID;
    private String adTitle;
    /**
     * The answered, favourite and prioritized flags default to false until the JSON sets them.
     */
    private Boolean adAnswered = false;
    private Boolean adIsFavorite = false;
    private Boolean adIsPrioritized = false;
    private String adPosition;
    private String adAdvertiser;
    private String adDescription;
    private String adWorkTime;
    private String adPictureURL;
    private String adAddress;
    /**
     * Derived only inside setAdID; it has no setter of its own, so it always matches the last id
     * set through that method.
     */
    private String adIDSeparetedBySpaces;

    private String adFavoriteTimeStampString;
    private String adDeleteTimeStampString;

    /**
     * Both counts stay null unless the JSON carries them.
     */
    private Integer totalCandidates;
    private Integer notValidatedCandidates;

    private DateTime adExpirationDate;
    private DateTime adCreationDate;

    /**
     * Medium date style with no time part, in the device's default time zone.
     */
    private static final DateTimeFormatter dateDisplayFormatter = DateTimeFormat.forStyle("M-").withZone(DateTimeZone.getDefault());

    public String  getAdID() {
        return adID;
    }

    public String  getAdIDSeparetedBySpaces () { return adIDSeparetedBySpaces; }
    /**
     * Requires a non-null id, since length() is called on it right after the field is assigned; an
     * empty id yields an empty spaced string.
     */
    public void    setAdID(String adID) {
        this.adID = adID;
        // Split the id into groups of three characters, counted from the end
        List<String> adIDArray = new ArrayList<String>();
        int startIndex;
        // For "1234567": startIndex 7 takes "567", 4 takes "234", and 1 takes "1" through
        // Math.max, giving ["567", "234", "1"].
        for (startIndex = adID.length(); startIndex > 0; startIndex -= 3) {
            adIDArray.add(adID.substring(Math.max(startIndex - 3, 0), startIndex));
        }
        // Groups were collected last-first, so reversing restores reading order; the example
        // becomes "1 234 567".
        Collections.reverse(adIDArray);
        adIDSeparetedBySpaces = TextUtils.join(" ", adIDArray);
    }

    public Integer getAdSerialID() {
        return adSerialID;
    }

    public void setAdSerialID(Integer adSerialID) {
        this.adSerialID = adSerialID;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public String getAdPictureURL() {
        return adPictureURL;
    }

    public void setAdPictureURL(String adPictureURL) {
        this.adPictureURL = adPictureURL;
    }

    public String getAdAdvertiser() {
        return adAdvertiser;
    }

    public void setAdAdvertiser(String adAdvertiser) {
        this.adAdvertiser = adAdvertiser;
    }

    public String getAdWorkTime() {
        return adWorkTime;
    }

    public void setAdWorkTime(String adWorkTime) {
        this.adWorkTime = adWorkTime;
    }

    public String getAdAddress() {
        return adAddress;
    }

    public void setAdAddress(String adAddress) {
        this.adAddress = adAddress;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public DateTime getAdExpirationDate() {
        return adExpirationDate;
    }

    public void setAdExpirationDate(DateTime adExpirationDate) {
        this.adExpirationDate = adExpirationDate;
    }

    /**
     * Prints the expiration date with the medium-date formatter; getAdCreationDateAsString below
     * does the same for the creation date.
     */
    public String getAdExpirationDateAsString () {
        return dateDisplayFormatter.print(adExpirationDate);
    }

    public DateTime getAdCreationDate() {
        return adCreationDate;
    }

    public void setAdCreationDate(DateTime adCreationDate) {
        this.adCreationDate = adCreationDate;
    }

    public String getAdCreationDateAsString () {
        return dateDisplayFormatter.print(adCreationDate);
    }

    /**
     * Joins the creation and expiration dates as "start - end" using the display formatter.
     */
    public String getFromToDateAsString() {
        return getAdCreationDateAsString() + " - " + getAdExpirationDateAsString();
    }

    public Boolean getAdAnswered() {
        return adAnswered;
    }

    public void setAdAnswered(Boolean alreadyAnswered) {
        this.adAnswered = alreadyAnswered;
    }


    public String getAdFavoriteTimeStampString() {
        return adFavoriteTimeStampString;
    }

    public void setAdFavoriteTimeStampString(String adFavoriteTimeStampString) {
        this.adFavoriteTimeStampString = adFavoriteTimeStampString;
    }

    public String getAdDeleteTimeStampString() {
        return adDeleteTimeStampString;
    }

    public void setAdDeleteTimeStampString(String adDeleteTimeStampString) {
        this.adDeleteTimeStampString = adDeleteTimeStampString;
    }

    public Integer getTotalCandidates() {
        return totalCandidates;
    }

    public void setTotalCandidates(Integer totalCandidates) {
        this.totalCandidates = totalCandidates;
    }

    public Integer getNotValidatedCandidates() {
        return notValidatedCandidates;
    }

    public void setNotValidatedCandidates(Integer notValidatedCandidates) {
        this.notValidatedCandidates = notValidatedCandidates;
    }
    public Boolean getAdIsFavorite() { return adIsFavorite; }
    public void    setAdIsFavorite(Boolean adIsFavorite) { this.adIsFavorite = adIsFavorite; }



    /**
     * Null when the JSON had no "ad_serial" key, because the field is only set when that key is
     * present.
     */
    @Override
    public Object getSerial() {
        return getAdSerialID();
    }

    /**
     * Returns true once every present key has been read; on JSONException it returns false, and
     * fields set so far keep their new values.
     */
    public Boolean loadJSON (JSONObject data) {

        try {
            this.setAdID(Helpers.getStringFromJSONObject(data, "ad_id"));

            if (data.has("ad_serial"))
                this.setAdSerialID(data.optInt("ad_serial", 0));

            // The favourite and deletion timestamps are kept as raw strings and are not parsed
            // into dates.
            if (data.has("added_timestamp"))
                this.setAdFavoriteTimeStampString(Helpers.getStringFromJSONObject(data, "added_timestamp"));

            if (data.has("favorite"))
                this.setAdIsFavorite(data.getBoolean("favorite"));

            if (data.has("deleted_timestamp"))
                this.setAdDeleteTimeStampString(Helpers.getStringFromJSONObject(data, "deleted_timestamp"));

            if (data.has("total_candidates"))
                this.setTotalCandidates(data.getInt("total_candidates"));

            if (data.has("not_validated_candidates"))
                this.setNotValidatedCandidates(data.getInt("not_validated_candidates"));

            // Title, position, address, work time, picture URL and description are read without a
            // presence check, so whatever the helper returns for a missing key is stored.
            this.setAdTitle(Helpers.getStringFromJSONObject(data, "ad_title"));
            this.setAdPosition(Helpers.getStringFromJSONObject(data, "position"));


            // "advertiser" wins over "company_name"; with neither, the advertiser field keeps its
            // previous value.
            if (data.has("advertiser"))
                this.setAdAdvertiser(Helpers.getStringFromJSONObject(data, "advertiser"));
            else if (data.has("company_name"))
                this.setAdAdvertiser(Helpers.getStringFromJSONObject(data, "company_name"));

            this.setAdAddress(Helpers.getStringFromJSONObject(data, "address"));
            this.setAdWorkTime(Helpers.getStringFromJSONObject(data, "worktime"));
            this.setAdPictureURL(Helpers.getStringFromJSONObject(data, "ad_pict_url"));
            this.setAdDescription(Helpers.getStringFromJSONObject(data, "description"));

            // "questionlist_answered" sets the answered flag; when it is absent, the flag keeps
            // its default or previous value.
            if (data.has("questionlist_answered"))
                this.setAdAnswered(data.getBoolean("questionlist_answered"));

            if (data.has("expiration")) {
                String expirationDateString = Helpers.getStringFromJSONObject(data, "expiration");
                // A null timestamp is skipped; a string the formatter rejects throws
                // IllegalArgumentException, which the JSONException catch does not handle.
                if (expirationDateString != null) {
                    DateTime expirationDateTime = Helpers.serverDateTimeFormatter.parseDateTime(expirationDateString);
                    this.setAdExpirationDate(expirationDateTime);
                }
            }

            if (data.has("creation_timestamp")) {
                String creationDateString = Helpers.getStringFromJSONObject(data, "creation_timestamp");
                if (creationDateString != null) {
                    // Try the format with milliseconds first, then the plain one
                    try {
                        DateTime creationDateTime = Helpers.serverDateWithMillisecondsTimeFormatter.parseDateTime(creationDateString);
                        this.setAdCreationDate(creationDateTime);
                    } catch (Exception expInner) {
                        try {
                            DateTime creationDateTime = Helpers.serverDateTimeFormatter.parseDateTime(creationDateString);
                            this.setAdCreationDate(creationDateTime);
                        } catch (Exception expInner2) {}
                    }
                }
            }


            // A non-boolean value throws JSONException, so the whole load returns false even
            // though earlier fields were already set.
            if (data.has("flag_priority"))
                setAdIsPrioritized(data.getBoolean("flag_priority"));

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Boolean getAdIsPrioritized() {
        return adIsPrioritized;
    }

    public void setAdIsPrioritized(Boolean adIsPrioritized) {
        this.adIsPrioritized = adIsPrioritized;
    }
}
