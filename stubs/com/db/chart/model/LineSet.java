/* Stand-in for the chart library's LineSet (com.db.chart, not served by Maven Central): one line
 * of a LineChartView, its labels and values and how it is drawn. */
package com.db.chart.model;

public class LineSet {
    private final String[] labels;
    private final float[] values;
    private int color = 0xFF000000;
    private boolean smooth;
    private float thickness = 4;
    private float[] dashed;
    private int[] gradientColors;
    private float[] gradientPositions;
    private float dotsRadius;
    private int dotsColor;
    private int dotsStrokeColor;
    private float dotsStrokeThickness;
    private int begin;
    private int end;

    public LineSet(String[] labels, float[] values) {
        this.labels = labels;
        this.values = values;
        this.end = values.length;
    }

    public String[] getLabels() {
        return labels;
    }

    public float[] getValues() {
        return values;
    }

    public LineSet setColor(int color) {
        this.color = color;
        return this;
    }

    public LineSet setSmooth(boolean smooth) {
        this.smooth = smooth;
        return this;
    }

    /**
     * This stub stores any thickness as given, negative included. The library's setThickness
     * throws IllegalArgumentException for a negative value.
     */
    public LineSet setThickness(float thickness) {
        this.thickness = thickness;
        return this;
    }

    public LineSet setDashed(float[] intervals) {
        this.dashed = intervals;
        return this;
    }

    /** Fills the area under the line with a vertical gradient from top to bottom. */
    public LineSet setGradientFill(int[] colors, float[] positions) {
        this.gradientColors = colors;
        this.gradientPositions = positions;
        return this;
    }

    public LineSet setDotsRadius(float radius) {
        this.dotsRadius = radius;
        return this;
    }

    public LineSet setDotsColor(int color) {
        this.dotsColor = color;
        return this;
    }

    public LineSet setDotsStrokeColor(int color) {
        this.dotsStrokeColor = color;
        return this;
    }

    public LineSet setDotsStrokeThickness(float thickness) {
        this.dotsStrokeThickness = thickness;
        return this;
    }

    /** The line is drawn from this index on. */
    public LineSet beginAt(int index) {
        this.begin = index;
        return this;
    }

    /** The line is drawn up to, not including, this index. */
    public LineSet endAt(int index) {
        this.end = index;
        return this;
    }

    public int getColor() {
        return color;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public float getThickness() {
        return thickness;
    }

    public float[] getDashed() {
        return dashed;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public float[] getGradientPositions() {
        return gradientPositions;
    }

    public float getDotsRadius() {
        return dotsRadius;
    }

    public int getDotsColor() {
        return dotsColor;
    }

    public int getDotsStrokeColor() {
        return dotsStrokeColor;
    }

    public float getDotsStrokeThickness() {
        return dotsStrokeThickness;
    }

    public int getBegin() {
        return Math.max(0, begin);
    }

    public int getEnd() {
        return Math.min(values.length, end);
    }
}
