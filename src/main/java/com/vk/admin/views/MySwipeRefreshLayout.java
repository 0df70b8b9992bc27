/*
 * SwipeRefreshLayout that stops intercepting once a finger has moved sideways more than the touch
 * slop from where it went down. Horizontally scrolling children therefore keep the gesture, and
 * otherwise the refresh logic runs as usual.
 */
package com.vk.admin.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * System touch slop in pixels, read once in the constructor.
     */
    private int touchSlop;
    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    private float downX;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                downX = MotionEvent.obtain(ev).getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the x distance counts: with a slop of 24 and a down at x 100, a move to x
                // 130 is left to the children.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    // Horizontal swipe: don't intercept
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }


}
