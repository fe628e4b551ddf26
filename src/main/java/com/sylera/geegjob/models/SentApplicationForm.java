/*
 * Holds one job application the user has sent: the ad's ID, title, position, advertiser, address,
 * picture URL and short info, plus the application ID and date. loadJSON fills it from a server
 * JSON object. It keeps "application_date" both as the raw string and as a Joda DateTime parsed
 * with Helpers.serverDateWithMillisecondsTimeFormatter. The raw string doubles as the GEEGSerial
 * value, and applicationDateAsDisplayString formats the parsed date.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class SentApplicationForm implements GEEGSerial, Serializable {
    private String adID;
    private String adAdvertiser;
    private String adPosition;
    private String adTitle;
    private String adPictureURL;
    private String adShortInfo;
    private String adAddress;

    private String applicationID;
    /**
     * Raw server text of "application_date". It is stored even when null, and getSerial returns it
     * as is.
     */
    private String applicationDateSentString;
    /**
     * Set only when the raw string is non-null and parses. Otherwise it keeps its previous value,
     * which is null on a new object.
     */
    private DateTime applicationDate;

    public String getAdID() {
        return adID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public String getAdAdvertiser() {
        return adAdvertiser;
    }

    public void setAdAdvertiser(String adAdvertiser) {
        this.adAdvertiser = adAdvertiser;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public String getAdAddress() {
        return adAddress;
    }

    public void setAdAddress(String adAddress) {
        this.adAddress = adAddress;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getAdPictureURL() {
        return adPictureURL;
    }

    public void setAdPictureURL(String adPictureURL) {
        this.adPictureURL = adPictureURL;
    }

    public String getAdShortInfo() {
        return adShortInfo;
    }

    public void setAdShortInfo(String adShortInfo) {
        this.adShortInfo = adShortInfo;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    public String getApplicationDateSentString() {
        return applicationDateSentString;
    }

    public void setApplicationDateSentString(String applicationDateSentString) {
        this.applicationDateSentString = applicationDateSentString;
    }

    public DateTime getApplicationDate() {
        return applicationDate;
    }

    public void setApplicationDate(DateTime applicationDate) {
        this.applicationDate = applicationDate;
    }

    /**
     * Style "M-" means a medium date with no time part, in the JVM default zone.
     */
    private static final DateTimeFormatter applicationDateDisplayFormatter = DateTimeFormat.forStyle("M-").withZone(DateTimeZone.getDefault());
    private static final DateTimeFormatter applicationDateServerDateFormatter = DateTimeFormat.forStyle("M-").withZone(DateTimeZone.getDefault());

    /**
     * Prints only the date part of applicationDate, with no hours or minutes.
     */
    public String applicationDateAsDisplayString() {
        return applicationDateDisplayFormatter.print(getApplicationDate());
    }

    /**
     * Returns the raw "application_date" string. This is null if the key was never loaded or held
     * null.
     */
    @Override
    public Object getSerial() {
        return getApplicationDateSentString();
    }

    /**
     * Reads the ad fields, "application_id" and an optional "application_date".
     * @param data JSONObject
     * @return Boolean - retVal
     */
    public Boolean loadJSON(JSONObject data) {
        // Every key except "application_date" is read through Helpers without a has() check.
        // Returns true after all reads, or false on JSONException, with fields set before the
        // failure kept.
        Boolean retVal;

        try {
            setAdID(Helpers.getStringFromJSONObject(data, "ad_id"));
            setApplicationID(Helpers.getStringFromJSONObject(data, "application_id"));
            setAdTitle(Helpers.getStringFromJSONObject(data, "ad_title"));
            setAdPosition(Helpers.getStringFromJSONObject(data, "position"));
            setAdAdvertiser(Helpers.getStringFromJSONObject(data, "advertiser"));
            setAdAddress(Helpers.getStringFromJSONObject(data, "address"));
            setAdPictureURL(Helpers.getStringFromJSONObject(data, "ad_pict_url"));
            setAdShortInfo(Helpers.getStringFromJSONObject(data, "ad_short_info"));
            if (data.has("application_date")) {
                String applicationDateString = Helpers.getStringFromJSONObject(data, "application_date");
                // Stored before the null check, so whenever the key exists the raw value, null
                // included, replaces the previous one.
                setApplicationDateSentString(applicationDateString);
                if (applicationDateString != null) {
                    // Uses the milliseconds variant of the server formatter, unlike the question
                    // and resume timestamps. A string it rejects throws Joda's
                    // IllegalArgumentException, which this catch does not handle.
                    DateTime applicationDateTime = Helpers.serverDateWithMillisecondsTimeFormatter.parseDateTime(applicationDateString);
                    setApplicationDate(applicationDateTime);
                }
            }
            retVal = true;

        } catch (JSONException e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }
}
