package com.sylera.geegjob.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row whose content slides sideways to show swipe menus lying under it.
 * <p>
 * Children (in XML): an optional begin menu with android:layout_gravity="start", an optional end
 * menu with android:layout_gravity="end" (usually horizontal LinearLayouts of buttons with
 * wrap_content width), and the row content, which has no layout_gravity and an opaque
 * background. The content is kept on top of the menus. The app is laid out left to right only.
 * <p>
 * Dragging the row to the right reveals the begin menu, dragging it to the left reveals the end
 * menu. On release, or after a fling, the content snaps fully open or back
 * closed. A tap on the content while a menu is open closes the menu; other taps reach the click
 * listener of this row as usual.
 */
public class GEEGSwipeMenuHorizontalLayout extends FrameLayout {

    private static final int ANIMATION_DURATION = 200;
    private static final int DANCE_DURATION = 300;

    private View contentView;
    private View beginMenu;
    private View endMenu;

    private boolean swipeEnable = true;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;

    private float downX;
    private float downY;
    private float dragStartX;
    private float dragStartTranslation;
    private boolean dragging;
    private boolean closingTap;
    /**
     * Where the last slide animation ends: 0 (closed) or a menu's open position.
     */
    private float targetTranslation;

    public GEEGSwipeMenuHorizontalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * A background set on the row, such as a list's highlight, goes to the content, which covers
     * the rest of the row.
     */
    @Override
    public void setBackground(Drawable background) {
        if (contentView != null) {
            contentView.setBackground(background);
        } else {
            super.setBackground(background);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (gravity == Gravity.START) {
                beginMenu = child;
            } else if (gravity == Gravity.END) {
                endMenu = child;
            } else {
                contentView = child;
            }
        }

        contentView.bringToFront();
    }

    // region Public API

    /**
     * True while a menu is showing, even partly, or the content is sliding to open one.
     */
    public boolean isMenuOpen() {
        return targetTranslation != 0 || contentView.getTranslationX() != 0;
    }

    public void openEndMenu() {
        if (endMenu != null) {
            animateContentTo(-endMenu.getWidth());
        }
    }

    /**
     * Slides the content back if the begin menu is (partly) showing.
     */
    public void closeBeginMenu() {
        if (contentView.getTranslationX() > 0 || targetTranslation > 0) {
            animateContentTo(0);
        }
    }

    /**
     * Slides the content back if the end menu is (partly) showing.
     */
    public void closeEndMenu() {
        if (contentView.getTranslationX() < 0 || targetTranslation < 0) {
            animateContentTo(0);
        }
    }

    /**
     * With false, drags are ignored (taps still work); an open menu is not closed by this.
     */
    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    /**
     * A hint that the row can be swiped: shows a part of the begin menu, then of the end menu, and
     * returns to the closed position.
     */
    public void smoothDanceBothSideButtons() {
        if (!swipeEnable) {
            return;
        }
        final float beginOffset = beginMenu == null ? 0 : beginMenu.getWidth() / 2f;
        final float endOffset = endMenu == null ? 0 : -endMenu.getWidth() / 2f;

        targetTranslation = 0;
        contentView.animate().cancel();
        contentView.animate().translationX(beginOffset).setDuration(DANCE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                contentView.animate().translationX(endOffset).setDuration(DANCE_DURATION * 2).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        contentView.animate().translationX(0).setDuration(DANCE_DURATION).start();
                    }
                }).start();
            }
        }).start();
    }

    // endregion

    private void animateContentTo(float translationX) {
        targetTranslation = translationX;
        contentView.animate().cancel();
        contentView.animate().translationX(translationX).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * The translation range allowed by the menus present: [-end menu width, begin menu width].
     */
    private float clampTranslation(float translationX) {
        float max = beginMenu == null ? 0 : beginMenu.getWidth();
        float min = endMenu == null ? 0 : -endMenu.getWidth();
        return Math.max(min, Math.min(max, translationX));
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        // Only a drag that can move the content: towards a present menu, or back from an open one.
        float current = contentView.getTranslationX();
        return clampTranslation(current + dx) != current;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        closingTap = false;
        dragStartX = ev.getX();
        dragStartTranslation = contentView.getTranslationX();
        targetTranslation = 0;
        contentView.animate().cancel();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void finishDrag() {
        float translation = contentView.getTranslationX();
        float velocity = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity();
        }

        float target = 0;
        float openPosition = translation > 0 ? clampTranslation(Float.MAX_VALUE) : clampTranslation(-Float.MAX_VALUE);
        if (translation != 0) {
            boolean flungOpen = Math.abs(velocity) > minFlingVelocity && Math.signum(velocity) == Math.signum(translation);
            boolean flungClosed = Math.abs(velocity) > minFlingVelocity && Math.signum(velocity) != Math.signum(translation);
            if (flungOpen || (!flungClosed && Math.abs(translation) > Math.abs(openPosition) / 2)) {
                target = openPosition;
            }
        }
        dragging = false;
        animateContentTo(target);
    }

    private boolean isOnContent(MotionEvent ev) {
        float x = ev.getX();
        return x >= contentView.getLeft() + contentView.getTranslationX()
                && x < contentView.getRight() + contentView.getTranslationX();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                closingTap = isMenuOpen() && isOnContent(ev);
                // A tap on the content of an open row only closes the menu.
                return closingTap;
            case MotionEvent.ACTION_MOVE:
                if (swipeEnable && isHorizontalDrag(ev)) {
                    startDrag(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch, or when it is a closing tap.
                downX = ev.getX();
                downY = ev.getY();
                if (!closingTap) {
                    super.onTouchEvent(ev);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && swipeEnable && isHorizontalDrag(ev)) {
                    // Ends the press started by the down event, so no click follows the drag.
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    startDrag(ev);
                }
                if (dragging) {
                    contentView.setTranslationX(clampTranslation(dragStartTranslation + ev.getX() - dragStartX));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    finishDrag();
                    return true;
                }
                if (closingTap) {
                    closingTap = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        animateContentTo(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return closingTap || super.onTouchEvent(ev);
    }
}
