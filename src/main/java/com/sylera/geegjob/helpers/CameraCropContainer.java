package com.sylera.geegjob.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A square frame showing the part of the camera preview that ends up in the square answer video.
 * <p>
 * cameraPreview (a direct child SurfaceView, assigned by the activity) is laid out at the full
 * width of this container with the camera picture's aspect ratio and centred vertically, so its
 * top and bottom reach outside the square, the same centred crop that ffmpeg cuts from the
 * recording. Other children are laid out as in a FrameLayout, over the preview. The activity
 * assigns cameraPreview only when it can record; until then the frame measures as a plain square.
 * <p>
 * actualPreviewWidth / actualPreviewHeight are the camera preview size as the camera reports it
 * (landscape, e.g. 640 x 480); the picture is shown turned upright, so its displayed height is
 * the larger one. Until both are set the preview fills the square.
 */
public class CameraCropContainer extends FrameLayout {

    public SurfaceView cameraPreview;
    public int actualPreviewWidth;
    public int actualPreviewHeight;
    /**
     * How far, in pixels of this view, the top of the square lies below the top of the laid out
     * preview picture.
     */
    public float lastStartY;

    public CameraCropContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int side = width;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height < width) {
            side = height;
        }
        int sideSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        super.onMeasure(sideSpec, sideSpec);

        if (cameraPreview != null && cameraPreview.getVisibility() != View.GONE) {
            cameraPreview.measure(sideSpec, MeasureSpec.makeMeasureSpec(previewHeightFor(side), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (cameraPreview != null && cameraPreview.getVisibility() != View.GONE) {
            int side = right - left;
            int previewHeight = previewHeightFor(side);
            int previewTop = (getMeasuredHeight() - previewHeight) / 2;
            cameraPreview.layout(0, previewTop, side, previewTop + previewHeight);
            lastStartY = -previewTop;
        }
    }

    /**
     * The upright picture's height at the given width, e.g. 640 x 480 at width 480 gives 640.
     */
    private int previewHeightFor(int width) {
        if (actualPreviewWidth <= 0 || actualPreviewHeight <= 0) {
            return width;
        }
        int longSide = Math.max(actualPreviewWidth, actualPreviewHeight);
        int shortSide = Math.min(actualPreviewWidth, actualPreviewHeight);
        return Math.round(width * (float) longSide / shortSide);
    }
}
