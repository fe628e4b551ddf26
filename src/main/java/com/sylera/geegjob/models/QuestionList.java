/*
 * Holds one question list's ID, title, creation stamp string, question and application counts,
 * remark and two flags. One of two loaders fills it from a server JSON object, one for each
 * response shape. Each loader sets fields key by key and returns false if org.json throws while
 * reading a value. Fields assigned before that point keep their new values. It also implements
 * GEEGSerial with a constant serial.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionList implements Serializable, GEEGSerial {
    /**
     * Read from "questionlist_id" or "ql_id" depending on the loader, and in both loaders it is
     * the one value read without first checking has().
     */
    private String questionListID;
    private String questionListTitle;
    /**
     * Kept as the raw string from "creation_timestamp". Only loadJSONFromGetQuestionLists sets it,
     * and nothing here parses it.
     */
    private String creationTimeStampString;
    /**
     * Set only by loadJSON from "count_question", so it stays 0 on a new object filled by the
     * other loader.
     */
    private int questionCount;
    private int applicationCount;
    private boolean editable;
    private String remark;
    /**
     * Both loaders set this only when "can_choose" is present. Otherwise it keeps its prior value,
     * which is false on a new object.
     */
    private boolean canChoose;

    public String getQuestionListID() {
        return questionListID;
    }

    public void setQuestionListID(String questionListID) {
        this.questionListID = questionListID;
    }

    public String getQuestionListTitle() {
        return questionListTitle;
    }

    public void setQuestionListTitle(String questionListTitle) {
        this.questionListTitle = questionListTitle;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public int getApplicationCount() {
        return applicationCount;
    }

    public void setApplicationCount(int applicationCount) {
        this.applicationCount = applicationCount;
    }

    public String getCreationTimeStampString() {
        return creationTimeStampString;
    }

    public void setCreationTimeStampString(String creationTimeStampString) {
        this.creationTimeStampString = creationTimeStampString;
    }

    /**
     * Every key except the ID is optional, and a missing key leaves its field unchanged. Returns
     * true when all reads finish, or false when org.json throws JSONException. For example,
     * "count_question":"abc" fails in getInt.
     */
    public Boolean loadJSON(JSONObject data) {
        Boolean retVal;

        try {
            setQuestionListID(Helpers.getStringFromJSONObject(data, "questionlist_id"));
            if (data.has("questionlist"))
                setQuestionListTitle(data.getString("questionlist"));

            if (data.has("count_question"))
                setQuestionCount(data.getInt("count_question"));

            if (data.has("count_application"))
                setApplicationCount(data.getInt("count_application"));

            // Cleared before the optional read, so an object loaded twice does not keep an earlier
            // true when the new data lacks "editable".
            setEditable(false);
            if (data.has("editable"))
                setEditable(data.getBoolean("editable"));

            if (data.has("remark"))
                setRemark(Helpers.getStringFromJSONObject(data, "remark"));
            if (data.has("can_choose")) {
                setCanChoose(data.getBoolean("can_choose"));
            }

            retVal = true;

        } catch (JSONException e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }


    /**
     * Reads a question list as returned by the question lists request.
     * @param data JSONObject
     * @return Boolean - retVal
     */
    public Boolean loadJSONFromGetQuestionLists(JSONObject data) {
        // Reads the shape that carries "ql_id", "name" and "creation_timestamp". This shape has no
        // question or application counts.
        Boolean retVal;

        try {
            setQuestionListID(Helpers.getStringFromJSONObject(data, "ql_id"));
            if (data.has("name"))
                setQuestionListTitle(data.getString("name"));
            if (data.has("creation_timestamp"))
                setCreationTimeStampString(Helpers.getStringFromJSONObject(data, "creation_timestamp"));

            // Unlike loadJSON, editable is not cleared first, so a missing key keeps whatever
            // value the object already had.
            if (data.has("editable")) {
                setEditable(data.getBoolean("editable"));
            }

            if (data.has("remark")) {
                setRemark(Helpers.getStringFromJSONObject(data, "remark"));
            }

            if (data.has("can_choose")) {
                setCanChoose(data.getBoolean("can_choose"));
            }

            retVal = true;

        } catch (JSONException e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

    /**
     * Returns the Integer 0 for every instance, whatever its fields hold.
     */
    @Override
    public Object getSerial() {
        return 0;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isCanChoose() {
        return canChoose;
    }

    public void setCanChoose(boolean canChoose) {
        this.canChoose = canChoose;
    }
}
