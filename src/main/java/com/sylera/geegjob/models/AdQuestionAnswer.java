/*
 * Models one recorded answer to a question, filled from a server JSON object by loadJSON. The
 * server timestamp is parsed into a DateTime with the shared server formatter from Helpers.
 * getAnswerDateAsString formats it back for display in the device's default time zone. Each answer
 * also keeps a back-reference to its AdQuestion, which the question sets while parsing.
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

public class AdQuestionAnswer implements GEEGSerial, Serializable {

    private String                  answerID;
    private String                  answerPosterURL;
    private String                  answerVideoURL;
    private DateTime                answerDate;
    private Integer                 answerLenghtInSec;
    /**
     * Left null when the JSON has no "is_default" key; AdQuestion.hasDefaultAnswer treats null as
     * not default.
     */
    private Boolean                 isDefaultAnswer;

    private AdQuestion              adQuestion;

    /**
     * Medium date with short time, in the device's default zone, used only for display.
     */
    private static final DateTimeFormatter answerDateFormatter = DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault());


    public String getAnswerID() {
        return answerID;
    }

    public void setAnswerID(String answerID) {
        this.answerID = answerID;
    }

    public String getAnswerPosterURL() {
        return answerPosterURL;
    }

    public void setAnswerPosterURL(String answerPosterURL) {
        this.answerPosterURL = answerPosterURL;
    }

    public String getAnswerVideoURL() {
        return answerVideoURL;
    }

    public void setAnswerVideoURL(String answerVideoURL) {
        this.answerVideoURL = answerVideoURL;
    }

    public DateTime getAnswerDate() {
        return answerDate;
    }

    public void setAnswerDate(DateTime answerDate) {
        this.answerDate = answerDate;
    }

    public Integer getAnswerLenghtInSec() {
        return answerLenghtInSec;
    }

    public void setAnswerLenghtInSec(Integer answerLenghtInSec) {
        this.answerLenghtInSec = answerLenghtInSec;
    }

    public Boolean getDefaultAnswer() {
        return isDefaultAnswer;
    }

    public void setDefaultAnswer(Boolean defaultAnswer) {
        isDefaultAnswer = defaultAnswer;
    }

    public String getAnswerDateAsString() {
        return answerDateFormatter.print(getAnswerDate());
    }

    public AdQuestion getAdQuestion() {
        return adQuestion;
    }

    public void setAdQuestion(AdQuestion adQuestion) {
        this.adQuestion = adQuestion;
    }

    @Override
    public Object getSerial() {
        return -1;
    }


    /**
     * Only "answer_id" is read without a presence check; every other key is optional, and an
     * absent key leaves its field as it was.
     */
    public Boolean loadJSON (JSONObject data) {
        try {
            this.setAnswerID(Helpers.getStringFromJSONObject(data, "answer_id"));

            if (data.has("answer_poster_url"))
                this.setAnswerPosterURL(Helpers.getStringFromJSONObject(data, "answer_poster_url"));

            if (data.has("answer_video_url"))
                this.setAnswerVideoURL(Helpers.getStringFromJSONObject(data, "answer_video_url"));

            if (data.has("record_timestamp")) {
                // A timestamp the server formatter rejects throws IllegalArgumentException, which
                // the JSONException catch below does not handle, so it reaches the caller.
                DateTime answerDateTime = Helpers.serverDateTimeFormatter.parseDateTime(Helpers.getStringFromJSONObject(data, "record_timestamp"));
                this.setAnswerDate(answerDateTime);
            }

            if (data.has("length_in_sec"))
                this.setAnswerLenghtInSec(data.getInt("length_in_sec"));

            // A value that is not a boolean throws JSONException, and the method then returns
            // false.
            if (data.has("is_default"))
                this.setDefaultAnswer(data.getBoolean("is_default"));

            return true;
        } catch (JSONException e) {
            // Fields set before the failing key keep their new values.
            e.printStackTrace();
        }


        return false;
    }

}
