/*
 * Shows one statistics section of a group as a line chart that overlays two date ranges. The
 * ChartData handed to open() (field compareStats) is drawn in colour, and the data fetched for
 * compareFrom..compareTo (statsData, the local base in buildCharts) is drawn grey and dashed.
 * open() puts the ChartData in ItemCache and sets the static range fields, then starts
 * WrapperActivity; onCreateView reads it back and either opens showPeriodPicker or redraws from a
 * statsData already loaded. A picked range goes through loadStatistics, and its result is drawn
 * only if its label count matches the passed data's point count. onCloseRequested makes every
 * passed series visible again and clears statsData.
 */
package com.vk.admin.fragments;

import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.tooltip.Tooltip;
import com.db.chart.view.LineChartView;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.d.t.stats.ChartData;
import com.vk.admin.d.t.stats.ChartSeries;
import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DateRangePicker;
import com.vk.admin.utils.ViewAnimations;
import com.vk.admin.views.InselLayoutBlock;
import com.vk.admin.views.MyTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class StatisticsCompareFragment extends BaseFragment {

    /**
     * Static, so these survive the fragment being recreated and are shared with open(); the
     * one-week default is computed once, when the class is first loaded.
     */
    private static long compareFrom = System.currentTimeMillis() - (long) DateUtils.WEEK_IN_MILLIS;
    private static long compareTo = System.currentTimeMillis();
    /**
     * Bounds of the range that goes with the data passed to open(); they are used only in the
     * caption text and as an argument to the picker.
     */
    private static long baseFrom, baseTo;

    /**
     * Static and nullable: null means nothing has been loaded for the current range, which makes
     * onCreateView open the picker and makes cancelling the picker finish the activity.
     */
    private static StatsInfo statsData;
    /**
     * Comes from ItemCache rather than the arguments; every method that reads it assumes
     * onCreateView found it, except showPeriodPicker, which returns early when it is null.
     */
    private ChartData compareStats;
    protected ProgressBar progressBar;
    private LinearLayout chartsLayout;
    private long groupId;
    /**
     * Only the statsData section whose key equals this value is charted; buildCharts skips every
     * other key.
     */
    private String statsKey = "";

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    /**
     * Sends compareFrom..compareTo as yyyy-MM-dd strings, formatted in the device's default time
     * zone, so only the calendar day of each bound reaches the request.
     */
    private void loadStatistics() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        Calendar calc = Calendar.getInstance();
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");

        calc.setTimeInMillis(compareFrom);
        params.put("date_from", simpleDate.format(calc.getTime()));
        calc.setTimeInMillis(compareTo);
        params.put("date_to", simpleDate.format(calc.getTime()));
        VkApi.executeApi().getGroupStats(params)
                .execute(new ApiCallback2() {
                    @Override
                    public void onStart() {
                        // Slides the old charts away while the request runs; buildCharts slides
                        // the layout back in.
                        ViewAnimations.slideTo(chartsLayout, 0);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        Answers.getInstance().logCustom(new CustomEvent("Group statistics compare"));
                        statsData = StatsInfo.fromWrapper(response);
                        progressBar.setVisibility(View.GONE);
                        // The fetched labels are plotted against the passed series, so both must
                        // have the same length. For example, 7 base points against 6 fetched
                        // labels is rejected. statsData is reset to null so that cancelling the
                        // reopened picker closes the screen.
                        if (statsData.getLabels().length != compareStats.getPointCount()) {
                            Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
                            showPeriodPicker();
                            statsData = null;
                        } else buildCharts();
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // A network failure reopens the picker so the user can retry or cancel.
                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
                        showPeriodPicker();
                    }
                });
    }

    /**
     * Builds a 64×26 dp tooltip whose pivot is at its horizontal centre (32 dp) and 16 dp down, so
     * the 150 ms fade-and-scale animations grow from and shrink to that point.
     */
    private Tooltip createTooltip() {
        Tooltip tip = new Tooltip(getActivity(), R.layout.chart_tooltip, R.id.value);
        tip.setEnterAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 1),
                              PropertyValuesHolder.ofFloat(View.SCALE_Y, 1),
                              PropertyValuesHolder.ofFloat(View.SCALE_X, 1))
                .setDuration(150);
        tip.setExitAnimation(PropertyValuesHolder.ofFloat(View.ALPHA, 0),
                             PropertyValuesHolder.ofFloat(View.SCALE_Y, 0),
                             PropertyValuesHolder.ofFloat(View.SCALE_X, 0))
                .setDuration(150);

        tip.setPivotX(Tools.fromDpToPx(64) / 2);
        tip.setPivotY(Tools.fromDpToPx(16));
        tip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);
        tip.setDimensions((int) Tools.fromDpToPx(64), (int) Tools.fromDpToPx(26));
        return tip;
    }

    /**
     * Each rejected range shows a toast and calls this method again, so the picker keeps coming
     * back until a valid range is picked or it is cancelled. A valid range is at least one day
     * long and at most 360 days long. For example, two picks 12 hours apart give too_short_period.
     * The passed point count is handed to the picker with the start values.
     */
    private void showPeriodPicker() {
        if (compareStats == null) return;

        DateRangePicker picker = new DateRangePicker(getActivity(), compareFrom, baseFrom,
                                                     compareStats.getPointCount(), new DateRangePicker.DateRangeListener() {
            @Override
            public void onRangeSelected(long from, long to) {
                if (to < from) {
                    Toast.makeText(getActivity(), R.string.end_date_must_be_bigger, Toast.LENGTH_SHORT).show();
                    showPeriodPicker();

                } else if (to - from < DateUtils.DAY_IN_MILLIS) {
                    Toast.makeText(getActivity(), R.string.too_short_period, Toast.LENGTH_SHORT).show();
                    showPeriodPicker();
                } else if (to - from > (long) DateUtils.DAY_IN_MILLIS * 360) {
                    Toast.makeText(getActivity(), R.string.too_long_period, Toast.LENGTH_SHORT).show();
                    showPeriodPicker();
                } else {
                    // Only a valid range replaces the static bounds, so the next opening of the
                    // picker starts from it.
                    compareFrom = from;
                    compareTo = to;
                    loadStatistics();
                }
            }

            @Override
            public void onReset() {

            }

            @Override
            public void onCancel2() {
                // Cancelling before any data has loaded leaves nothing to show, so the whole
                // activity is finished.
                if (statsData == null) getActivity().finish();
            }
        });
        picker.show2();
    }

    /**
     * Rebuilds the chart block for the statsKey section. It adds the caption comparing the two
     * ranges, a radio group with one button per series pair, and a chart that starts with the
     * first pair. The series' visible flags and the chart's axes are then driven by the radio
     * listeners.
     */
    private void buildCharts() {
        chartsLayout.removeAllViews();
        ViewAnimations.slideTo(chartsLayout, 1f);

        ArrayList<String> keys = new ArrayList<>(statsData.getSeriesByKey().keySet());
        LayoutInflater lInflater = LayoutInflater.from(getActivity());
        for (final String key : keys) {
            if (!key.equals(statsKey)) continue;
            InselLayoutBlock block = new InselLayoutBlock(getActivity());
            String title = GroupStatsFragment.localizeSection(key);
            block.setTitle(title);
            View chartView = lInflater.inflate(R.layout.chart_view, null);
            final GridLayout grid = (GridLayout) chartView.findViewById(R.id.grid);
            TextView tvDate = new MyTextView(getActivity());
            tvDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_primary_medium));
            SimpleDateFormat simpleDate = new SimpleDateFormat("dd MMM yyyy");
            tvDate.setText(String.format(getString(R.string.comparing_periods),
                                         simpleDate.format(new Date(baseFrom)),
                                         simpleDate.format(new Date(baseTo)),
                                         simpleDate.format(new Date(compareFrom)),
                                         simpleDate.format(new Date(compareTo))
            ));
            grid.addView(tvDate);
            final RadioGroup group = new RadioGroup(getActivity());
            group.setOrientation(LinearLayout.VERTICAL);
            grid.addView(group);
            grid.setColumnCount(1);

            final LineChartView line = (LineChartView) chartView.findViewById(R.id.chart);
            final ChartData base = statsData.getSeriesByKey().get(key);
            // Range must be current before the min/max values are read for the axes below.
            base.computeRange();

            //sorting series by average
            ArrayList<ChartSeries> sortedSeries = new ArrayList<>(compareStats.getSeries().values());
            Collections.sort(sortedSeries, new Comparator<ChartSeries>() {
                @Override
                public int compare(ChartSeries left, ChartSeries right) {
                    return right.getAverage() - left.getAverage();
                }
            });

            line.setTooltips(createTooltip());
            // Counts only pairs that pass both skip checks, so each pair's index equals its radio
            // button's position in the group. The listener depends on this when it compares child
            // indices.
            int countId = 0;
            for (String seriesKey : new ArrayList<>(compareStats.getSeries().keySet())) {
                final ChartSeries baseSeries = base.getSeriesByKey(seriesKey);
                final ChartSeries compareSeries = compareStats.getSeriesByKey(seriesKey);
                // A series missing from the fetched data, or one whose value count differs from
                // the label count, gets no line and no radio button.
                if (baseSeries == null) continue;
                String[] labels = statsData.getLabels();
                float[] values = baseSeries.getValues();
                if (labels.length != values.length) continue;
                final LineSet baseLineSet = new LineSet(labels, values);
                baseLineSet.setColor(0xffBBBBBB)
                        .setSmooth(true)
                        .setThickness(Tools.fromDpToPx(1.5f));
                if (statsData.isShortSeries()) {
                    baseLineSet.setDotsRadius(CommonUtils.dpToPx(2.5f));
                    baseLineSet.setDotsColor(0xffBBBBBB);
                }
                baseLineSet.setDashed(new float[]{10, 10});
                // Only the first kept pair is drawn at first; the others are drawn when their
                // radio button is checked.
                if (countId == 0)
                    line.addData(baseLineSet);
                baseSeries.setVisible(countId == 0);

                // The series id is used directly as an ARGB colour for the line, its dots, the
                // radio text and the checked tint.
                final int color = compareSeries.getId();
                final LineSet lineSet = new LineSet(statsData.getLabels(), compareSeries.getValues());
                lineSet.setColor(color)
                        .setSmooth(true)
                        .setThickness(Tools.fromDpToPx(1.5f));
                if (statsData.isShortSeries()) {
                    lineSet.setDotsRadius(CommonUtils.dpToPx(2.5f));
                    lineSet.setDotsColor(color);
                }
                if (countId == 0)
                    line.addData(lineSet);
                compareSeries.setVisible(countId == 0);

                final AppCompatRadioButton radio = new AppCompatRadioButton(getActivity());
                // Each series' share of its own dataset's total, truncated to a whole percent. For
                // example, a sum of 250 out of 1000 gives 25. The passed data's share comes first
                // in the label and the fetched data's share second.
                final int lengthPercent = (int) (compareSeries.getSum() * 100 / compareStats.getTotal());
                final int lengthPercent2 = (int) (baseSeries.getSum() * 100 / base.getTotal());
                radio.setTextColor(color);
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                };
                int[] colors = new int[]{
                        Color.GRAY,
                        color
                };
                radio.setSupportButtonTintList(new ColorStateList(states, colors));
                group.addView(radio);
                if (countId == 0)
                    radio.setChecked(true);
                String label = compareSeries.getLabel();
                String checkedLabel = label + " ( " + lengthPercent + "% / " + Html.fromHtml("<font color=#bbbbbb>" + lengthPercent2 + "%</font>") + ")";
                radio.setText(checkedLabel);
                // The listener below keeps final copies of the chart, the fetched section, this
                // pair's index and the group.
                final LineChartView chart = line;
                final ChartData base_ = base;
                final int checkId = countId;
                final RadioGroup _group = group;
                // Checking a button records its index as the selection and replaces the chart's
                // data with this pair. Unchecking is undone when the chart holds a single dataset.
                // In both remaining cases, the pair's visibility is updated, both ranges are
                // recomputed, and the y axis is rebuilt from this pair's extremes.
                radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
                        chart.dismissAllTooltips();
                        if (isChecked) {
                            base_.setSelection(true, checkId);
                            chart.getData().clear();
                            chart.getData().add(baseLineSet);
                            chart.getData().add(lineSet);

                            // Syncs the other buttons with the recorded selection: while one is
                            // set, every button except the selected index is unchecked.
                            for (int i = 0; i < _group.getChildCount(); i++) {
                                AppCompatRadioButton otherRadio = (AppCompatRadioButton) _group.getChildAt(i);
                                if (i == checkId) continue;
                                if (base_.hasSelection() && base_.getSelectedIndex() != i)
                                    otherRadio.setChecked(false);
                                else otherRadio.setChecked(true);
                            }
                        } else {
                            if (chart.getData().size() == 1) {
                                radioButton.setChecked(true);
                                return;
                            }
                        }
                        compareSeries.setVisible(isChecked);
                        baseSeries.setVisible(isChecked);
                        base_.computeRange();
                        compareStats.computeRange();
                        chart.notifyDataUpdate();
                        int max = 0, min = 0;
                        // Axis bounds span both lines of the pair. For example, passed max 120/min
                        // 10 and fetched max 90/min 5 give min 5, max 120.
                        max = compareSeries.getMax() > baseSeries.getMax() ?
                              (int) compareSeries.getMax() : (int) baseSeries.getMax();
                        min = compareSeries.getMin() < baseSeries.getMin() ?
                              (int) compareSeries.getMin() : (int) baseSeries.getMin();
                        int step = Tools.largestDivisor(max - min);
                        // Keeps the step positive, for example when max equals min and the span is
                        // zero.
                        if (step <= 0) step = 1;
                        chart.setAxisBorderValues(min, max, step);
                        int step_ = StatsInfo.computeStep(min, max);
                        chart.setStep(step_);
                        chart.show();
                    }
                });
                countId++;
            }

            LineChartView chart = line;
            Paint gridPaint = new Paint();
            // Grid lines are black at 0x20 alpha, with 10 px dashes and 15 px gaps.
            gridPaint.setColor(Color.parseColor("#20000000"));
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setAntiAlias(true);
            gridPaint.setStrokeWidth(Tools.fromDpToPx(.75f));
            gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 15}, 0));

            compareStats.computeRange();
            base.computeRange();
            // The initial y range covers both datasets as a whole, not just the first pair.
            int maxY = compareStats.getMaxValue() > base.getMaxValue() ?
                       compareStats.getMaxValue() : base.getMaxValue();
            int minY = compareStats.getMinValue() < base.getMinValue() ?
                       compareStats.getMinValue() : base.getMinValue();

            int step = StatsInfo.computeStep(minY, maxY);
            while ((maxY - minY) % step != 0) maxY--;
            if (maxY <= minY) maxY = minY + 1;
            // One grid column more than the label count, with 5 grid rows.
            chart.setGrid(5, statsData.getLabelCount() + 1, gridPaint)
                    .setBorderSpacing(Tools.fromDpToPx(16))
                    .setAxisBorderValues(minY, maxY)
                    .setStep(step)
                    .setLabelsColor(ContextCompat.getColor(getActivity(), R.color.text_secondary))
                    .setXAxis(false)
                    .setYAxis(false);
            chart.show();
            block.addView(chartView);
            chartsLayout.addView(block);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_linear_layout, container, false);
        CommonUtils.applyToolbarStyleToView(view, this);
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setToolbar((Toolbar) view.findViewById(R.id.toolbar));
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        CommonUtils.tintProgressBar(progressBar);
        chartsLayout = (LinearLayout) view.findViewById(R.id.layout);

        // On first creation, the entry written by open() is moved to a second key. A recreated
        // fragment, such as after rotation, then still finds the data under that key.
        if (ItemCache.getInstance().getItemCache().containsKey("stats_compare_object")) {
            compareStats = (ChartData) ItemCache.getInstance().getItemCache().get("stats_compare_object");
            ItemCache.getInstance().getItemCache().remove("stats_compare_object");
            ItemCache.getInstance().getItemCache().put("stats_compare_object_new", compareStats);
        } else
            compareStats = (ChartData) ItemCache.getInstance().getItemCache().get("stats_compare_object_new");

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.compare_periods);

        if (getArguments() != null) {
            groupId = getArguments().getLong("group_id");
            statsKey = getArguments().getString("key");
        }
        inflateToolbarMenu(R.menu.group_stats);

        // A statsData still held in the static field is redrawn without a new request.
        if (statsData == null)
            showPeriodPicker();
        else buildCharts();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The calendar item reopens the picker; every item is reported as handled.
        if (item.getItemId() == R.id.calendar) {
            showPeriodPicker();
        }
        return true;
    }

    @Override
    public boolean onCloseRequested() {
        // buildCharts and the listeners change the visible flags of the passed series. Here they
        // are all set back to visible and the range is recomputed, so the ChartData left in
        // ItemCache shows all its series again.
        if (compareStats != null) {
            for (String key : compareStats.getSeries().keySet())
                ((ChartSeries) compareStats.getSeries().get(key)).setVisible(true);
            compareStats.computeRange();
        }
        // Clearing the static data makes the next opening of this screen ask for a period instead
        // of redrawing old results.
        statsData = null;
        return true;
    }

    /**
     * Stores the base bounds and a default comparison range with as many days as there are points.
     * For example, with 7 points, the range starts 6 days before from and ends one day after from.
     * The ChartData goes through ItemCache instead of the intent, and the group id and key go
     * through the intent.
     */
    public static void open(ChartData compareStats, String key, long groupId, long from, long to, Context context) {
        final Intent intent = new Intent(context, WrapperActivity.class);
        intent.putExtra("fragment_id", 56);
        ItemCache.getInstance().getItemCache().put("stats_compare_object", compareStats);
        intent.putExtra("group_id", groupId);
        intent.putExtra("key", key);
        baseFrom = from;
        baseTo = to;
        compareFrom = from - (compareStats.getPointCount() - 1) * DateUtils.DAY_IN_MILLIS;
        compareTo = compareFrom + compareStats.getPointCount() * DateUtils.DAY_IN_MILLIS;
        context.startActivity(intent);
    }

}
