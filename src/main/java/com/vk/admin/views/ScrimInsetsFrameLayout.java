/*
 * A frame layout that records the system window insets it receives and, after its children are
 * drawn, paints a drawable from the ScrimInsetsView styleable over the top, bottom, left and right
 * inset strips. fitSystemWindows stores the insets, turns on drawing only when a drawable exists,
 * schedules a redraw and passes the insets to an optional listener. The drawable is set as this
 * view's callback only while the view is attached.
 */
package com.vk.admin.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vk.admin.R;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Rect tmpRect = new Rect();
    private Drawable insetDrawable;
    private Rect insets;
    private OnInsetsChangedListener insetsCallback;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (ta == null) {
            return;
        }
        insetDrawable = ta.getDrawable(0);
        ta.recycle();
        // Drawing stays off until insets arrive; fitSystemWindows enables it.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges when content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // The top and bottom strips span the full width, and the side strips fill only the
            // space between them, so corners are painted once. At 1080x1920 with top 72, bottom
            // 144 and left 0, the left strip has zero width and runs from 72 to 1776.
            tmpRect.set(0, 0, width, insets.top);
            insetDrawable.setBounds(tmpRect);
            insetDrawable.draw(canvas);

            tmpRect.set(0, height - insets.bottom, width, height);
            insetDrawable.setBounds(tmpRect);
            insetDrawable.draw(canvas);

            tmpRect.set(0, insets.top, insets.left, height - insets.bottom);
            insetDrawable.setBounds(tmpRect);
            insetDrawable.draw(canvas);

            tmpRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetDrawable.setBounds(tmpRect);
            insetDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is stored, so later changes to the argument object do not alter the kept insets.
        this.insets = new Rect(insets);
        setWillNotDraw(insetDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null) {
            insetsCallback.onInsetsChanged(insets);
        }
        return true; // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (insetDrawable != null) {
            // The callback lets a changing or animated drawable invalidate this view; it is
            // cleared on detach so the drawable no longer refers to the view.
            insetDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (insetDrawable != null) {
            insetDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsChangedListener onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsChangedListener {
        void onInsetsChanged(Rect insets);
    }
}
