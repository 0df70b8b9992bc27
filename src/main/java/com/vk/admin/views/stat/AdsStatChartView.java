/*
 * Draws one ad-statistics metric as a single smoothed, gradient-filled line on the chart inherited
 * from StatChartView, with a one-row tooltip. setData stores the list and colour and records the
 * metric selector in the static chartType. prepareData then turns each AdsStatistics entry into a
 * value and a sparse x-label while tracking whole-number bounds. populateItems rebuilds the chart
 * from those arrays. Taps reach setTooltipData through the base class's handleTap and showTooltip,
 * which read the values array by entry index, so setData has to run before the chart is tapped.
 */
package com.vk.admin.views.stat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.chart.Tools;
import com.db.chart.model.LineSet;
import com.db.chart.tooltip.Tooltip;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

public class AdsStatChartView extends StatChartView {

    private float[] values;
    private String[] labels;
    private ArrayList<Attachment> items;

    /**
     * Static, so one value is shared by every instance of this class; prepareData and getChartName
     * both switch on it, with 0 clicks, 1 impressions, 2 reach, 3 CTR and 4 spent. Any other value
     * leaves every value at 0 and the name empty.
     */
    public static int chartType;
    private int color;
    /**
     * Axis bounds in whole units: maxValue is rounded up and minValue truncated, so fractional
     * values such as CTR still fall inside the range.
     */
    private int minValue, maxValue;

    @Override
    protected int getLayout() {
        // When the one-argument constructor runs, the base class's initChart inflates whatever
        // this returns, so this layout replaces the base one.
        return R.layout.ads_stat_chart_view;
    }

    public AdsStatChartView(Context context) {
        super(context);
    }

