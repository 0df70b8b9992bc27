/*
 * LinearLayoutManager whose size comes from measuring every adapter item, not only the visible
 * ones. onMeasure measures each item through the recycler and adds the sizes along the
 * orientation. It takes the cross-axis size from the first item, and EXACTLY specs keep their
 * given size. childSizes is a scratch array shared by onMeasure and measureChild.
 */
package com.vk.admin.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class MyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch output of measureChild, holding width then height, each including margins; it is
     * overwritten for each item.
     */
    private int[] childSizes = new int[2];

    /**
     * Passes a null context to the superclass; because the constructor is protected, only
     * subclasses or this package can use it.
     */
    protected MyLinearLayoutManager() {
        super(null);
    }

    /**
     * Fetches the view for position from the recycler and measures it against the given specs
     * minus this manager's padding. It writes the size plus margins into sizes and then returns
     * the view to the recycler. With no items or a null view, sizes keeps its previous contents.
     */
    private void measureChild(final RecyclerView.Recycler recycler, final int position, final int widthSpec, final int heightSpec, final int[] sizes) {
        final int itemCount = getItemCount();
        if (itemCount > 0) {
            final View child = recycler.getViewForPosition(position);
            if (child == null) {
                return;
            }
            final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, this.getPaddingLeft() + this.getPaddingRight(), p.width);
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, this.getPaddingTop() + this.getPaddingBottom(), p.height);

            child.measure(childWidthSpec, childHeightSpec);

            sizes[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            sizes[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            recycler.recycleView(child);
        }
    }

    @Override
    public void onMeasure(final RecyclerView.Recycler recycler, final RecyclerView.State state, final int widthSpec, final int heightSpec) {

        final int width;
        final int height;
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        // Iterate through all children and calculate the total size along the orientation
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {

            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSizes);

            // Example, vertical with items 40, 50 and 60 pixels tall including margins:
            // measuredHeight becomes 150 and measuredWidth is the first item's width.
            if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                measuredWidth = measuredWidth + childSizes[0];
                if (i == 0) {
                    measuredHeight = childSizes[1];
                }
            } else {
                measuredHeight = measuredHeight + childSizes[1];
                if (i == 0) {
                    measuredWidth = childSizes[0];
                }
            }
        }

        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            // AT_MOST is treated like UNSPECIFIED, so the summed size is used even when it exceeds
            // widthSize; height follows the same rule.
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
            default:
                width = measuredWidth;
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
            default:
                height = measuredHeight;
        }
        setMeasuredDimension(width, height);
    }
}
