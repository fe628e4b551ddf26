package com.facebook.appevents;

import android.app.Application;

/**
 * Stand-in for the Facebook Android SDK's AppEventsLogger: app-event analytics are not rebuilt
 * here, so activating the app logs nothing.
 */
public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        // no analytics service to report the app activation to
    }
}
