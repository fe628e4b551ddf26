package com.sylera.geegjob.helpers;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Shows an android.hardware.Camera preview on a SurfaceView from the layout. The view itself draws
 * nothing; it is added to the screen so that setKeepScreenOn keeps the display on while the
 * preview is shown.
 * <p>
 * The camera is opened, started, stopped and released by the caller; this class only connects it
 * to the surface (also when the surface is created or changes later) and turns the picture to
 * match the display.
 */
public class CameraPreview extends View implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private final SurfaceView mSurfaceView;
    private final SurfaceHolder mHolder;
    private Camera mCamera;
    private boolean mSurfaceReady;

    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        mSurfaceView = surfaceView;
        mHolder = surfaceView.getHolder();
        mHolder.addCallback(this);
        // Needed on Android versions before 3.0; ignored later.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Connects the camera to the surface; null disconnects. The caller starts the preview
     * afterwards.
     */
    public void setCamera(Camera camera) {
        if (mCamera == camera) {
            return;
        }
        mCamera = camera;
        if (mCamera != null) {
            mCamera.setDisplayOrientation(displayOrientation());
            attachToSurface();
            // The preview size may differ, so the surface is laid out again.
            mSurfaceView.requestLayout();
        }
    }

    /**
     * Same as setCamera for a newly opened camera after the previous one was released.
     */
    public void switchCamera(Camera camera) {
        setCamera(camera);
    }

    /**
     * The rotation that shows the sensor picture upright on the current display rotation. Both
     * usual sensor mountings (back camera at 90, front camera at 270 degrees, the front one
     * mirrored) give the same value.
     */
    private int displayOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        return (90 - degrees + 360) % 360;
    }

    private void attachToSurface() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not set the preview display", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        attachToSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        // The preview has to be stopped while the surface is reattached.
        try {
            mCamera.stopPreview();
        } catch (RuntimeException ignored) {
        }
        attachToSurface();
        try {
            mCamera.startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not restart the preview", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}
