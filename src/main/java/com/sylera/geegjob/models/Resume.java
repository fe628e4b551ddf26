/*
 * Holds one uploaded CV's ID, file name, size string, remote URL and creation time, filled from a
 * server JSON object by loadJSON. The four string fields are copied through
 * Helpers.getStringFromJSONObject without has() checks. The creation time is parsed with
 * Helpers.serverDateTimeFormatter only when "creation_timestamp" is present and non-null.
 * getCreationDateAsString then formats that time for display.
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

public class Resume implements Serializable {

    private String resumeID;

    /**
     * Stays null when "creation_timestamp" is absent or Helpers returns null for it.
     */
    private DateTime creationDate;
    private String fileName;
    /**
     * Kept exactly as the "doc_size" string, with no numeric parsing or unit applied here.
     */
    private String docSize;
    private String remoteURL;


    public String getResumeID() {
        return resumeID;
    }

    public void setResumeID(String resumeID) {
        this.resumeID = resumeID;
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDocSize() {
        return docSize;
    }

    public void setDocSize(String docSize) {
        this.docSize = docSize;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    /**
     * Medium date and short time in the JVM default zone, the same style used for question
     * creation times.
     */
    private static final DateTimeFormatter creationDateDisplayFormatter = DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault());

    public String getCreationDateAsString() {
        return creationDateDisplayFormatter.print(getCreationDate());
    }

    /**
     * Reads "cv_id", "filename", "cv_url", "doc_size" and an optional "creation_timestamp".
     * @param data JSONObject
     * @return Boolean - retVal
     */
    public Boolean loadJSON(JSONObject data) {
        // Returns true once every read finishes, or false on JSONException. Fields set before a
        // failure keep their new values.
        Boolean retVal;

        try {
            setResumeID(Helpers.getStringFromJSONObject(data, "cv_id"));
            setFileName(Helpers.getStringFromJSONObject(data, "filename"));
            setRemoteURL(Helpers.getStringFromJSONObject(data, "cv_url"));
            setDocSize(Helpers.getStringFromJSONObject(data, "doc_size"));

            if (data.has("creation_timestamp")) {
                String creationTimeStampDateString = Helpers.getStringFromJSONObject(data, "creation_timestamp");
                if (creationTimeStampDateString != null) {
                    // A timestamp the formatter rejects throws Joda's IllegalArgumentException,
                    // which the JSONException catch does not handle.
                    DateTime creationTimeStampDateTime = Helpers.serverDateTimeFormatter.parseDateTime(creationTimeStampDateString);
                    setCreationDate(creationTimeStampDateTime);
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
