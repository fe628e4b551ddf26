/*
 * Holds one recorded video answer to a question: its ids, question text, thumbnail and video URLs,
 * record time and length. loadJSON fills it from a server JSON object, reading "answer_id"
 * unconditionally and every other key only if it is present. Fields whose keys are absent stay
 * null.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidateAnswer implements Serializable {
    private String answerID;
    private String questionID;
    private String questionName;
    private DateTime recordDate;
    private String answerThumbnailURL;
    private String videoURL;
    private Integer lengthInSeconds;

    public String getAnswerID() {
        return answerID;
    }

    public void setAnswerID(String answerID) {
        this.answerID = answerID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getQuestionName() {
        return questionName;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    public DateTime getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(DateTime recordDate) {
        this.recordDate = recordDate;
    }

    public String getAnswerThumbnailURL() {
        return answerThumbnailURL;
    }

    public void setAnswerThumbnailURL(String answerThumbnailURL) {
        this.answerThumbnailURL = answerThumbnailURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public Integer getLengthInSeconds() {
        return lengthInSeconds;
    }

    public void setLengthInSeconds(Integer lengthInSeconds) {
        this.lengthInSeconds = lengthInSeconds;
    }

    /**
     * Returns true once all present keys are copied. Any JSONException returns false, and fields
     * assigned before the failing read keep their values.
     */
    public Boolean loadJSON(JSONObject data) {
        try {
                // Unlike the other keys, this one is read without a has() check.
                setAnswerID(Helpers.getStringFromJSONObject(data, "answer_id"));

                if (data.has("answer_poster_url")) {
                    setAnswerThumbnailURL(Helpers.getStringFromJSONObject(data, "answer_poster_url"));
                }

                if (data.has("answer_video_url")) {
                    setVideoURL(Helpers.getStringFromJSONObject(data, "answer_video_url"));
                }

                if (data.has("question_id")) {
                    setQuestionID(Helpers.getStringFromJSONObject(data, "question_id"));
                }

                if (data.has("question")) {
                    setQuestionName(Helpers.getStringFromJSONObject(data, "question"));
                }

                // record date
            if (data.has("record_timestamp")) {
                // Joda's parseDateTime throws IllegalArgumentException on text that does not match
                // the formatter. That exception is not a JSONException, so it is not caught here
                // and reaches the caller.
                DateTime answerDateTime = Helpers.serverDateTimeFormatter.parseDateTime(Helpers.getStringFromJSONObject(data, "record_timestamp"));
                setRecordDate(answerDateTime);
            }

                // answer length
                if (data.has("length_in_sec")) {
                    // getInt also accepts a numeric string; any other value throws JSONException
                    // and the method returns false.
                    setLengthInSeconds(data.getInt("length_in_sec"));
                }
                
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
