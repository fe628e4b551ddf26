package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's GraphRequest: the Graph API is not reached here. A "me"
 * request is answered, on the main looper, with the stand-in user's fields named in the "fields"
 * parameter (id always; email only when the token was granted "email").
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = answerMe();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Unlike the SDK's GraphResponse, this empty one offers no getError or
                // getJSONObject.
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    private JSONObject answerMe() {
        JSONObject me = new JSONObject();
        try {
            me.put("id", StandInFacebookUser.ID);
            // Fields beyond these three, such as name, are dropped; without a fields parameter
            // this throws, where Facebook answers /me with default fields.
            for (String field : parameters.getString("fields").split(",")) {
                switch (field) {
                    case "email":
                        if (accessToken.getPermissions().contains("email")) {
                            me.put("email", StandInFacebookUser.EMAIL);
                        }
                        break;
                    case "first_name":
                        me.put("first_name", StandInFacebookUser.FIRST_NAME);
                        break;
                    case "last_name":
                        me.put("last_name", StandInFacebookUser.LAST_NAME);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return me;
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
