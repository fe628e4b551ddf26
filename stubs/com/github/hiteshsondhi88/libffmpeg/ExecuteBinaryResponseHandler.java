/* Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler (see FFmpeg.java). */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Unlike the library's class, this stub does not implement FFmpegExecuteResponseHandler.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onFailure(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
