/*
 * Holds one candidate record built from a server JSON object: contact details, address parts,
 * evaluation counts, the current user's own comment and sign, social profile ids and a list of
 * Evaluation entries. loadJSON is the entry point. It accepts an object only if it has
 * "application_id", then hands the same object to updateModelFromJSON. updateModelFromJSON copies
 * only the keys that are present, so calling it again with a partial object changes just those
 * fields. getFullName and getFullAddress build display strings from the stored fields, skipping
 * parts that are null or empty. getSerial exposes candidateID through the GEEGSerial interface.
 */
package com.sylera.geegjob.models;

import android.text.TextUtils;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one candidate from the server.
 */
public class Candidate implements GEEGSerial, Serializable {
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String email;
    private String note;
    private String myComment;
    private String myEvaluationSign;
    private String applicationID;
    private String applicationPictureURL;
    private String address;
    private String city;
    private String country;
    private String postalCode;
    private String stateOrProvince;
    private String resumeURL;

    /**
     * The three counts start at 0, so their getters return 0 rather than null when the server
     * sends no count keys.
     */
    private Integer countEvaluationOK = 0;
    private Integer countEvaluationNo = 0;
    private Integer countEvaluationMaybe = 0;
    /**
     * Has no default, so it stays null until a "candidate_id" key is parsed or the setter is
     * called; getSerial then returns null.
     */
    private Integer candidateID;
    private Integer candidateIndex = 0;

    /**
     * Neither JSON method in this class fills this; only setRecordDate assigns it.
     */
    private DateTime recordDate;
    /**
     * Stays null until an "evaluation_list" yields at least one parsed entry.
     */
    private List<Evaluation> evaluations;
    private String facebookID;
    private String linkedInID;
    private String linkedInPublicURL;

