package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInFacebookUser;

import java.util.Collection;

/**
 * Stand-in for the Facebook Android SDK's LoginManager: a sign-in service is not rebuilt here.
 * Logging in signs in the one stand-in user (StandInFacebookUser), who grants every asked read
 * permission: on the main looper, after the caller's current work (so a callback registered just
 * after the log-in call is still in time, as with the real sign-in screen), it sets the current
 * AccessToken and calls the FacebookCallback last registered here with onSuccess. No Facebook
 * screen is shown, so the result does not pass through onActivityResult. Logging out clears the
 * current token.
 */
public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = new AccessToken(StandInFacebookUser.TOKEN, StandInFacebookUser.ID, permissions);
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
