/*
 * AppBarLayout behavior that adjusts nested flings from a RecyclerView before passing them to the
 * default handling. An upward fling is marked consumed unless the top visible item is at adapter
 * position 0 or 1. A downward fling stops the list's own scrolling. Other targets pass through
 * unchanged.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

final public class FlingBehavior extends AppBarLayout.Behavior {

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {

        AdminLog.logError("VEL: " + String.valueOf(velocityY));

        if (target instanceof RecyclerView) {

            final RecyclerView recyclerView = (RecyclerView) target;
            // Adapter position of the first laid-out child, which is the topmost visible row.
            final int childPos = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));

            if (velocityY < 0.0f) {
                //Scrolling up: consume the fling unless the list is near its top
                if (childPos > 1) {
                    consumed = true;
                } else {
                    consumed = false;
                }
            } else if (velocityY > 0.0f) {
                //If the scroll is going down, stop immediately
                recyclerView.stopScroll();
            }
        }

        // consumed may have been replaced above, so the superclass sees the adjusted value.
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }
}
