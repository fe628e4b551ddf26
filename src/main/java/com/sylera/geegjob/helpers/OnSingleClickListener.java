package com.sylera.geegjob.helpers;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores the taps following an accepted one for MIN_CLICK_INTERVAL
 * milliseconds, so a quick double tap does not start the same action twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;

    private long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        if (lastClickTime > 0 && currentClickTime - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = currentClickTime;

        onSingleClick(v);
    }
}
