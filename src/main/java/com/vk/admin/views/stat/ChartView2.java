/*
 * Abstract base for the stat charts. It shares the fill paint and the white rounded stroke that
 * outlines each slice, the pie rectangle bounds, a barBounds rectangle reused for every bar, and
 * the palette from setColors; subclasses fill bounds in onMeasure and implement refresh to make
 * their data drawable.
 */
package com.vk.admin.views.stat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.vk.admin.utils.CommonUtils;

public abstract class ChartView2 extends View {
    /**
     * Both subclasses use this as the pie's diameter and as the height of the chart area above
     * their rows.
     */
    static final int defaultHeight = CommonUtils.dpToPx(138.0F);

    protected Paint fillPaint;
    protected Paint strokePaint;
    protected RectF bounds = new RectF();
    protected RectF barBounds = new RectF();

    protected int[] colors;

    public ChartView2(Context context) {
        super(context);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(CommonUtils.dpToPx(1.7f));
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public abstract void refresh();
}
