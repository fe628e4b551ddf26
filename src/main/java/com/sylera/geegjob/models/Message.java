/*
 * Represents one chat message read from server JSON, with its timestamp parsed in UTC and shown in
 * local time. loadJSON fills the fields, getMessageTimeStampAsString formats the time for display,
 * and getSerial returns a fixed 0.
 */
package com.sylera.geegjob.models;

import com.sylera.geegjob.helpers.Helpers;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements GEEGSerial {
    /**
     * Public, so other code can parse or print the same server format: six fraction digits, a
     * literal Z matched as text rather than read as an offset, and UTC as the zone so the time is
     * taken as UTC. The POSIX locale is fixed rather than taken from the device default.
     */
    public static final DateTimeFormatter messageServerDateTimeFormatter = DateTimeFormat.forPattern("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSSSS'Z'").withLocale(new Locale("en", "US", "POSIX")).withZone(DateTimeZone.UTC);
    /**
     * Medium date with short time in the default zone, so a UTC timestamp prints as the device's
     * local date and time.
     */
    private static final DateTimeFormatter messageDisplayDateFormatter = DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault());
    private String messageID;
    private String messageText;
    private Boolean isOwnMessage = false;
    private DateTime messageTimeStamp;

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public Boolean getOwnMessage() {
        return isOwnMessage;
    }

    public void setOwnMessage(Boolean ownMessage) {
        isOwnMessage = ownMessage;
    }

    public DateTime getMessageTimeStamp() {
        return messageTimeStamp;
    }

    public void setMessageTimeStamp(DateTime messageTimeStamp) {
        this.messageTimeStamp = messageTimeStamp;
    }

    public String getMessageTimeStampAsString() {
        return messageDisplayDateFormatter.print(this.getMessageTimeStamp());
    }

    public Boolean loadJSON(JSONObject data) {
        try {
            // message_id is read with no has check, unlike the keys below.
            this.setMessageID(Helpers.getStringFromJSONObject(data, "message_id"));

            if (data.has("message")) {
                this.setMessageText(Helpers.getStringFromJSONObject(data, "message"));
            }

            if (data.has("is_my_message")) {
                this.setOwnMessage(data.getBoolean("is_my_message"));
            }

            if (data.has("timestamp")) {
                String timeStampDateString = Helpers.getStringFromJSONObject(data, "timestamp");
                if (timeStampDateString != null) {
                    DateTime timeStampDateTime = messageServerDateTimeFormatter.parseDateTime(timeStampDateString);
                    this.setMessageTimeStamp(timeStampDateTime);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public Object getSerial() {
        // Returns a boxed Integer 0 for every message.
        return 0;
    }
}
