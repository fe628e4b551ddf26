/*
 * Callback for server requests: subclasses must implement onReady for the parsed reply, while
 * onProgress does nothing and onError only logs.
 */
package com.sylera.geegjob.communication;

import android.util.Log;

import org.json.JSONObject;

public abstract class OnCommunicationReady {
    public abstract void onReady(JSONObject result);
    public void onProgress(long bytes, long total){
    }
    public void onError(int code, String message){
        Log.e("CommunicationError","" + code + " " + message);
    }
}
