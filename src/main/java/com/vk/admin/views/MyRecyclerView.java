/*
 * RecyclerView that stops any running scroll when a finger goes down. It gives a gesture up to its
 * children once it has moved more horizontally than vertically; otherwise RecyclerView decides as
 * usual.
 */
package com.vk.admin.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MyRecyclerView extends RecyclerView {
    private float lastX, lastY;
    /**
     * Sums of absolute movement per axis since the last ACTION_DOWN.
     */
    private float totalDx, totalDy;

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig(context);
    }

    private void initConfig(Context context){
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final int EDGE_SIZE = configuration.getScaledEdgeSlop();
    }


    public MyRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initConfig(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN: {
                totalDy = totalDx = 0;
                lastX = event.getX();
                lastY = event.getY();

                // Halting the running scroll makes the new touch start from a resting list.
                stopScroll();
                computeScroll();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = (x - lastX);
                float dy = (y - lastY);
                // With moves of (+5, -2) then (-4, +1), totalDx is 9 and totalDy 3, so the gesture
                // stays with the children.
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
        // Down events and mostly vertical moves reach RecyclerView, which may then start its own
        // drag.
        return super.onInterceptTouchEvent(event);
    }
}
