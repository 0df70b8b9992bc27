/*
 * EmojiTextView that sets its emoji size and link color, scales its text size by the user setting,
 * and reports draws to an optional listener. When LinkTouchMethod is its movement method, it
 * reports touches as handled only when they hit a link, so taps elsewhere reach the parent.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.CommonUtils;

public class MyTextView extends EmojiTextView {

    public interface OnDrawListener {
        void onDrawn();
    }

    /**
     * LinkTouchMethod sets linkClicked during super.onTouchEvent. While clickConsumed is true, the
     * touch result comes from linkClicked instead of from TextView.
     */
    boolean linkClicked,
            clickConsumed = true;
    private OnDrawListener listener;

    public MyTextView(Context context) {
        super(context);
        applyDefaults();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaults();
    }

    private void applyDefaults() {
        setEmojiSize(CommonUtils.dpToPx(20.0F));
        setLinkTextColor(ThemeColors.getCachedInstance().getColorIcons());

        // Setting 2 adds 2 sp, 3 adds 4 sp and 4 removes 1 sp; other values leave the size. The
        // current size is converted to sp and truncated, so 15.6 sp with setting 2 becomes 17 sp.
        int textSize = AppSettings.getTextSize();
        if(textSize > 1) {
            int textSizeSp = (int)(getTextSize() / getResources().getDisplayMetrics().scaledDensity);
            switch (textSize) {
                case 2:
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp + 2);
                    break;
                case 3:
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp + 4);
                    break;
                case 4:
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp - 1);
                    break;
            }
        }
    }

    @Override
    public boolean hasFocusable() {
        // With LinkTouchMethod, the view claims no focusable content, so a parent that checks
        // hasFocusable does not treat this text as a focus target.
        if(getMovementMethod() instanceof LinkTouchMethod) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(listener != null) {
            listener.onDrawn();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(getMovementMethod() instanceof LinkTouchMethod) {
            // Cleared before each event, so a value from an earlier event cannot leak into this
            // result.
            linkClicked = false;
            boolean result = super.onTouchEvent(event);
            return clickConsumed ? linkClicked : result;
        }
        return super.onTouchEvent(event);
    }

    public void setListener(OnDrawListener listener) {
        this.listener = listener;
    }

    public static class LinkTouchMethod extends LinkMovementMethod {
        /**
         * Lazily created shared instance with no synchronization, so getInstance should be called
         * from the UI thread only.
         */
        static LinkTouchMethod instance;

        public static LinkTouchMethod getInstance() {
            if(instance == null) {
                instance = new LinkTouchMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            // Only down and up are hit-tested against links. Other actions go straight to Touch
            // for scrolling.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Moves the touch point into text layout coordinates by removing padding and
                // adding the current scroll.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // The link fires on up; down only selects the span's range to highlight it.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }

                    if(widget instanceof MyTextView) {
                        ((MyTextView)widget).linkClicked = true;
                    }

                    return true;
                } else {
                    // No link was hit: the selection is cleared, and returning false leaves the
                    // event unhandled.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }
}
