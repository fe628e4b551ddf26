/*
 * Models one question with its list of answers, built from a server JSON object. loadJSON reads
 * the question fields, then builds an AdQuestionAnswer for each entry of "answers" and links each
 * one back to this question. It swaps in the new list only if every answer parsed.
 * hasDefaultAnswer scans that list for an answer flagged as default.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdQuestion implements GEEGSerial, Serializable {

    private String                      questionID;
    private String                      questionText;
    private Integer                     answerMaxAllowedDurationInSec;
    private String                      questionVideoURL;

    /**
     * Stays null until loadJSON succeeds or setAnswers is called; hasDefaultAnswer iterates it
     * directly.
     */
    private List<AdQuestionAnswer>      answers;

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public Integer getAnswerMaxAllowedDurationInSec() {
        return answerMaxAllowedDurationInSec;
    }

    public void setAnswerMaxAllowedDurationInSec(Integer answerMaxAllowedDurationInSec) {
        this.answerMaxAllowedDurationInSec = answerMaxAllowedDurationInSec;
    }

    public String getQuestionVideoURL() {
        return questionVideoURL;
    }

    public void setQuestionVideoURL(String questionVideoURL) {
        this.questionVideoURL = questionVideoURL;
    }

    public List<AdQuestionAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<AdQuestionAnswer> answers) {
        this.answers = answers;
    }

    /**
     * Returns true as soon as one answer is flagged default, and false if none is.
     */
    public Boolean hasDefaultAnswer () {
        // An answer without the "is_default" flag counts as not default
        for (AdQuestionAnswer oneAnswer : getAnswers())
            if (Boolean.TRUE.equals(oneAnswer.getDefaultAnswer())) return true;

        return false;
    }


    /**
     * Always -1, whereas Advertisement returns its serial number.
     */
    @Override
    public Object getSerial() {
        return -1;
    }


    public Boolean loadJSON (JSONObject data) {
        try {
            this.setQuestionID(Helpers.getStringFromJSONObject(data, "question_id"));
            if (data.has("question"))
                this.setQuestionText(Helpers.getStringFromJSONObject(data, "question"));

            if (data.has("question_video_url"))
                this.setQuestionVideoURL(Helpers.getStringFromJSONObject(data, "question_video_url"));

            if (data.has("answer_length_allowed_sec"))
                this.setAnswerMaxAllowedDurationInSec(data.getInt("answer_length_allowed_sec"));

            Boolean answersParseOK = true;

            // Built separately so that a failed parse leaves the current answers untouched.
            List<AdQuestionAnswer> newAnswers = new ArrayList<AdQuestionAnswer>();
            if (data.has("answers")) {
                JSONArray answersJSONArray = data.getJSONArray("answers");

                for (int i = 0; i < answersJSONArray.length(); i++) {
                    JSONObject oneAnswerJSON = answersJSONArray.getJSONObject(i);

                    AdQuestionAnswer oneAnswer = new AdQuestionAnswer();
                    // Each answer keeps a reference back to its question.
                    oneAnswer.setAdQuestion(this);
                    Boolean objectParseSuccess = oneAnswer.loadJSON(oneAnswerJSON);

                    newAnswers.add(oneAnswer);

                    // Stops at the first answer whose loadJSON returns false; the partial list is
                    // then dropped.
                    if (!objectParseSuccess) {
                        answersParseOK = false;
                        break;
                    }
                }
            }

            // Question text, video URL and duration set above stay in place even when false is
            // returned.
            if (answersParseOK) {
                this.setAnswers(newAnswers);
                return true;
            } else
                return false;
        } catch (JSONException e) {
            // Any JSONException, for example when "answers" is not an array, makes the method
            // return false.
            e.printStackTrace();
        }

        return false;
    }
}
