/* Stand-in for the fast-scroll library's FastScrollRecyclerView (not served by Maven Central): a
 * RecyclerView with a thumb on its right edge. Dragging the thumb scrolls to the matching item,
 * shows that item's section name (from a SectionedAdapter) in a bubble beside the thumb, and tells
 * the FastScrollStateListener when the drag starts and stops. */
package com.simplecityapps.recyclerview_fastscroll.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fastscroll.recycler.state.listeners.FastScrollStateListener;

public class FastScrollRecyclerView extends RecyclerView {

    /** An adapter whose items belong to named sections. */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private FastScrollStateListener stateListener;
    private boolean dragging;
    private float thumbTop;
    private String sectionName;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        // Colors and sizes are fixed, and attrs reach only RecyclerView. The library's fastScroll
        // XML attributes for thumb, track and popup colors therefore have no effect in this stub.
        thumbPaint.setColor(0x80000000);
        bubblePaint.setColor(0xFF397ECC);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(32 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setStateChangeListener(FastScrollStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && isOnTrack(e.getX())) {
            dragging = true;
            if (stateListener != null) {
                stateListener.onFastScrollStart();
            }
            scrollToTouch(e.getY());
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                scrollToTouch(e.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                sectionName = null;
                invalidate();
                if (stateListener != null) {
                    stateListener.onFastScrollStop();
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = itemCount();
        if (count == 0 || getChildCount() == 0 || getChildCount() >= count && !canScrollVertically(1) && !canScrollVertically(-1)) {
            return;
        }
        // The thumb is drawn on every frame while the list can scroll. The library, with its
        // default auto-hide, fades the thumb out shortly after scrolling stops.
        float thumbHeight = thumbHeight();
        if (!dragging) {
            int first = getChildAdapterPosition(getChildAt(0));
            int scrollable = Math.max(1, count - getChildCount());
            thumbTop = getPaddingTop() + trackHeight() * Math.min(1f, Math.max(0, first) / (float) scrollable);
        }
        float right = getWidth() - 2 * density;
        canvas.drawRoundRect(new RectF(right - 6 * density, thumbTop, right, thumbTop + thumbHeight),
                3 * density, 3 * density, thumbPaint);
        if (dragging && sectionName != null && sectionName.length() > 0) {
            float size = 72 * density;
            float left = right - 6 * density - 16 * density - size;
            float top = Math.max(getPaddingTop(), thumbTop + thumbHeight / 2 - size);
            canvas.drawRoundRect(new RectF(left, top, left + size, top + size), size / 2, size / 2, bubblePaint);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(sectionName, left + size / 2, top + size / 2 - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }

    private void scrollToTouch(float y) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        float track = trackHeight();
        float fraction = track <= 0 ? 0 : (y - getPaddingTop() - thumbHeight() / 2) / track;
        fraction = Math.max(0, Math.min(1, fraction));
        thumbTop = getPaddingTop() + track * fraction;
        int position = Math.round(fraction * (count - 1));
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        sectionName = getAdapter() instanceof SectionedAdapter
                ? ((SectionedAdapter) getAdapter()).getSectionName(position) : null;
        invalidate();
    }

    private boolean isOnTrack(float x) {
        return itemCount() > 0 && x >= getWidth() - 24 * density;
    }

    private int itemCount() {
        return getAdapter() == null ? 0 : getAdapter().getItemCount();
    }

    private float thumbHeight() {
        return 48 * density;
    }

    /** Height the thumb's top moves over. */
    private float trackHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom() - thumbHeight();
    }
}