    @Override
    public Object getSerial() {
        return candidateID;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getCandidateID() {
        return candidateID;
    }

    public void setCandidateID(Integer candidateID) {
        this.candidateID = candidateID;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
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

    /**
     * Treats null and empty names alike. Both present gives "Ann Lee", only the first gives "Ann",
     * only the last gives "Lee", and neither gives "".
     */
    public String getFullName() {
        String fullName = "";
        if (firstName != null && firstName.length() != 0 && lastName != null && lastName.length() != 0) {
            fullName += firstName + " " + lastName;
        }
        else if (firstName != null && firstName.length() != 0) {
            fullName += firstName;
        }
        else if (lastName != null && lastName.length() != 0) {
            fullName += lastName;
        }
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Builds up to two lines joined by a newline: "postal city, address" and then "state,
     * country". Each part that is missing drops out together with its separator. For example,
     * postalCode "1000", city "Springfield", address "12 Elm St" and country "Utopia" give "1000
     * Springfield, 12 Elm St" then "Utopia" on the next line. With no parts at all the result is
     * "".
     */
    public String getFullAddress() {
        List<String> wholeAddress = new ArrayList<>();

        List<String> zipCityAddress = new ArrayList<>();
        // Postal code and city are joined with a space first, so they read as one unit ahead of
        // the street address.
        List<String> zipCity = new ArrayList<>();
        if (this.postalCode != null && this.postalCode.length() > 0) {
            zipCity.add(this.postalCode);
        }
        if (this.city != null && this.city.length() > 0) {
            zipCity.add(this.city);
        }
        if (zipCity.size() > 0) {
            zipCityAddress.add(TextUtils.join(" ", zipCity));
        }
        if (this.address != null && this.address.length() > 0) {
            zipCityAddress.add(this.address);
        }
        if (zipCityAddress.size() > 0) {
            wholeAddress.add(TextUtils.join(", ", zipCityAddress));
        }

        List<String> stateAndCountry = new ArrayList<>();
        if (this.stateOrProvince != null && this.stateOrProvince.length() > 0) {
            stateAndCountry.add(this.stateOrProvince);
        }
        if (this.country != null && this.country.length() > 0) {
            stateAndCountry.add(this.country);
        }
        if (stateAndCountry.size() > 0) {
            wholeAddress.add(TextUtils.join(", ", stateAndCountry));
        }

        if (wholeAddress.size() == 0) {
            return "";
        }
        return TextUtils.join("\n", wholeAddress);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getApplicationPictureURL() {
        return applicationPictureURL;
    }

    public void setApplicationPictureURL(String applicationPictureURL) {
        this.applicationPictureURL = applicationPictureURL;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public DateTime getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(DateTime recordDate) {
        this.recordDate = recordDate;
    }

    public Integer getCountEvaluationOK() {
        return countEvaluationOK;
    }

    public void setCountEvaluationOK(Integer countEvaluationOK) {
        this.countEvaluationOK = countEvaluationOK;
    }

    public Integer getCountEvaluationMaybe() {
        return countEvaluationMaybe;
    }

    public void setCountEvaluationMaybe(Integer countEvaluationMaybe) {
        this.countEvaluationMaybe = countEvaluationMaybe;
    }

    public Integer getCountEvaluationNo() {
        return countEvaluationNo;
    }

    public void setCountEvaluationNo(Integer countEvaluationNo) {
        this.countEvaluationNo = countEvaluationNo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public void setStateOrProvince(String stateOrProvince) {
        this.stateOrProvince = stateOrProvince;
    }

    public String getMyComment() {
        return myComment;
    }

    public void setMyComment(String myComment) {
        this.myComment = myComment;
    }

    public String getMyEvaluationSign() {
        return myEvaluationSign;
    }

    public void setMyEvaluationSign(String myEvaluationSign) {
        this.myEvaluationSign = myEvaluationSign;
    }

    public List<Evaluation> getEvaluations() {
        return evaluations;
    }

    public void setEvaluations(List<Evaluation> evaluations) {
        this.evaluations = evaluations;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getLinkedInID() {
        return linkedInID;
    }

    public void setLinkedInID(String linkedInID) {
        this.linkedInID = linkedInID;
    }

    public String getLinkedInPublicURL() {
        return linkedInPublicURL;
    }

    public void setLinkedInPublicURL(String linkedInPublicURL) {
        this.linkedInPublicURL = linkedInPublicURL;
    }

    public String getResumeURL() {
        return resumeURL;
    }

    public void setResumeURL(String resumeURL) {
        this.resumeURL = resumeURL;
    }

    public Integer getCandidateIndex() {
        return candidateIndex;
    }

    public void setCandidateIndex(Integer candidateIndex) {
        this.candidateIndex = candidateIndex;
    }

    /**
     * Each key is copied only if present, so absent keys keep their current value and a partial
     * JSON object acts as an update. The key names do not always match the field names:
     * "count_evaluation_x" fills countEvaluationNo, "index_no" fills candidateIndex and "cv_url"
     * fills resumeURL. A JSONException from any read, such as getInt on a non-numeric value,
     * returns false. Fields assigned before the failing key keep their new values.
     */
    public boolean updateModelFromJSON(JSONObject data) {
        try {
            if (data.has("candidate_id")) {
                setCandidateID(data.getInt("candidate_id"));
            }

            if (data.has("index_no")) {
                setCandidateIndex(data.getInt("index_no"));
            }

            if (data.has("application_id")) {
                setApplicationID(Helpers.getStringFromJSONObject(data, "application_id"));
            }

            if (data.has("first_name")) {
                setFirstName(Helpers.getStringFromJSONObject(data, "first_name"));
            }

            if (data.has("last_name")) {
                setLastName(Helpers.getStringFromJSONObject(data, "last_name"));
            }

            if (data.has("phone")) {
                setPhoneNumber(Helpers.getStringFromJSONObject(data, "phone"));
            }

            if (data.has("application_pict_url")) {
                setApplicationPictureURL(Helpers.getStringFromJSONObject(data, "application_pict_url"));
            }

            if (data.has("my_comment")) {
                setMyComment(Helpers.getStringFromJSONObject(data, "my_comment"));
            }

            if (data.has("my_evaluation")) {
                setMyEvaluationSign(Helpers.getStringFromJSONObject(data, "my_evaluation"));
            }

            if (data.has("count_evaluation_ok")) {
                setCountEvaluationOK(data.getInt("count_evaluation_ok"));
            }

            if (data.has("count_evaluation_x")) {
                setCountEvaluationNo(data.getInt("count_evaluation_x"));
            }

            if (data.has("count_evaluation_maybe")) {
                setCountEvaluationMaybe(data.getInt("count_evaluation_maybe"));
            }

            if (data.has("city")) {
                setCity(Helpers.getStringFromJSONObject(data, "city"));
            }

            if (data.has("country")) {
                setCountry(Helpers.getStringFromJSONObject(data, "country"));
            }

            if (data.has("postal_code")) {
                setPostalCode(Helpers.getStringFromJSONObject(data, "postal_code"));
            }

            if (data.has("state_or_province")) {
                setStateOrProvince(Helpers.getStringFromJSONObject(data, "state_or_province"));
            }

            if (data.has("address")) {
                setAddress(Helpers.getStringFromJSONObject(data, "address"));
            }

            if (data.has("email")) {
                setEmail(Helpers.getStringFromJSONObject(data, "email"));
            }

            if (data.has("note")) {
                setNote(Helpers.getStringFromJSONObject(data, "note"));
            }

            // facebook id
            if (data.has("fb_id")) {
                setFacebookID(Helpers.getStringFromJSONObject(data, "fb_id"));
            }

            // linked in id
            if (data.has("linkedin_id")) {
                setLinkedInID(Helpers.getStringFromJSONObject(data, "linkedin_id"));
            }

            // linked in public URL
            if (data.has("linkedin_publicprofile")) {
                setLinkedInPublicURL(Helpers.getStringFromJSONObject(data, "linkedin_publicprofile"));
            }

            // resume URL
            if (data.has("cv_url")) {
                setResumeURL(Helpers.getStringFromJSONObject(data, "cv_url"));
            }

            // Each array element must be a JSON object, or getJSONObject throws and the whole
            // method returns false. Elements whose Evaluation.loadJSON returns false are dropped.
            if (data.has("evaluation_list")) {
                List<Evaluation> parsedEvaluations = new ArrayList<>();
                JSONArray evaluationsJSONArray = data.getJSONArray("evaluation_list");
                for(int i = 0; i < evaluationsJSONArray.length(); i++) {
                    JSONObject evaluationJSONObject = evaluationsJSONArray.getJSONObject(i);
                    Evaluation parsedEvaluation = new Evaluation();
                    boolean success = parsedEvaluation.loadJSON(evaluationJSONObject);
                    if (success) {
                        parsedEvaluations.add(parsedEvaluation);
                    }
                }
                // The list is replaced only when at least one entry parsed. An empty array, or one
                // where every entry fails, keeps the previous evaluations, which may be null.
                if (parsedEvaluations.size() > 0) {
                    setEvaluations(parsedEvaluations);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * An object without "application_id" returns false and changes nothing. Otherwise the result
     * is whatever updateModelFromJSON returns, which reads the same object again, including
     * "application_id".
     */
    public Boolean loadJSON(JSONObject data) {
        try {
            if (data.has("application_id")) {
                setApplicationID(Helpers.getStringFromJSONObject(data, "application_id"));
                return updateModelFromJSON(data);
            }
            else {
                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
