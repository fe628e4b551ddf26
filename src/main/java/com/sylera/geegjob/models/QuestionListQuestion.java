/*
 * Holds one question from a question list: its ID, text, allowed answer length in seconds, video
 * and thumbnail URLs, and creation time. loadJSON fills it from a server JSON object and turns
 * "creation_timestamp" into a Joda DateTime with Helpers.serverDateTimeFormatter.
 * getCreationDateTimeStampString formats that DateTime for display in the default time zone.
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

public class QuestionListQuestion implements Serializable {
    private String questionID;
    /**
     * Filled from "answer_length_allowed_sec", so the unit is seconds. It stays 0 when the key is
     * absent.
     */
    private int answerMaximumLength;
    private String questionText;
    private String videoURL;

    private String thumbnailURL;

    /**
     * Stays null unless loadJSON received a non-null "creation_timestamp" string and parsed it.
     */
    private DateTime creationDateTime;

    /**
     * Joda style "MS" gives a medium date with a short time, rendered in the JVM default zone. One
     * instance is shared by all objects because Joda formatters are immutable.
     */
    private static final DateTimeFormatter questionListDateDisplayFormatter = DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault());

    public String getCreationDateTimeStampString() {
        return questionListDateDisplayFormatter.print(getCreationDateTime());
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public int getAnswerMaximumLength() {
        return answerMaximumLength;
    }

    public void setAnswerMaximumLength(int answerMaximumLength) {
        this.answerMaximumLength = answerMaximumLength;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }


    /**
     * the JSON should look like this:
     * {
     "question_id":"557",    //varchar
     "question":"new question blah",  //varchar
     "answer_length_allowed_sec":30,    //int
     "question_video_url":"...", //may contain null
     "creation_timestamp":"2016-01-12 14:54:10",    //varchar
     }
     * Only "question_id" is required.
     * @param data JSONObject
     * @return Boolean - retVal
     */
    public Boolean loadJSON(JSONObject data) {
        // When "question_id" is absent, this returns false without touching any field. Otherwise
        // it sets each key that is present and returns true, or false on JSONException.
        Boolean retVal;

        try {
            if (data.has("question_id")) {
                setQuestionID(Helpers.getStringFromJSONObject(data, "question_id"));

                if (data.has("question"))
                    setQuestionText(data.getString("question"));

                // Reads the same key a second time through getString, so this value replaces the
                // one just set through Helpers.
                if (data.has("question_id")) {
                    setQuestionID(data.getString("question_id"));
                }

                if (data.has("answer_length_allowed_sec"))
                    setAnswerMaximumLength(data.getInt("answer_length_allowed_sec"));

                if (data.has("question_video_url"))
                    setVideoURL(Helpers.getStringFromJSONObject(data, "question_video_url"));

                if (data.has("creation_timestamp")) {
                    String creationTimeStampDateString = Helpers.getStringFromJSONObject(data, "creation_timestamp");
                    // When Helpers yields null for the key, parsing is skipped and
                    // creationDateTime keeps its previous value.
                    if (creationTimeStampDateString != null) {
                        // A string the formatter rejects raises Joda's IllegalArgumentException.
                        // That is not a JSONException, so the catch below does not handle it.
                        DateTime creationTimeStampDateTime = Helpers.serverDateTimeFormatter.parseDateTime(creationTimeStampDateString);
                        setCreationDateTime(creationTimeStampDateTime);
                    }
                }

                if (data.has("question_thumbnail_url")) {
                    setThumbnailURL(Helpers.getStringFromJSONObject(data, "question_thumbnail_url"));
                }

                retVal = true;
            } else {
                retVal = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            retVal = false;
        }

        return retVal;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public DateTime getCreationDateTime() {
        return creationDateTime;
    }

    public void setCreationDateTime(DateTime creationDateTime) {
        this.creationDateTime = creationDateTime;
    }
}
