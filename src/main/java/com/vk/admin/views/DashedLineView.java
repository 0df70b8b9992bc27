/*
 * Draws a single 2 dp dashed line along one edge of the view, choosing horizontal or vertical from
 * the view's shape. The paint, path and dash pattern are built once by every constructor and
 * reused on each draw.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.vk.admin.utils.CommonUtils;

public class DashedLineView extends View {
    private Paint paint;
    private Path path;
    private PathEffect dashEffect;

    public DashedLineView(Context context) {
        super(context);
        initPaint(context);
    }

    public DashedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public DashedLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    /**
     * The dash intervals are in pixels, 15 drawn and 10 skipped, so unlike the stroke width they
     * do not scale with screen density.
     */
    private void initPaint(Context context) {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CommonUtils.dpToPx(2.0F));
        paint.setColor(Color.parseColor("#EBEDF0"));
        path = new Path();
        dashEffect = new DashPathEffect(new float[]{15, 10}, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setPathEffect(dashEffect);
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // Draws horizontally along the top edge when the width is at least the height; otherwise
        // vertically along the left edge. The path is reset on each redraw, so only the current
        // line is drawn.
        path.reset();
        if (height <= width) {
            path.moveTo(0, 0);
            path.lineTo(width, 0);
            canvas.drawPath(path, paint);
        } else {
            path.moveTo(0, 0);
            path.lineTo(0, height);
            canvas.drawPath(path, paint);
        }

    }
}
