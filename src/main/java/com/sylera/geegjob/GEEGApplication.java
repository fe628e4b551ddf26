/*
 * Application subclass that runs once per process before any activity starts. It publishes itself
 * through a static getInstance, flushes pending remote logs, and asks the FFmpeg library to load
 * its binary. It also initialises the Facebook SDK and app-event logging. Other code can read
 * couldLoadFFMpeg and ffmpeg to decide whether video processing is available.
 */
package com.sylera.geegjob;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.sylera.geegjob.helpers.GeegRemoteLogger;
import com.sylera.geegjob.models.CreditOption;

public class GEEGApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static GEEGApplication instance;
    /**
     * Stays false until the load handler reports success; a load failure or
     * FFmpegNotSupportedException leaves it false.
     */
    public boolean couldLoadFFMpeg = false;
    public FFmpeg ffmpeg = null;
    /**
     * Shared holder for a CreditOption so it can be handed between screens through the application
     * object.
     */
    public CreditOption lastCreditOption;

    public static GEEGApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        GeegRemoteLogger.sharedLogger().sendAllPendingLogs();
        ffmpeg = FFmpeg.getInstance(this.getApplicationContext());

        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFailure() {
                    // A failed load is reported through the remote logger as a warning, and
                    // couldLoadFFMpeg stays false.
                    GeegRemoteLogger.sharedLogger().sendWarningLog("Could not load FFMpeg library");
                }

                @Override
                public void onSuccess() {
                    couldLoadFFMpeg = true;
                }

                @Override
                public void onFinish() {}
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }

        FacebookSdk.sdkInitialize(this.getApplicationContext());
        AppEventsLogger.activateApp(this);

    }
}
