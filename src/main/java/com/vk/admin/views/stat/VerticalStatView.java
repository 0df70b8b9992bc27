/*
 * Builds one chart for the series stored under the current stat type. When the chart's isLoaded is
 * false, each raw series key becomes a bar row. When it is true, the keys are first grouped by
 * their non-letter part into pairs of up to two named series. A PieChartView comparing the first
 * two series names is chosen when there are at least two, and a bar chart otherwise. The action
 * button passes the same chart data to the listener.
 */
package com.vk.admin.views.stat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.R;
import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.d.t.stats.ChartData;
import com.vk.admin.d.t.stats.ChartSeries;
import com.vk.admin.utils.AdminLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerticalStatView extends StatViewBase {

    ViewGroup chartsLayout;

    public VerticalStatView(Context context) {
        super(context);
        // The layout must be inflated before bindViews and the charts_layout lookup can find their
        // views.
        inflater.inflate(R.layout.stat_vert_empty_view, this);
        bindViews();
        chartsLayout = (ViewGroup) findViewById(R.id.charts_layout);
    }

    @Override
    void buildLayout() {/*overriding StatViewBase*/}

    /**
     * Returns part as a percentage of sum, or 0 when sum is 0; e.g. 25 of 200 gives 12.5.
     */
    private double percentOf(float part, float sum) {
        if (sum == 0) return 0;
        return part * 100 / sum;
    }

    private void collectKeys(ArrayList<String> keys, Map<String, ChartSeries[]> results, ChartData chart) {
        for (String key : chart.getSeries().keySet()) {
            // The row label is the key with Latin letters, the other escaped letters, underscores
            // and semicolons removed; e.g. "male18-21" gives "18-21".
            String label = key.replaceAll("[a-zA-Z\u0430-\u044f\u0410-\u042f\u0401\u0451_\u0456\u0457\u0454\u0404I\u0407;]", "");

            ChartSeries[] items = results.get(label);
            // Start collecting series items into results array
            if (items == null) {
                items = new ChartSeries[2];
                results.put(label, items);
            }

            // Извлечение ключи для лейблов, без цифр
            String localKey = key.replaceAll("[0-9]", "")
                            .replace("-", "");

            if (!keys.contains(localKey)) keys.add(localKey);

            // Сохранение серии
            for (String key2 : chart.getSeries().keySet()) {
                if (key2.equals(key)) {
                    // Only the first two distinct series names fit the two-slot array; later ones
                    // are skipped.
                    int index = keys.indexOf(localKey);
                    if (index < items.length) items[index] = chart.getSeries().get(key2);
                }
            }
        }

        // DEBUG
        for (String key : results.keySet()) {
            // Logs each label's pair, with "?" for an empty slot.
            ChartSeries[] items = results.get(key);
            String text = "";
            if (items[0] != null) text = text + items[0].getName();
            else text = text + "?";
            text = text + "---";
            if (items[1] != null) text = text + items[1].getName();
            else text = text + "?";
            AdminLog.logInfo(text);
        }
    }

    @Override
    protected void populateItems() {
        // Чистим все данные
        chartsLayout.removeAllViews();

        // The click listener captures this chart and hands it to the listener together with
        // statType.
        final ChartData chart = data.getSeriesByKey().get(statType);
        //add action
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemSelected(statType, chart);
            }
        });
        // Получаем коллекцию ключей
        List<String> keys;
        // Пирты диаграммы для двух лейблов
        Map<String, ChartSeries[]> pie_entries = new HashMap<>();
        // лейблы диаграммы
        ArrayList<String> pie_keys = new ArrayList<>();

        if (!chart.isLoaded()) {
            keys = new ArrayList<>(chart.getSeries().keySet());

        } else {
            collectKeys(pie_keys, pie_entries, chart);
            // When loaded, the rows are the grouped labels rather than the raw keys.
            keys = new ArrayList<>(pie_entries.keySet());
        }
        // Сортировка ключей
        Collections.sort(keys);
        // Строим диаграмму
        final ChartView2 chartView;
        // The pie legend takes the first two series names, in first-seen order.
        if (chart.isLoaded() && pie_keys.size() > 1)
            chartView = new PieChartView(getContext(), ChartSeries.localize(pie_keys.get(0)),
                    ChartSeries.localize(pie_keys.get(1)));
        else chartView = new BarChartView(getContext());

        chartsLayout.addView(chartView);
        // The palette must be in place before refresh, which reads colors[0] and colors[1] for the
        // pie.
        chartView.setColors(colors);
        double maxPercent = 0;
        for (String key : keys) {
            if (!chart.isLoaded()) {
                ChartSeries series = chart.getSeriesByKey(key);
                ((BarChartView) chartView).addEntry(series.getLabel(),
                        percentOf(series.getValue(), chart.getTotal()),
                        series.getValue(), !key.equals("other") && isGeoStat());

            } else {
                ChartSeries[] items = pie_entries.get(key);

                // A missing slot leaves its percent at 0, and maxPercent follows the largest
                // percent seen so far so that bars scale to it.
                if (pie_keys.size() > 1) {
                    PieChartView pieChartView = (PieChartView) chartView;
                    double p1 = 0.0;
                    double p2 = 0.0;

                    if (items[0] != null) {
                        p1 = percentOf(items[0].getValue(), chart.getTotal());
                        if (p1 > maxPercent) {
                            maxPercent = p1;
                            pieChartView.setMaxPercent(maxPercent);
                        }
                    }

                    if (items[1] != null) {
                        p2 = percentOf(items[1].getValue(), chart.getTotal());
                        if (p2 > maxPercent) {
                            maxPercent = p2;
                            pieChartView.setMaxPercent(maxPercent);
                        }
                    }

                    pieChartView.addEntry(key, p1, p2);

                } else {
                    BarChartView barChartView = (BarChartView) chartView;
                    // With one series name, slot 0 holds that label's only series.
                    ChartSeries series = items[0];
                    barChartView.addEntry(key,
                            percentOf(series.getValue(), chart.getTotal()),
                            series.getValue(), !key.equals("other") && isGeoStat());
                }
            }
        }
        // Called after every entry is added, so dataReady and the pie's total labels reflect the
        // full data.
        chartView.refresh();
    }

    @Override
    public void setData(StatsInfo data, String statType) {
        super.setData(data, statType);
    }
}
