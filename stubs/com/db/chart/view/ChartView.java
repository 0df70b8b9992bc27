/* Stand-in for the chart library's ChartView (com.db.chart, not served by Maven Central): the base
 * of LineChartView. It holds the data sets, the axis range, grid, axes and labels, draws them on a
 * Canvas, keeps one Region per point in mRegions (StatChartView reads that field by reflection),
 * and shows tooltips as child views. */
package com.db.chart.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.tooltip.Tooltip;

import java.util.ArrayList;

public abstract class ChartView extends RelativeLayout {

    private final ArrayList<LineSet> data = new ArrayList<>();
    /** One list a data set, one Region a point, in view coordinates; rebuilt on every draw. */
    private ArrayList<ArrayList<Region>> mRegions = new ArrayList<>();

    private int minValue;
    private int maxValue;
    private int step = 1;
    private boolean hasBorderValues;
    private int gridRows;
    private int gridColumns;
    private Paint gridPaint;
    private float borderSpacing;
    private int axisColor = 0xFF000000;
    private float axisThickness = 1;
    private boolean xAxis = true;
    private boolean yAxis = true;
    private int labelsColor = 0xFF000000;
    private Tooltip tooltip;
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        labelPaint.setTextSize(Tools.fromDpToPx(12));
    }

    public void addData(LineSet set) {
        // This stub does not check the new set's length against the sets already added; the
        // library throws IllegalArgumentException when the entry counts differ. Here every set is
        // spaced by the first set's count in onDraw. A first set of 5 values and a second of 7
        // puts the second set's last two points past the right edge.
        data.add(set);
    }

    public ArrayList<LineSet> getData() {
        return data;
    }

    /** Redraws after the data list was changed. */
    public void notifyDataUpdate() {
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /** Removes all data sets, so the next addData calls start a new chart. */
    public void dismiss() {
        data.clear();
        mRegions = new ArrayList<>();
        invalidate();
    }

    public ChartView setAxisBorderValues(int minValue, int maxValue, int step) {
        // This stub accepts any step, while the library throws unless step divides maxValue -
        // minValue. With 0, 10 and 3, the labels here are drawn at 0, 3, 6 and 9, so the top
        // border 10 gets no label. Tools.largestDivisor gives a step that fits.
        this.step = step;
        return setAxisBorderValues(minValue, maxValue);
    }

    public ChartView setAxisBorderValues(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        hasBorderValues = true;
        invalidate();
        return this;
    }

    /** Distance between two labels of the Y axis. */
    public ChartView setStep(int step) {
        this.step = step;
        invalidate();
        return this;
    }

    public ChartView setGrid(int rows, int columns, Paint paint) {
        this.gridRows = rows;
        this.gridColumns = columns;
        this.gridPaint = paint;
        invalidate();
        return this;
    }

    /** Space between the Y axis and the first point, and after the last point. */
    public ChartView setBorderSpacing(float spacing) {
        this.borderSpacing = spacing;
        invalidate();
        return this;
    }

    public ChartView setAxisColor(int color) {
        this.axisColor = color;
        invalidate();
        return this;
    }

    public ChartView setAxisThickness(float thickness) {
        this.axisThickness = thickness;
        invalidate();
        return this;
    }

    public ChartView setXAxis(boolean show) {
        this.xAxis = show;
        invalidate();
        return this;
    }

    public ChartView setYAxis(boolean show) {
        this.yAxis = show;
        invalidate();
        return this;
    }

    public ChartView setLabelsColor(int color) {
        this.labelsColor = color;
        invalidate();
        return this;
    }

    public ChartView setFontSize(int size) {
        labelPaint.setTextSize(size);
        invalidate();
        return this;
    }

    /** The tooltip shown, with the point's value, when a point is tapped. */
    public void setTooltips(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** Adds a prepared tooltip over the chart; correctPos keeps it inside the chart. */
    public void showTooltip(Tooltip tip, boolean correctPos) {
        tip.setShowing(true);
        if (tip.getExitAnimator() != null) {
            tip.getExitAnimator().cancel();
        }
        if (correctPos) {
            tip.correctPosition(getWidth(), getHeight());
        }
        if (tip.getParent() == null) {
            addView(tip);
        } else {
            tip.requestLayout();
        }
        tip.animateIn();
    }

    /** Removes the tooltips and any other views shown over the chart. */
    public void dismissAllTooltips() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof Tooltip && ((Tooltip) child).getExitAnimator() != null) {
                final Tooltip tip = (Tooltip) child;
                ObjectAnimator exit = tip.getExitAnimator();
                tip.setShowing(false);
                exit.removeAllListeners();
                exit.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!tip.isShowing()) {
                            removeView(tip);
                        }
                    }
                });
                exit.start();
            } else {
                if (child instanceof Tooltip) {
                    ((Tooltip) child).setShowing(false);
                }
                removeViewAt(i);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tooltip == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int s = 0; s < mRegions.size(); s++) {
                ArrayList<Region> regions = mRegions.get(s);
                for (int i = 0; i < regions.size(); i++) {
                    if (regions.get(i).contains((int) event.getX(), (int) event.getY())) {
                        dismissAllTooltips();
                        tooltip.prepare(regions.get(i).getBounds(), data.get(s).getValues()[i]);
                        showTooltip(tooltip, true);
                        return true;
                    }
                }
            }
            dismissAllTooltips();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            mRegions = new ArrayList<>();
            return;
        }
        int min = minValue;
        int max = maxValue;
        if (!hasBorderValues) {
            min = Integer.MAX_VALUE;
            max = Integer.MIN_VALUE;
            for (LineSet set : data) {
                for (float v : set.getValues()) {
                    min = Math.min(min, (int) Math.floor(v));
                    max = Math.max(max, (int) Math.ceil(v));
                }
            }
        }
        if (max <= min) {
            max = min + 1;
        }
        labelPaint.setColor(labelsColor);
        float textHeight = labelPaint.getTextSize();
        // A step of 0 or less falls back to a fifth of the range, at least 1, where the library's
        // setStep rejects such a step. With min 0 and max 12, 12 / 5 gives 2, so labels are drawn
        // at 0, 2, 4, up to 12.
        int labelStep = step > 0 ? step : Math.max(1, (max - min) / 5);
        float labelWidth = 0;
        for (long v = min; v <= max; v += labelStep) {
            labelWidth = Math.max(labelWidth, labelPaint.measureText(String.valueOf(v)));
        }
        float left = getPaddingLeft() + labelWidth + textHeight / 2;
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + textHeight / 2;
        float bottom = getHeight() - getPaddingBottom() - textHeight * 1.5f;
        if (right <= left || bottom <= top) {
            return;
        }

        if (gridPaint != null) {
            for (int r = 0; r <= gridRows && gridRows > 0; r++) {
                float y = top + (bottom - top) * r / gridRows;
                canvas.drawLine(left, y, right, y, gridPaint);
            }
            for (int c = 0; c <= gridColumns && gridColumns > 0; c++) {
                float x = left + (right - left) * c / gridColumns;
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
        }
        axisPaint.setColor(axisColor);
        axisPaint.setStrokeWidth(axisThickness);
        if (xAxis) {
            canvas.drawLine(left, bottom, right, bottom, axisPaint);
        }
        if (yAxis) {
            canvas.drawLine(left, top, left, bottom, axisPaint);
        }

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        for (long v = min; v <= max; v += labelStep) {
            float y = bottom - (bottom - top) * (v - min) / (max - min);
            canvas.drawText(String.valueOf(v), left - textHeight / 4, y + textHeight / 3, labelPaint);
        }

        float innerLeft = left + borderSpacing;
        float innerRight = right - borderSpacing;
        String[] labels = data.get(0).getLabels();
        int count = data.get(0).getValues().length;
        float stepX = count > 1 ? (innerRight - innerLeft) / (count - 1) : 0;
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; labels != null && i < labels.length && i < count; i++) {
            if (labels[i] != null && labels[i].length() > 0) {
                canvas.drawText(labels[i], innerLeft + stepX * i, bottom + textHeight * 1.25f, labelPaint);
            }
        }

        ArrayList<ArrayList<Region>> regions = new ArrayList<>();
        int half = (int) Math.max(stepX / 2, Tools.fromDpToPx(12));
        for (LineSet set : data) {
            float[] values = set.getValues();
            float[] xs = new float[values.length];
            float[] ys = new float[values.length];
            ArrayList<Region> setRegions = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                xs[i] = innerLeft + stepX * i;
                ys[i] = bottom - (bottom - top) * (values[i] - min) / (max - min);
                setRegions.add(new Region((int) xs[i] - half, (int) ys[i] - half, (int) xs[i] + half, (int) ys[i] + half));
            }
            regions.add(setRegions);
            onDrawSet(canvas, set, xs, ys, top, bottom);
        }
        mRegions = regions;
    }

    /** Draws one data set whose points are at xs/ys; top and bottom bound the drawing area. */
    protected abstract void onDrawSet(Canvas canvas, LineSet set, float[] xs, float[] ys, float top, float bottom);
}
