/* Stand-in for the chart library's Tooltip (com.db.chart, not served by Maven Central): a view
 * that a ChartView places over a chart point, with an optional value text and enter/exit
 * animations. */
package com.db.chart.tooltip;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tooltip extends RelativeLayout {

    /** Where the tooltip stands against the point. */
    public enum Alignment {
        /** The tooltip's bottom on the point's top, centred over it. */
        BOTTOM_TOP
    }

    private TextView valueView;
    private Alignment verticalAlignment;
    private int width = -1;
    private int height = -1;
    private ObjectAnimator enterAnimator;
    private ObjectAnimator exitAnimator;
    private boolean showing;

    public Tooltip(Context context) {
        super(context);
    }

    /** Inflates layoutId into the tooltip; valueId is the TextView that shows the point's value. */
    public Tooltip(Context context, int layoutId, int valueId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
        valueView = (TextView) findViewById(valueId);
    }

    public void setVerticalAlignment(Alignment alignment) {
        this.verticalAlignment = alignment;
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ObjectAnimator setEnterAnimation(PropertyValuesHolder... values) {
        enterAnimator = ObjectAnimator.ofPropertyValuesHolder(this, values);
        return enterAnimator;
    }

    public ObjectAnimator setExitAnimation(PropertyValuesHolder... values) {
        exitAnimator = ObjectAnimator.ofPropertyValuesHolder(this, values);
        return exitAnimator;
    }

    /**
     * Places the tooltip for a point whose area is rect (in the chart's coordinates) and shows
     * value in the value view, if there is one.
     */
    public void prepare(Rect rect, float value) {
        int w = width >= 0 ? width : rect.width();
        int h = height >= 0 ? height : rect.height();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        if (verticalAlignment == Alignment.BOTTOM_TOP) {
            params.leftMargin = rect.centerX() - w / 2;
            params.topMargin = rect.top - h;
        } else {
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
        }
        setLayoutParams(params);
        if (valueView != null) {
            valueView.setText(value == (int) value ? String.valueOf((int) value) : String.valueOf(value));
        }
    }

    /** Keeps the prepared position inside the parent's bounds. */
    public void correctPosition(int parentWidth, int parentHeight) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (!(lp instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
        params.leftMargin = Math.max(0, Math.min(params.leftMargin, parentWidth - Math.max(params.width, 0)));
        params.topMargin = Math.max(0, Math.min(params.topMargin, parentHeight - Math.max(params.height, 0)));
    }

    public void animateIn() {
        if (enterAnimator != null) {
            enterAnimator.start();
        }
    }

    public ObjectAnimator getExitAnimator() {
        return exitAnimator;
    }

    /** Set by the chart while the tooltip is shown, so that an exit animation still running does
     * not remove a tooltip that was shown again. */
    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public boolean isShowing() {
        return showing;
    }
}
