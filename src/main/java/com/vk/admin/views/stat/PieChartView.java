/*
 * Compares two series, left and right, across labelled rows. addEntry stores a row's two
 * percentages and also adds them to running totals. Those totals become a two-slice pie, two large
 * percentages under the left and right quarters, and a legend of colored dots split by a vertical
 * divider. Each row then shows its label and up to two bars scaled against maxPercent. refresh
 * formats the totals, takes the first two palette colors and marks the data ready. onMeasure
 * computes the geometry once and trims labels, and onDraw paints only after refresh has seen
 * entries.
 */
package com.vk.admin.views.stat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PieChartView extends ChartView2 {

    static final int rowHeight = CommonUtils.dpToPx(56.0F);
    static final int smallPadding = CommonUtils.dpToPx(12.0F);
    static final int horizontalPadding = CommonUtils.dpToPx(16.0F);
    static final int labelGap = CommonUtils.dpToPx(8.0F);
    static final int circleSize = CommonUtils.dpToPx(8.0F);
    static final int cornerRadius = CommonUtils.dpToPx(8.0F);
    static final int dotGap = CommonUtils.dpToPx(8.0F);
    static final int chartAreaHeight = CommonUtils.dpToPx(72.0F);
    static final int legendLineLength = CommonUtils.dpToPx(48.0F);

    ArrayList<PieEntry> entries;
    private final Rect textBounds = new Rect();
    float labelBaseline = 0f;
    float centerY;
    int centerX = 0;
    int leftX = 0;
    /**
     * Integer division: half of smallPadding, in whole pixels.
     */
    float circleRadius = smallPadding / 2;
    /**
     * Half of the content width; bars start at this offset and labels are trimmed to fit it.
     */
    int maxBarWidth = 0;
    /**
     * Also serves as a marker: once nonzero, onMeasure skips recomputing the layout.
     */
    int barAvailableWidth = 0;
    boolean dataReady = false;
    private String topLabel;
    private String bottomLabel;
    /**
     * Bars are scaled against this; it stays 100 until setMaxPercent is called.
     */
    private double maxPercent = 100;
    private String leftName;
    private String rightName;
    /**
     * Both totals grow in the PieEntry constructor, so they equal the sum of all added
     * percentages.
     */
    private double totalFirst = 0;
    private double totalSecond = 0;

    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint valuePaint;
    Paint subLabelPaint;
    Paint leftCirclePaint;
    Paint rightCirclePaint;
    Paint dividerPaint;

    public PieChartView(Context context, String leftLabel, String rightLabel) {
        super(context);

        labelPaint.setColor(ThemeColors.getColorTextPrimary());
        labelPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_small));

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(ThemeColors.getColorTextPrimary());
        valuePaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_xxbig));

        subLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subLabelPaint.setColor(ThemeColors.getColorTextSecondary());
        subLabelPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_xsmall));

        leftCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(0xffe0e0e0);

        this.leftName = leftLabel;
        this.rightName = rightLabel;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!dataReady) return;

        // Negative sweeps run counterclockwise from the top; the second slice starts where the
        // first ended.
        float a1 = -(float)(360 * totalFirst / 100),
                a2 = -(float)(360 * totalSecond / 100);

        fillPaint.setColor(colors[0]);
        canvas.drawArc(bounds, -90, a1, true, fillPaint);
        canvas.drawArc(bounds, -90, a1, true, strokePaint);

        fillPaint.setColor(colors[1]);
        canvas.drawArc(bounds, -90 + a1, a2, true, fillPaint);
        canvas.drawArc(bounds, -90 + a1, a2, true, strokePaint);

        // The first total is centered at the left quarter (leftX) and the second at the right
        // quarter (centerX + leftX).
        canvas.drawText(topLabel, leftX - valuePaint.measureText(topLabel) / 2, labelBaseline, valuePaint);
        canvas.drawText(bottomLabel, centerX + leftX - valuePaint.measureText(bottomLabel) / 2, labelBaseline, valuePaint);

        subLabelPaint.getTextBounds(leftName, 0, leftName.length(), textBounds);
        // Subtracting the text's exact vertical center puts both legend names' middles on centerY.
        float nameBaseline = centerY - textBounds.exactCenterY();

        // The divider runs down the middle from just below the pie.
        int dividerStart = defaultHeight + smallPadding * 3;
        canvas.drawLine(centerX, dividerStart, centerX, dividerStart + legendLineLength, dividerPaint);

        // The name is centered on its quarter and shifted right by dotGap, and the dot sits just
        // left of that centered start.
        int leftNameX = (int)(leftX - subLabelPaint.measureText(leftName) / 2);
        canvas.drawText(leftName, leftNameX + dotGap, nameBaseline, subLabelPaint);
        canvas.drawCircle(leftNameX - circleRadius, centerY, circleRadius, leftCirclePaint);

        int rightNameX = (int)(centerX + leftX - subLabelPaint.measureText(rightName) / 2);
        canvas.drawText(rightName, rightNameX + dotGap, nameBaseline, subLabelPaint);
        canvas.drawCircle(rightNameX - circleRadius, centerY, circleRadius, rightCirclePaint);

        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            // Rows start below the pie and the totals area.
            int y = rowHeight * i + chartAreaHeight + defaultHeight + smallPadding * 2;
            int baselineY = (int)(rowHeight/2 - (labelPaint.descent() + labelPaint.ascent()) / 2) + y;
            canvas.drawText(entry.label, horizontalPadding, baselineY, labelPaint);

            if (entry.showFirst) drawBar(canvas, leftCirclePaint, entry.firstValue, entry.firstPercent, y, 0);

            if (entry.showSecond) drawBar(canvas, rightCirclePaint, entry.secondValue, entry.secondPercent, y, 1);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int m = getMeasuredWidth();
        if (m <= 0 || entries == null) return;
        // Later passes only reapply the height, so the geometry computed on the first valid width
        // is kept.
        if (barAvailableWidth != 0) {
            setMeasuredDimension(m, defaultHeight + chartAreaHeight + rowHeight * entries.size() + smallPadding * 2);
            return;
        }

        maxBarWidth = (m - horizontalPadding*2) / 2;
        // Leaves room after the bar for the label gap, two small paddings and the side padding, so
        // the percent text fits.
        barAvailableWidth = maxBarWidth - labelGap - smallPadding*2 - horizontalPadding;
        int h = defaultHeight + chartAreaHeight + rowHeight * entries.size() + smallPadding * 2;
        Paint.FontMetrics fm = valuePaint.getFontMetrics();
        float height = fm.descent - fm.ascent;
        // Centers the value line (descent minus ascent tall) in the chart area less two small
        // paddings, giving a baseline offset from the area's top.
        float localBase = (chartAreaHeight - (smallPadding * 2 + height)) / 2 + height;
        labelBaseline = defaultHeight + smallPadding * 2 + localBase;
        centerX = m / 2;
        leftX = centerX / 2;
        // The legend row's center sits one and a half small paddings below the totals' baseline.
        centerY = labelBaseline + smallPadding + smallPadding / 2;

        bounds.set((m - defaultHeight) / 2, smallPadding, defaultHeight + (m - defaultHeight) / 2, smallPadding + defaultHeight);

        setMeasuredDimension(m, h);

        // Labels can only be trimmed once maxBarWidth is known; because this block runs once, each
        // label is trimmed at most once.
        for (PieEntry entry : entries) {
            entry.updateLabel();
        }
    }

    public void setMaxPercent(double max) {
        maxPercent = max;
    }

    public void addEntry(String text, double firstValue, double secondValue) {
        if (entries == null) entries = new ArrayList<>();
        entries.add(new PieEntry(text, firstValue, secondValue));
    }

    @Override
    public void refresh() {
        // Needs a palette of at least two colors, set before this call.
        leftCirclePaint.setColor(colors[0]);
        rightCirclePaint.setColor(colors[1]);

        DecimalFormat df = new DecimalFormat("#.#");
        topLabel = df.format(totalFirst) + "%";
        bottomLabel = df.format(totalSecond) + "%";

        if (entries != null) dataReady = true;

        invalidate();
    }

    /**
     * Bar 0 ends circleSize/2 above the row's middle and bar 1 starts circleSize/2 below it, so
     * the two smallPadding-tall bars sit a circleSize gap apart.
     */
    private int getBarOffset(int index) {
        return rowHeight / 2 + ((index == 0) ?
                -(circleSize / 2 + smallPadding) : circleSize / 2);
    }

    /**
     * Scales linearly so that maxPercent fills barAvailableWidth; e.g. value 20 with maxPercent 40
     * gives half the width. A zero value or maxPercent, or a tiny result, falls back to
     * smallPadding.
     */
    private int scaleValue(double value) {
        if (maxPercent == 0 || value == 0) return smallPadding;

        int result = (int)(value * barAvailableWidth / maxPercent);

        return result < smallPadding ? smallPadding : result;
    }

    private void drawBar(Canvas canvas, Paint circlePaint, double value, String label, int offset, int index) {
        int x = horizontalPadding + maxBarWidth;
        int y = offset + getBarOffset(index);

        int barWidth = scaleValue(value);

        barBounds.set(x, y, x + barWidth, y + smallPadding);
        canvas.drawRoundRect(barBounds, cornerRadius, cornerRadius, circlePaint);

        // Puts the percent text's vertical middle on the bar's middle, one labelGap to the right
        // of the bar.
        int baselineY = y + (int)(smallPadding / 2 - (labelPaint.descent() + labelPaint.ascent()) / 2);
        canvas.drawText(label, x + barWidth + labelGap, baselineY, subLabelPaint);
    }

    private class PieEntry {
        public double firstValue, secondValue;
        public boolean showFirst = true;
        public boolean showSecond = true;
        public String label;
        public String firstPercent;
        public String secondPercent;

        /**
         * Builds the row's percent strings with at most one decimal and adds both values to the
         * outer totals.
         */
        public PieEntry(String label, double firstValue, double secondValue) {
            totalFirst += firstValue;
            totalSecond += secondValue;

            this.firstValue = firstValue;
            this.secondValue = secondValue;

            this.label = label;

            DecimalFormat df = new DecimalFormat("#.#");

            this.firstPercent = df.format(firstValue) + "%";
            this.secondPercent = df.format(secondValue) + "%";
        }

        /**
         * Trims only when the label is wider than half the content width.
         */
        public void updateLabel() {
            if (labelPaint.measureText(label) > maxBarWidth) {
                label = trimLabel(label);
            }
        }

        /**
         * Drops one trailing character per call until the text plus "..." fits maxBarWidth.
         */
        private String trimLabel(String label) {
            String l = label + "...";
            if (labelPaint.measureText(l) > maxBarWidth) {
                return trimLabel(label.substring(0, label.length() - 1));
            } else return l;
        }
    }
}
