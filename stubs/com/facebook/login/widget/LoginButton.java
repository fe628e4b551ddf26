package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * Stand-in for the Facebook Android SDK's LoginButton: a sign-in service is not rebuilt here. A
 * plain button reading "Log in with Facebook"; a click logs in through the stand-in LoginManager
 * with this button's read permissions and reports to the callback registered on this button.
 */
public class LoginButton extends Button {

    private List<String> readPermissions;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registered again on every click: the LoginManager is shared, and another screen
                // may have registered its own callback since. The stand-in LoginManager opens no
                // screen, so it needs neither a CallbackManager nor an activity.
                LoginManager.getInstance().registerCallback(null, callback);
                LoginManager.getInstance().logInWithReadPermissions(null, readPermissions);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
