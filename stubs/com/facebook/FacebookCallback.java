package com.facebook;

/**
 * Stand-in for the Facebook Android SDK's FacebookCallback: the interface through which the
 * stand-in sign-in (LoginManager, LoginButton) reports its outcome.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
