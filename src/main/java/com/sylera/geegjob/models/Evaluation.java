/*
 * Holds one rating left by a person, read from server JSON, and builds a display name from the
 * first and last name parts. loadJSON sets only the keys that are present and leaves
 * evaluationDate untouched, so that date comes only through its setter.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Evaluation implements Serializable {
    private String firstName;
    private String lastName;
    private String comment;
    private String evaluationSign;
    private DateTime evaluationDate;
    /**
     * False unless is_own is loaded or set.
     */
    private boolean isOwnEvaluation = false;

    public boolean isOwnEvaluation() {
        return isOwnEvaluation;
    }

    public void setOwnEvaluation(boolean ownEvaluation) {
        isOwnEvaluation = ownEvaluation;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEvaluationSign() {
        return evaluationSign;
    }

    public void setEvaluationSign(String evaluationSign) {
        this.evaluationSign = evaluationSign;
    }

    public DateTime getEvaluationDate() {
        return evaluationDate;
    }

    public void setEvaluationDate(DateTime evaluationDate) {
        this.evaluationDate = evaluationDate;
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
     * Joins both names with one space only when both are non-null and non-empty; otherwise returns
     * whichever one is non-empty, or an empty string when neither is. For example, a first name
     * with an empty last name returns the first name alone, with no trailing space, and two null
     * names return "".
     */
    public String getFullName() {
        String fullName = "";

        if (firstName == null || firstName.length() == 0 || lastName == null || lastName.length() == 0) {
            if (firstName != null && firstName.length() != 0) {
                return firstName;
            } else if (lastName != null && lastName.length() != 0) {
                return lastName;
            }
        } else {
            fullName = firstName + " " + lastName;
        }
        return fullName;
    }

    public Boolean loadJSON(JSONObject data) {
        try {
            if (data.has("first_name")) {
                this.setFirstName(Helpers.getStringFromJSONObject(data, "first_name"));
            }

            if (data.has("last_name")) {
                this.setLastName(Helpers.getStringFromJSONObject(data, "last_name"));
            }

            if (data.has("evaluation")) {
                this.setEvaluationSign(Helpers.getStringFromJSONObject(data, "evaluation"));
            }

            if (data.has("comment")) {
                this.setComment(Helpers.getStringFromJSONObject(data, "comment"));
            }

            if (data.has("is_own")) {
                // A value that getBoolean can't read as true or false throws JSONException;
                // loadJSON then returns false, keeping the names, sign and comment set above.
                this.setOwnEvaluation(data.getBoolean("is_own"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