    public AdsStatChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsStatChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
    }

    /**
     * Each call recomputes both arrays and redraws the chart; items must hold AdsStatistics
     * objects, because prepareData casts every entry.
     */
    public void setData(int type, ArrayList<Attachment> items, int color) {
        this.items = items;
        this.color = color;
        AdsStatChartView.chartType = type;

        prepareData();
        populateItems();
    }

    /**
     * A null list leaves the previous arrays untouched, so populateItems redraws the old data, or
     * nothing on the first call.
     */
    private void prepareData() {
        if (items != null) {
            // Starting min just below Integer.MAX_VALUE lets the first value replace it; on an
            // empty list it stays there, and normalizeRange maps the range to 0..1.
            minValue = Integer.MAX_VALUE - 1;
            maxValue = 0;
            int count = items.size();

            labels = new String[count];
            values = new float[count];

            // Only about nine x-labels are shown: with 20 entries step is ceil(20/9.0) = 3, so
            // labels fall on entries 0, 3, 6 … 18 and the others get empty strings.
            int step = 1;
            if (count > 9) {
                step = (int) Math.ceil(count / 9.0);
            }

            int next = step;
            for (int i = 0; i < count; i++) {

                AdsStatistics adStat = (AdsStatistics) items.get(i);

                if (i == 0 || i == next) {
                    labels[i] = adStat.getShortPeriodLabel();
                    if (i == next) {
                        next += step;
                    }
                } else {
                    labels[i] = "";
                }

                float iValue = 0;
                switch (chartType) {
                    case 0://clicks
                        iValue = adStat.getClicks();
                        break;
                    case 1://impr
                        iValue = adStat.getImpressions();
                        break;
                    case 2://reach
                        iValue = adStat.getReach();
                        break;
                    case 3://ctr
                        iValue = adStat.getCtr();
                        break;
                    case 4://spent
                        iValue = (float) adStat.getSpent();
                        break;
                }
                // With values 0.4 and 2.3 this yields maxValue 3 and minValue 0.
                if (iValue > maxValue) {
                    maxValue = (int) Math.ceil(iValue);
                }
                if (iValue < minValue) {
                    minValue = (int) iValue;
                }
                values[i] = iValue;
            }
        }
    }

    @Override
    void populateItems() {
        chartView.dismiss();
        chartView.dismissAllTooltips();

        // The tooltip is rebuilt even when there is no data, so its name always follows the
        // current chartType.
        initTooltip();

        if (labels == null || values == null) {
            return;
        }
        LineSet dataset = new LineSet(labels, values);

        // Same hue at alpha 100 of 255 for the top of the fill, fading to transparent at the
        // bottom; the dots are transparent with a ring in the line colour.
        int colorWithAlpha = Color.argb(100, Color.red(color), Color.green(color),
                Color.blue(color));

        dataset.setColor(color)
                .setSmooth(true)
                .setThickness(Tools.fromDpToPx(1.5f))
                .setGradientFill(new int[]{colorWithAlpha, Color.parseColor("#00ffffff")}, null)
                .setDotsColor(0x00FFFFFF)
                .setDotsRadius(Tools.fromDpToPx(2.5f))
                .setDotsStrokeColor(color)
                .setDotsStrokeThickness(Tools.fromDpToPx(1.5f));

        chartView.addData(dataset);

        normalizeRange();

        // A zero or negative divisor is replaced by 1, so the axis call always gets a positive
        // step.
        int step = Tools.largestDivisor(maxValue - minValue);
        if (step <= 0) {
            step = 1;
        }

        chartView.setAxisBorderValues(minValue, maxValue, step);
        chartView.setStep(StatsInfo.computeStep(minValue, maxValue));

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

    /**
     * Keeps the axis range non-empty: equal bounds 5 and 5 become 5..6. The checks near
     * Integer.MAX_VALUE catch an empty list, where min stays at MAX_VALUE-1 and max at 0. The
     * first rule lifts max to MAX_VALUE, and the next two reset the range to 0..1.
     */
    private void normalizeRange() {
        if (maxValue <= minValue) {
            maxValue = minValue + 1;
        }
        if (maxValue > Integer.MAX_VALUE - 10) {
            maxValue = 1;
        }
        if (minValue > Integer.MAX_VALUE - 10) {
            minValue = 0;
        }
    }

    /**
     * Reuses one Tooltip and rebuilds its single-row contents. The container's first child is the
     * row that setTooltipData later fills with the value, so this must run before any tap.
     */
    protected void initTooltip() {
        if (tooltip == null) {
            tooltip = new Tooltip(getContext());
        }
        tooltip.removeAllViews();

        int p = CommonUtils.dpToPx(8.0f);
        LinearLayout tooltipContainer = new LinearLayout(getContext());
        tooltipContainer.setPadding(2 * p, 2 * p, p, 2 * p);
        tooltipContainer.setBackgroundResource(R.drawable.stats_tooltip_background);
        tooltipContainer.setOrientation(LinearLayout.VERTICAL);
        tooltipContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chartView.dismissAllTooltips();
            }
        });

        // The pimpochka background is tinted here with colorAt(0); setTooltipData tints it again
        // with the colour given to setData.
        int color = colorAt(0);
        View tooltipView = inflater.inflate(R.layout.chart_view_tooltip_item, null);

        tooltipView.findViewById(R.id.pimpochka).getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        TextView name = (TextView) tooltipView.findViewById(R.id.name);
        name.setText(getChartName());

        tooltipContainer.addView(tooltipView);
        tooltip.addView(tooltipContainer);
    }

    private String getChartName() {
        Context context = getContext();
        String name = "";

        switch (chartType) {
            case 0://clicks
                name = context.getString(R.string.clicks);
                break;
            case 1://impr
                name = context.getString(R.string.impressions);
                break;
            case 2://reach
                name = context.getString(R.string.reach);
                break;
            case 3://ctr
                // CTR has no string resource and is shown as a literal label.
                name = "CTR";
                break;
            case 4://spent
                name = context.getString(R.string.ads_campaign_spent);
                break;
        }
        return name;
    }

    @Override
    protected void setTooltipData(int index) {
        ViewGroup root = (ViewGroup) tooltip.getChildAt(0);
        float iValue = values[index];
        String value;
        double dValue = iValue;
        if (dValue == Math.ceil(dValue)) {
            value = String.valueOf(StatViewBase.formatCount((long) iValue));
        } else {
            value = String.format("%.02f", values[index]);
        }

        View item = root.getChildAt(0);

        TextView name = (TextView) item.findViewById(R.id.counter);
        name.setText(value);
        root.findViewById(R.id.pimpochka).getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

    }
}
