/*
 * Draws every series of one statistic from the shared StatsInfo as lines, with per-series
 * checkboxes, a tap tooltip and a dashed vertical line at the tapped entry. populateItems looks up
 * the ChartData for statType and sorts its series. It then builds the tooltip rows through
 * fillTooltip and adds two LineSets per series, a solid line and a dashed tail. Checkbox listeners
 * add or remove those pairs and rebuild the axis from ChartData's range. Taps go through the
 * GestureDetector to handleTap, which finds the tapped entry and passes it to showTooltip;
 * showTooltip fills the rows through setTooltipData in the same sorted order.
 */
package com.vk.admin.views.stat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.tooltip.Tooltip;
import com.db.chart.view.LineChartView;
import com.vk.admin.R;
import com.vk.admin.d.t.stats.ChartData;
import com.vk.admin.d.t.stats.ChartSeries;
import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.DashedLineView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class StatChartView extends StatViewBase {

    LineChartView chartView;
    GestureDetector gestureDetector;


    Tooltip tooltip;

    Paint paint;
    /**
     * Entry index of the open tooltip, or -1 when none is open; tapping the same entry again
     * closes it.
     */
    int selectedIndex = -1;

    protected int getLayout() {
        return R.layout.stat_chart_view;
    }

    /**
     * Only this constructor inflates the layout and binds views; the attribute-set constructors
     * delegate to StatViewBase alone.
     */
    public StatChartView(Context context) {
        super(context);
        initChart();
        bindViews();
    }

    public StatChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private void initChart() {
        // Inflated into this view from getLayout(), which subclasses override to supply their own
        // layout holding the chart.
        View chartRoot = inflater.inflate(getLayout(), this);
        chartView = (LineChartView) chartRoot.findViewById(R.id.chart);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                handleTap(event);
                return true;
            }
        });

        // Every touch on the chart is fed to the detector and consumed, so single taps are the
        // only gesture acted on and the chart's own onTouchEvent does not run.
        chartView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gestureDetector.onTouchEvent(event);

                return true;
            }
        });



        chartView.setLabelsColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_secondary));
        chartView.setFontSize(getContext().getResources().getDimensionPixelSize(R.dimen.text_size_xsmall));


        // Stroke paint for the background grid set in populateItems.
        paint = new Paint();
        paint.setColor(Color.parseColor("#f7f9f9"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(CommonUtils.dpToPx(1.0f));

        // The context is cast to Activity, so this view has to be created with an Activity
        // context.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chartView.dismissAllTooltips();
            }
        });
    }

    @Override
    public void setData(StatsInfo data, String statType) {
        super.setData(data, statType);
    }

    /**
     * Builds one tooltip row per series in the given order, tinted with colorAt(i). setTooltipData
     * addresses rows by that same index, so the list passed here must be sorted the same way.
     */
    protected void fillTooltip(List<ChartSeries> items) {

        if (tooltip == null) {
            tooltip = new Tooltip(getContext());
        }
        tooltip.removeAllViews();

        int p = CommonUtils.dpToPx(8.0f);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setPadding(2 * p, 2 * p, p, 2 * p);
        layout.setBackgroundResource(R.drawable.stats_tooltip_background);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chartView.dismissAllTooltips();
            }
        });

        for (int i = 0; i < items.size(); i++) {
            ChartSeries series = items.get(i);
            int color = colorAt(i);

            View tooltipView = inflater.inflate(R.layout.chart_view_tooltip_item, null);

            tooltipView.findViewById(R.id.pimpochka).getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            TextView name = (TextView) tooltipView.findViewById(R.id.name);
            name.setText(series.getLabel());

            layout.addView(tooltipView);
        }

        tooltip.addView(layout);
    }

    @Override
    void buildLayout() {

    }

    @Override
    void populateItems() {

        chartView.dismiss();
        chartView.dismissAllTooltips();

        // The action button hands this same ChartData to the listener, if one is set.
        final ChartData statData = data.getSeriesByKey().get(statType);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatViewBase base = StatChartView.this;
                StatViewBase.StatListener listener = base.listener;
                if (listener != null) {
                    listener.onItemSelected(base.statType, statData);
                }
            }
        });
        // Sorting fixes the order shared by tooltip rows, colours, checkboxes and the long-press
        // index, all of which are matched by position.
        List<ChartSeries> items = new ArrayList<>(statData.getSeries().values());
        sortItems(items);

        fillTooltip(items);

        // Runs after fillTooltip, so an empty statistic still gets a cleared tooltip but no
        // datasets or axis setup.
        if (items.size() == 0) {
            return;
        }

        int i = 0;
        for (final ChartSeries series : items) {

            int color = colorAt(i);
            int colorWithAlpha = Color.argb(100, Color.red(color), Color.green(color),
                    Color.blue(color));


            // Each series is drawn twice from the same values: a solid set ending at the last
            // index and a dashed set starting at the second-to-last, so the final stretch of the
            // line appears dashed. With 7 values the solid set ends at 6 and the dashed one begins
            // at 5. With a single value the bounds fall back to endAt(1) and beginAt(0).
            final LineSet dataset = new LineSet(data.getLabels(), series.getValues());
            final int last = series.getValues().length - 1;

            dataset.setColor(color)
                    .setSmooth(true)
                    .setThickness(Tools.fromDpToPx(1.5f))
                    .endAt(last > 0 ? last : 1)
                    .setGradientFill(new int[]{colorWithAlpha, Color.parseColor("#00ffffff")}, null);

            final LineSet dataset2 = new LineSet(data.getLabels(), series.getValues());
            final int start = series.getValues().length - 2;

            dataset2.setDashed(new float[]{15, 10})
                    .setSmooth(true)
                    .setColor(color)
                    .setThickness(Tools.fromDpToPx(1.5f))
                    .beginAt(start > 0 ? start : 0)
                    .setGradientFill(new int[]{colorWithAlpha, Color.parseColor("#00ffffff")}, null);

            // Entry dots are added only when the data reports a short series.
            if (data.isShortSeries()) {
                dataset.setDotsRadius(Tools.fromDpToPx(2.5f))
                        .setDotsColor(0x00FFFFFF)
                        .setDotsStrokeColor(color)
                        .setDotsStrokeThickness(Tools.fromDpToPx(1.5f));

                dataset2.setDotsRadius(Tools.fromDpToPx(2.5f))
                        .setDotsColor(0x00FFFFFF)
                        .setDotsStrokeColor(color)
                        .setDotsStrokeThickness(Tools.fromDpToPx(1.5f));
            }

            // Every rebuild makes all series visible again, and each checkbox starts checked to
            // match.
            series.setVisible(true);

            chartView.addData(dataset);
            chartView.addData(dataset2);

            final AppCompatCheckBox checkBox = createCheckBox(statData, series, color);
            checkBox.setChecked(series.isVisible());


            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        chartView.dismissAllTooltips();
                        // contains is checked first so a set already on the chart is not added
                        // twice; checking any box clears the single-series selection made by long
                        // press.
                        if (isChecked) {
                            if (!chartView.getData().contains(dataset)) {
                                chartView.addData(dataset);
                            }
                            if (!chartView.getData().contains(dataset2)) {
                                chartView.addData(dataset2);
                            }
                            statData.setSelection(false, -1);
                        } else {
                            // Each series contributes two sets, so a size of 2 means this is the
                            // last visible series. The box is checked again and nothing is
                            // removed, which keeps at least one line on the chart.
                            if (chartView.getData().size() == 2) {
                                buttonView.setChecked(true);
                                return;
                            }
                            chartView.getData().remove(dataset);
                            chartView.getData().remove(dataset2);
                        }
                        series.setVisible(isChecked);
                        // Visibility is updated before computeRange, and the axis bounds and step
                        // are then rebuilt from its min and max, as at the end of populateItems.
                        statData.computeRange();
                        chartView.notifyDataUpdate();

                        int step = Tools.largestDivisor(statData.getMax() - statData.getMin());
                        if (step <= 0) {
                            step = 1;
                        }

                        chartView.setAxisBorderValues(statData.getMin(), statData.getMax(), step);
                        chartView.setStep(StatsInfo.computeStep(statData.getMin(), statData.getMax()));

                        if (chartView.getData().size() > 0) {
                            chartView.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            final int index = i;
            // Long press toggles showing only this series. The own box is checked before
            // setSelection because checking it can fire its listener, which clears the selection;
            // this order keeps the new selection. Other boxes are then unchecked while a selection
            // exists, or checked again when it is turned off, and their own listeners add or
            // remove the line sets. The index doubles as the checkbox's child position in
            // checkboxesLayout.
            checkBox.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        ((AppCompatCheckBox) checkboxesLayout.getChildAt(index)).setChecked(true);
                        statData.setSelection(!statData.hasSelection(), index);
                        for (int j = 0; j < checkboxesLayout.getChildCount(); j++) {
                            AppCompatCheckBox cb = (AppCompatCheckBox) checkboxesLayout.getChildAt(j);
                            if (j != index) {
                                if (statData.hasSelection() && statData.getSelectedIndex() != j) {
                                    cb.setChecked(false);
                                } else {
                                    cb.setChecked(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            i++;
        }
        statData.computeRange();

        // A zero or negative divisor falls back to 1 so the axis always gets a positive step.
        int step = Tools.largestDivisor(statData.getMax() - statData.getMin());
        if (step <= 0) {
            step = 1;
        }
        // Unlike the checkbox path, the upper bound is lifted to min+1 when the range is empty, so
        // min 4 and max 4 give an axis of 4..5.
        int max = statData.getMax();
        if (max <= statData.getMin()) {
            max = statData.getMin() + 1;
        }

        chartView.setAxisBorderValues(statData.getMin(), max, step);
        chartView.setStep(StatsInfo.computeStep(statData.getMin(), max));

        // The grid uses the paint prepared in initChart; the chart is shown only when at least one
        // set was added.
        chartView.setGrid(5, 0, paint)
                .setBorderSpacing(Tools.fromDpToPx(16))
                .setAxisColor(0xFFEBEDF0)
                .setAxisThickness(CommonUtils.dpToPx(1.0f))
                .setXAxis(true)
                .setYAxis(true);

        if (chartView.getData().size() > 0) {
            chartView.show();
        }

    }

    protected void setTooltipData(int index) {

        // Rebuilds and sorts the series list on each call so row i of the tooltip matches series
        // i; rows of hidden series are collapsed and keep their old text.
        ChartData statData = data.getSeriesByKey().get(statType);
        List<ChartSeries> items = new ArrayList<>(statData.getSeries().values());
        sortItems(items);

        ViewGroup root = (ViewGroup) tooltip.getChildAt(0);

        for (int i = 0; i < root.getChildCount(); i++) {
            ChartSeries series = items.get(i);
            if (series.isVisible()) {
                root.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                root.getChildAt(i).setVisibility(View.GONE);
                continue;
            }

            // Values are truncated to int before formatting, so 12.7 is shown as formatCount(12).
            int value = (int) series.getValues()[index];

            TextView name = (TextView) root.getChildAt(i).findViewById(R.id.counter);
            name.setText(String.valueOf(StatViewBase.formatCount((long) value)));
        }
    }

    /**
     * Hit test uses only the tap's x: each region is probed at its own vertical centre, so a tap
     * anywhere in an entry's column selects that entry. The entry count is taken from the first
     * region list and used for every list, and the first match wins.
     */
    private void handleTap(MotionEvent event) {
        try {

            // the chart keeps its entry regions in a private field of its superclass
            Field field = chartView.getClass().getSuperclass().getDeclaredField("mRegions");
            field.setAccessible(true);

            ArrayList<ArrayList<Region>> list = (ArrayList<ArrayList<Region>>) field.get(chartView);
            if (list != null && list.size() > 0) {
                int lists = list.size();
                int series = list.get(0).size();
                for (int j = 0; j < lists; j++) {
                    for (int i = 0; i < series; i++) {
                        Region r = list.get(j).get(i);
                        if (r.contains((int) event.getX(), r.getBounds().centerY())) {
                            // Region bounds are shifted by this view's padding before being used
                            // as the tooltip anchor.
                            Rect target = new Rect(r.getBounds().left - getPaddingLeft(), r.getBounds().top - getPaddingTop(), r.getBounds().right - getPaddingLeft(), r.getBounds().bottom - getPaddingTop());
                            showTooltip(i, target);
                            return;
                        }
                    }
                }
                // A tap that hits no entry closes open tooltips; an empty region list leaves them
                // as they are.
                chartView.dismissAllTooltips();
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggle: a second tap on the same entry closes the tooltip and clears selectedIndex instead
     * of reopening it.
     */
    private void showTooltip(int index, Rect r) {
        if (selectedIndex == index) {
            chartView.dismissAllTooltips();
            selectedIndex = -1;
            return;
        } else {
            selectedIndex = index;
        }
        // The chart's width, not the screen's, decides the side. With 200dp = 600px and a 1080px
        // chart, a tap at x 400 leaves 680px, so the tooltip opens 8dp to its right. A tap at x
        // 600 leaves 480px, so it opens 600px to the left, at x 0.
        int screenWidth = chartView.getWidth();
        chartView.dismissAllTooltips();
        setTooltipData(index);
        Rect rect = new Rect();
        int w = CommonUtils.dpToPx(200.0f);
        rect.top = CommonUtils.dpToPx(12.0f);
        if (screenWidth - r.left > w) {
            rect.left = r.left + CommonUtils.dpToPx(8.0f);
        } else {
            rect.left = r.left - w;
        }
        // The right edge is set from the tap position on both sides, and the height is a fixed
        // 300dp below the 12dp top offset.
        rect.right = r.left + CommonUtils.dpToPx(250.0f);
        rect.bottom = rect.top + CommonUtils.dpToPx(300.0f);

        tooltip.prepare(rect, 0);
        chartView.showTooltip(tooltip, false);
        // Alpha is reset to 0 after showing and then faded to 1, giving a fade-in.
        tooltip.setAlpha(0);
        ViewAnimations.fadeTo(tooltip, 1.0f);

        // A 2dp-wide dashed vertical line is added over the chart at the tapped entry, 2dp right
        // of the region's left edge. The params cast requires the chart to supply RelativeLayout
        // params.
        DashedLineView line = new DashedLineView(getContext());

        chartView.addView(line);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();

        params.height = chartView.getHeight();
        params.width = CommonUtils.dpToPx(2.0f);
        params.bottomMargin = CommonUtils.dpToPx(20.0f);
        params.topMargin = CommonUtils.dpToPx(8.0f);
        params.leftMargin = r.left + CommonUtils.dpToPx(2.0f);

    }

    private AppCompatCheckBox createCheckBox(final ChartData statData, final ChartSeries series, int color) {
        // Share is a whole-number percent of the total: a sum of 37 out of 120 gives 3700/120 =
        // 30, and a total of 0 gives 0. The share appears as a small grey second line only with
        // more than two series; otherwise the plain label is used.
        int procent = statData.getTotal() > 0 ? series.getSum() * 100 / statData.getTotal() : 0;
        CharSequence title = statData.getSeries().size() > 2 ? Html.fromHtml(series.getLabel() + "<br/><small><font color=\"#909499\">" + String.valueOf(procent) + "%") : series.getLabel();

        return addCheckbox(title, color, series.getSum());
    }

}
