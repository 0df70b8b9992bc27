/*
 * Draws a small pie above a list of labelled horizontal bars, one row per entry, where each
 * entry's value is read as a percentage of a whole. Callers add entries with addEntry, optionally
 * keeping them in descending order, then call refresh. refresh marks the data ready and requests
 * layout, and onMeasure then fixes the bar length, the pie square and the total height. onDraw
 * paints nothing until refresh has run with entries present, and the pie slice and bar for row i
 * share colorAt(i).
 */
package com.vk.admin.views.stat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BarChartView extends ChartView2 {

    static final int rowHeight = CommonUtils.dpToPx(44.0F);
    static final int verticalPadding = CommonUtils.dpToPx(12.0F);
    static final int barGap = CommonUtils.dpToPx(8.0F);
    static final int rightMargin = CommonUtils.dpToPx(12.0F);
    static final int barRadius = CommonUtils.dpToPx(6.0F);
    static final int valueWidth = CommonUtils.dpToPx(36.0F);
    static final int labelWidth = CommonUtils.dpToPx(124.0F);
    static final int sidePadding = CommonUtils.dpToPx(16.0F);

    ArrayList<BarEntry> entries;
    int barMaxLength = 0;
    boolean dataReady = false;

    double maxValue = 0;

    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint valuePaint;
    Paint trackPaint;
    Paint barPaint;

    public BarChartView(Context context) {
        super(context);

        labelPaint.setColor(ThemeColors.getColorTextPrimary());
        labelPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_small));

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(ThemeColors.getColorTextSecondary());
        valuePaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.text_size_xsmall));

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xfff7f7f7);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Returns the first position holding a smaller value, so inserting there keeps the list
     * descending and puts ties after existing entries; e.g. values [50, 30, 10] with value 30 give
     * index 2.
     */
    private int findInsertIndex(double value) {
        if (entries == null) return 0;
        for (int i = 0; i < entries.size(); i++) {
            if (value > entries.get(i).value) return i;
        }
        return entries.size();
    }

    /**
     * With canBeInCorrectPlace false the entry is appended in call order; y becomes the count
     * text, and maxValue feeds adjustValue.
     */
    public void addEntry(String text, double value, double y, boolean canBeInCorrectPlace) {
        if (entries == null) entries = new ArrayList<>();
        int index = canBeInCorrectPlace ? findInsertIndex(value) : entries.size();
        entries.add(index, new BarEntry(value, y, text));

        if (value > maxValue)
            maxValue = value;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!dataReady) return;

        // Slices start at the top and run counterclockwise because each sweep is negated; a value
        // of 25 sweeps -90 degrees, and the next slice starts where this one ended.
        float startAngle = -90;
        for (int i = 0; i < entries.size(); i++) {
            BarEntry entry = entries.get(i);
            int color = colorAt(i);

            float arcLength = -(float)(360 * entry.value / 100);

            fillPaint.setColor(color);
            canvas.drawArc(bounds, startAngle, arcLength, true, fillPaint);
            canvas.drawArc(bounds, startAngle, arcLength, true, strokePaint);
            startAngle += arcLength;

            // Rows begin below the pie square and its two paddings, matching the height set in
            // onMeasure.
            int startY = rowHeight * i + defaultHeight + verticalPadding * 2;
            // ascent is negative, so subtracting half of descent plus ascent centers the text
            // vertically in the row.
            int baselineY = (int)(rowHeight/2 - (labelPaint.descent() + labelPaint.ascent()) / 2) + startY;

            canvas.drawText(entry.label, sidePadding, baselineY, labelPaint);
            // The count is right-aligned to the end of the value column.
            canvas.drawText(entry.countText, sidePadding + labelWidth + valueWidth - valuePaint.measureText(entry.countText), baselineY, valuePaint);

            int xOffset = sidePadding + labelWidth + valueWidth + barGap;

            // The grey track spans the full bar length, is verticalPadding tall and is centered on
            // the row's middle.
            barBounds.set(xOffset, startY + rowHeight/2 - verticalPadding/2, xOffset + barMaxLength, startY + rowHeight/2 - verticalPadding/2 + verticalPadding);
            canvas.drawRoundRect(barBounds, barRadius, barRadius, trackPaint);

            barPaint.setColor(color);
            // e.g. value 50 with maxValue below 80 becomes 60, so the bar is 60% of barMaxLength;
            // the floor of verticalPadding keeps tiny values visible as a rounded dot.
            int p = (int)(adjustValue(entry.value) * barMaxLength / 100);
            if (p < verticalPadding) p = verticalPadding;

            barBounds.set(xOffset,
                    startY + rowHeight / 2 - verticalPadding / 2,
                    xOffset + p,
                    startY + rowHeight / 2 - verticalPadding / 2 + verticalPadding);

            canvas.drawRoundRect(barBounds, barRadius, barRadius, barPaint);

            // The percent text is right-aligned against the view's right edge less sidePadding.
            canvas.drawText(entry.percentText, getMeasuredWidth() - valuePaint.measureText(entry.percentText) - sidePadding, baselineY, valuePaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int m = getMeasuredWidth();
        // Runs on every measure pass; widths below the fixed columns give a negative bar length.
        if (m <= 0 || entries == null) return;

        // The space left after both side paddings, the label column, the count and percent columns
        // and the margin; e.g. a 360dp width leaves 360-32-124-72-12 = 120dp.
        barMaxLength = m - sidePadding*2 - labelWidth - valueWidth*2 - rightMargin;

        // The pie is a defaultHeight square centered horizontally, verticalPadding below the top.
        bounds.set((m - defaultHeight) / 2, verticalPadding, defaultHeight + (m - defaultHeight) / 2, verticalPadding + defaultHeight);

        setMeasuredDimension(getMeasuredWidth(), defaultHeight + rowHeight * entries.size() + verticalPadding * 2);

        invalidate();
    }

    /**
     * When no value reaches 80, every bar gains 10 points of length; e.g. 50 draws as 60.
     */
    private double adjustValue(double value) {
        return maxValue < 80 ? value + 10 : value;
    }

    /**
     * Wraps the index around the palette by repeated subtraction, so it needs a non-empty array;
     * with 3 colors, index 7 becomes 4 and then 1.
     */
    protected int colorAt(int index) {
        if (index >= colors.length) return colorAt(index - colors.length);
        return colors[index];
    }

    @Override
    public void refresh() {
        // requestLayout makes onMeasure size the bars and the height before the next draw.
        if (entries != null) dataReady = true;
        requestLayout();
    }

    private class BarEntry {
        public double value;
        public String percentText;
        public String countText;
        public String label;

        /**
         * Labels wider than labelWidth are shortened with an ellipsis; the percent keeps at most
         * one decimal, and the count is truncated to long before formatCount.
         */
        public BarEntry(double value, double count, String label) {
            this.value = value;
            if (labelPaint.measureText(label) > labelWidth) {
                this.label = trimLabel(label);
            } else {
                this.label = label;
            }

            DecimalFormat df = new DecimalFormat("#.#");
            this.percentText = df.format(value) + "%";

            this.countText = StatViewBase.formatCount((long)count);
        }

        /**
         * Drops one trailing character per call until the text plus "..." fits labelWidth.
         */
        private String trimLabel(String label) {
            String l = label + "...";
            if (labelPaint.measureText(l) > labelWidth) {
                return trimLabel(label.substring(0, label.length() - 1));
            } else return l;
        }
    }
}
