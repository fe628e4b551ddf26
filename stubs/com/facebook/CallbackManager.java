package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook Android SDK's CallbackManager: a sign-in service is not rebuilt here.
 * The stand-in sign-in opens no Facebook screen, so no activity result ever belongs to it:
 * LoginManager calls the registered FacebookCallback itself, and onActivityResult handles nothing
 * (it returns false, "not mine").
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
