/*
 * Stand-in for the FFmpegAndroid wrapper (com.writingminds:FFmpegAndroid). The real package cannot
 * even be loaded under Robolectric: its CPU check loads a JNI library built for Android devices, and
 * its ffmpeg executables run only on Android. This stand-in says so: loading the binary and running a
 * command both report failure, so the app takes its own branch for a device without ffmpeg.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FFmpeg {
    private static FFmpeg instance;

    private FFmpeg() {
    }

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        handler.onFailure();
        handler.onFinish();
    }

    public void execute(String[] command, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        handler.onStart();
        handler.onFailure("ffmpeg cannot run on this host");
        handler.onFinish();
    }

    public boolean killRunningProcesses() {
        return false;
    }
}
