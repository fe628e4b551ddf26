package com.facebook;

/**
 * Stand-in for the Facebook Android SDK's GraphResponse: no Graph API is reached here. It is only
 * handed to GraphRequest.GraphJSONObjectCallback.onCompleted next to the answered JSONObject,
 * which is where the callers read the answer.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
