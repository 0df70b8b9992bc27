/* Stand-in for the chart library's LineChartView (com.db.chart, not served by Maven Central): draws
 * each LineSet as a straight or smooth line, with optional dash, gradient fill and dots. */
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.db.chart.model.LineSet;

public class LineChartView extends ChartView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDrawSet(Canvas canvas, LineSet set, float[] xs, float[] ys, float top, float bottom) {
        int begin = set.getBegin();
        int end = set.getEnd();
        if (end - begin < 1) {
            return;
        }
        Path line = new Path();
        line.moveTo(xs[begin], ys[begin]);
        for (int i = begin + 1; i < end; i++) {
            if (set.isSmooth()) {
                float dx = (xs[i] - xs[i - 1]) / 2;
                line.cubicTo(xs[i - 1] + dx, ys[i - 1], xs[i] - dx, ys[i], xs[i], ys[i]);
            } else {
                line.lineTo(xs[i], ys[i]);
            }
        }

        if (set.getGradientColors() != null && end - begin > 1) {
            Path fill = new Path(line);
            fill.lineTo(xs[end - 1], bottom);
            fill.lineTo(xs[begin], bottom);
            fill.close();
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, top, 0, bottom, set.getGradientColors(),
                    set.getGradientPositions(), Shader.TileMode.CLAMP));
            canvas.drawPath(fill, paint);
        }

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getThickness());
        if (set.getDashed() != null) {
            paint.setPathEffect(new DashPathEffect(set.getDashed(), 0));
        }
        canvas.drawPath(line, paint);

        if (set.getDotsRadius() > 0) {
            for (int i = begin; i < end; i++) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getDotsColor());
                canvas.drawCircle(xs[i], ys[i], set.getDotsRadius(), paint);
                if (set.getDotsStrokeThickness() > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(set.getDotsStrokeThickness());
                    paint.setColor(set.getDotsStrokeColor());
                    canvas.drawCircle(xs[i], ys[i], set.getDotsRadius(), paint);
                }
            }
        }
    }
}
