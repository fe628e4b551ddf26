/*
 * Holds the fields of a job advertisement being created or edited, fills them from a server JSON
 * object and formats its two dates for sending or showing. loadJSONForEditMode copies each key
 * that is present through the setters and builds nested QuestionList and Logo objects from flat
 * keys. It parses dates with the same yyyy-MM-dd formatter that expirationDateAsString prints
 * with, so a loaded expiration date prints back in the same form. Setting the prioritized flag
 * also sets wantsToPrioritize, which can then be changed on its own.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatedAdvertisement implements Serializable {

    /**
     * Server date format without a time part, bound to the device default zone: parsing a
     * date-only string gives midnight at the start of that day in local time, and printing a Date
     * gives its local calendar day.
     */
    private static final DateTimeFormatter dateServerDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.getDefault());

    /**
     * Medium date style with no time part (the "-"), in the default zone and the default locale,
     * used only for showing the priority end date, so its exact text varies with the device
     * locale.
     */
    private static final org.joda.time.format.DateTimeFormatter
            advertisementPrioritizedDateDisplayFormatter = DateTimeFormat.forStyle("M-").withZone(DateTimeZone.getDefault());
    private String jobTitle;
    private String workTimeID;
    private String workTimeString;
    private String workPlaceAddress;
    private String workPlaceZip;
    private String workPlaceCity;
    private String workPlaceState;
    private String workPlaceCountryID;
    private String workPlaceCountryString;
    private String jobDetailText;
    private String advertiserName;
    private QuestionList questionList;
    private Logo logo;
    private Date advertisementExpirationDate;
    /**
     * Mirrors the server priority flag; setPrioritized keeps wantsToPrioritize in step with it.
     */
    private boolean isPrioritized;
    /**
     * Becomes equal to isPrioritized whenever setPrioritized runs, but setWantsToPrioritize can
     * change it alone, so the two may differ afterwards.
     */
    private boolean wantsToPrioritize;
    private Date advertisementPrioritizedUntilDate;
    private String advertisementID;

    /**
     * Returns null when no expiration date is set, otherwise the date in the server yyyy-MM-dd
     * form; a Date at local noon on some day prints only that day's year, month and day.
     */
    public String expirationDateAsString() {
        return advertisementExpirationDate != null ?
                dateServerDateFormatter.print(new DateTime(advertisementExpirationDate)) : null;
    }

    /**
     * Returns an empty string rather than null when unset, so it can go straight into displayed
     * text; otherwise gives the medium-style local date without a time.
     */
    public String prioritizedUntilDateAsString() {
        return advertisementPrioritizedUntilDate != null ?
                advertisementPrioritizedDateDisplayFormatter.print(new DateTime(advertisementPrioritizedUntilDate)) : "";
    }

    public Date getAdvertisementPrioritizedUntilDate() {
        return advertisementPrioritizedUntilDate;
    }

    public void setAdvertisementPrioritizedUntilDate(Date advertisementPrioritizedUntilDate) {
        this.advertisementPrioritizedUntilDate = advertisementPrioritizedUntilDate;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getWorkTimeID() {
        return workTimeID;
    }

    public void setWorkTimeID(String workTimeID) {
        this.workTimeID = workTimeID;
    }

    public String getWorkTimeString() {
        return workTimeString;
    }

    public void setWorkTimeString(String workTimeString) {
        this.workTimeString = workTimeString;
    }

    public String getWorkPlaceAddress() {
        return workPlaceAddress;
    }

    public void setWorkPlaceAddress(String workPlaceAddress) {
        this.workPlaceAddress = workPlaceAddress;
    }

    public String getWorkPlaceZip() {
        return workPlaceZip;
    }

    public void setWorkPlaceZip(String workPlaceZip) {
        this.workPlaceZip = workPlaceZip;
    }

    public String getWorkPlaceCity() {
        return workPlaceCity;
    }

    public void setWorkPlaceCity(String workPlaceCity) {
        this.workPlaceCity = workPlaceCity;
    }

    public String getWorkPlaceState() {
        return workPlaceState;
    }

    public void setWorkPlaceState(String workPlaceState) {
        this.workPlaceState = workPlaceState;
    }

    public String getWorkPlaceCountryID() {
        return workPlaceCountryID;
    }

    public void setWorkPlaceCountryID(String workPlaceCountryID) {
        this.workPlaceCountryID = workPlaceCountryID;
    }

    public String getWorkPlaceCountryString() {
        return workPlaceCountryString;
    }

    public void setWorkPlaceCountryString(String workPlaceCountryString) {
        this.workPlaceCountryString = workPlaceCountryString;
    }

    public String getJobDetailText() {
        return jobDetailText;
    }

    public void setJobDetailText(String jobDetailText) {
        this.jobDetailText = jobDetailText;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public Date getAdvertisementExpirationDate() {
        return advertisementExpirationDate;
    }

    public void setAdvertisementExpirationDate(Date advertisementExpirationDate) {
        this.advertisementExpirationDate = advertisementExpirationDate;
    }


    public Logo getLogo() {
        return logo;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }


    public QuestionList getQuestionList() {
        return questionList;
    }

    public void setQuestionList(QuestionList questionList) {
        this.questionList = questionList;
    }

    public boolean isPrioritized() {
        return isPrioritized;
    }

    /**
     * Writes both flags, so loading flag_priority from JSON also sets the wish to prioritize; call
     * setWantsToPrioritize afterwards to give it a different value.
     */
    public void setPrioritized(boolean prioritized) {
        isPrioritized = prioritized;
        setWantsToPrioritize(prioritized);
    }

    public String getAdvertisementID() {
        return advertisementID;
    }

    public void setAdvertisementID(String advertisementID) {
        this.advertisementID = advertisementID;
    }

    /**
     * Fills fields from the server object for edit mode and returns true, or false after a
     * JSONException. Keys that are absent leave the current field values untouched, and a failure
     * part-way keeps every field already set. Date strings that don't match yyyy-MM-dd make Joda
     * throw IllegalArgumentException, which this catch does not handle, so it reaches the caller.
     */
    public Boolean loadJSONForEditMode(JSONObject data) {
        try {
            if (data.has("ad_id")) {
                this.setAdvertisementID(Helpers.getStringFromJSONObject(data, "ad_id"));
            }

            if (data.has("position")) {
                this.setJobTitle(Helpers.getStringFromJSONObject(data, "position"));
            }

            if (data.has("address_state_or_province")) {
                this.setWorkPlaceState(Helpers.getStringFromJSONObject(data, "address_state_or_province"));
            }

            if (data.has("address_country_id")) {
                this.setWorkPlaceCountryID(Helpers.getStringFromJSONObject(data, "address_country_id"));
            }

            if (data.has("address_country")) {
                this.setWorkPlaceCountryString(Helpers.getStringFromJSONObject(data, "address_country"));
            }

            if (data.has("address")) {
                this.setWorkPlaceAddress(Helpers.getStringFromJSONObject(data, "address"));
            }

            if (data.has("address_city")) {
                this.setWorkPlaceCity(Helpers.getStringFromJSONObject(data, "address_city"));
            }

            if (data.has("description")) {
                this.setJobDetailText(Helpers.getStringFromJSONObject(data, "description"));
            }

            if (data.has("address_postalcode")) {
                this.setWorkPlaceZip(Helpers.getStringFromJSONObject(data, "address_postalcode"));
            }

            // getBoolean accepts a boolean or the strings true and false in any case; other values
            // throw JSONException and end the load with false.
            if (data.has("flag_priority")) {
                this.setPrioritized(data.getBoolean("flag_priority"));
            }

            if (data.has("worktime_id")) {
                this.setWorkTimeID(Helpers.getStringFromJSONObject(data, "worktime_id"));
            }

            if (data.has("worktime")) {
                this.setWorkTimeString(Helpers.getStringFromJSONObject(data, "worktime"));
            }

            if (data.has("expiration")) {
                String dateTime = Helpers.getStringFromJSONObject(data, "expiration");
                // Only a non-null string is parsed; the result is local midnight of that day,
                // turned into a java.util.Date.
                if (dateTime != null) {
                    this.setAdvertisementExpirationDate(dateServerDateFormatter.parseDateTime(dateTime).toDate());
                }
            }

            if (data.has("end_of_priority")) {
                // An empty value is skipped before parsing, since the parser would reject an empty
                // string, so the earlier priority end date stays in place.
                if (data.getString("end_of_priority").length() > 0) {
                    String priorityEndDateTime = Helpers.getStringFromJSONObject(data, "end_of_priority");
                    if (priorityEndDateTime != null) {
                        this.setAdvertisementPrioritizedUntilDate(dateServerDateFormatter.parseDateTime(priorityEndDateTime).toDate());
                    }
                }
            }

            // A question list is built only when both its id and its name are present; either one
            // alone leaves the existing list as it is.
            if (data.has("ql_name") && data.has("ql_id")) {
                QuestionList qlList = new QuestionList();
                qlList.setQuestionListID(Helpers.getStringFromJSONObject(data, "ql_id"));
                qlList.setQuestionListTitle(Helpers.getStringFromJSONObject(data, "ql_name"));
                this.setQuestionList(qlList);
            }

            if (data.has("company_name")) {
                this.setAdvertiserName(Helpers.getStringFromJSONObject(data, "company_name"));
            }

            // The logo is built from logo_url, with logo_id added only when present; without
            // logo_url any logo_id is ignored. Its timestamp is not set here.
            if (data.has("logo_url")) {
                Logo advertisementLogo = new Logo();
                advertisementLogo.setLogoURL(Helpers.getStringFromJSONObject(data, "logo_url"));
                if (data.has("logo_id")) {
                    advertisementLogo.setLogoID(Helpers.getStringFromJSONObject(data, "logo_id"));
                }
                this.setLogo(advertisementLogo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isWantsToPrioritize() {
        return wantsToPrioritize;
    }

    public void setWantsToPrioritize(boolean wantsToPrioritize) {
        this.wantsToPrioritize = wantsToPrioritize;
    }
}
