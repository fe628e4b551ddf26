/*
 * Holds one log entry of flag, text and meta strings; each new instance gets its own random UUID
 * string and its creation time, both of which the setters can later replace.
 */
package com.sylera.geegjob.models;

import java.util.UUID;

import org.joda.time.DateTime;

public class GEEGLog {
    private String logFlag;
    private String logText;
    private String logMeta;
    private String logUUIDString;
    private DateTime logDateTime;

    /**
     * The UUID comes from UUID.randomUUID, a version 4 UUID, and the time is the current instant
     * in the default zone.
     */
    public GEEGLog() {
        this.setLogUUIDString(UUID.randomUUID().toString());
        this.setLogDateTime(new DateTime());
    }

    public String getLogFlag() {
        return logFlag;
    }

    public void setLogFlag(String logFlag) {
        this.logFlag = logFlag;
    }

    public String getLogMeta() {
        return logMeta;
    }

    public void setLogMeta(String logMeta) {
        this.logMeta = logMeta;
    }

    public String getLogText() {
        return logText;
    }

    public void setLogText(String logText) {
        this.logText = logText;
    }

    public String getLogUUIDString() {
        return logUUIDString;
    }

    public void setLogUUIDString(String logUUIDString) {
        this.logUUIDString = logUUIDString;
    }

    public DateTime getLogDateTime() {
        return logDateTime;
    }

    public void setLogDateTime(DateTime logDateTime) {
        this.logDateTime = logDateTime;
    }
}
