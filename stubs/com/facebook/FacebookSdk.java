package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook Android SDK's FacebookSdk: the SDK is not rebuilt here, and the
 * stand-in sign-in (LoginManager) needs no set-up, so initializing does nothing.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        // nothing to set up: the stand-in sign-in keeps no configuration
    }
}
