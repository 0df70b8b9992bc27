/*
 * NestedScrollView that gives a gesture up to its children once it has moved more horizontally
 * than vertically since touch down. Otherwise NestedScrollView decides as usual.
 */
package com.vk.admin.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MyNestedScrollView extends NestedScrollView {
    private float lastX, lastY;
    /**
     * Sums of absolute movement per axis since the last ACTION_DOWN, so back-and-forth motion
     * still counts in full.
     */
    private float totalDx, totalDy;

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig(context);
    }
    private void initConfig(Context context){
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final int EDGE_SIZE = configuration.getScaledEdgeSlop();
    }
    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initConfig(context);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                // Each new gesture restarts the totals from zero, and super still sees the down
                // event so it can begin tracking.
                totalDy = totalDx = 0;
                lastX = event.getX();
                lastY = event.getY();

                computeScroll();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = (x - lastX);
                float dy = (y - lastY);
                // For moves of (+5, -2) then (-4, +1), totalDx is 9 and totalDy 3, so interception
                // is refused.
                totalDx += Math.abs(dx);
                totalDy += Math.abs(dy);
                lastX = x;
                lastY = y;

                // Mostly horizontal gesture: leave it to the children
                if(totalDx > totalDy)
                {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
