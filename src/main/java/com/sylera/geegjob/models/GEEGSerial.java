/*
 * Gives an object's serial value, of any type, through getSerial.
 */
package com.sylera.geegjob.models;

public interface GEEGSerial {
    public Object getSerial();
}
