/*
 * DrawerLayout that rewrites both measure specs to EXACTLY with the incoming sizes before
 * measuring. This lets it sit in parents that measure it with wrap_content or unspecified sizes,
 * which DrawerLayout's own onMeasure rejects.
 */
package com.vk.admin.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class MyDrawerLayout extends DrawerLayout {
    public MyDrawerLayout(Context context) {
        super(context);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure exactly with the provided size
        final int desiredSpecWidth = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize (widthMeasureSpec), MeasureSpec.EXACTLY);
        final int desiredSpecHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        // Only the mode changes; the size the parent offered is kept as is.
        super.onMeasure(desiredSpecWidth, desiredSpecHeight);
    }
}
