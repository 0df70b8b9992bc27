/*
 * Turns a daily stats response into chart data. Each metric key becomes one ChartData, holding one
 * ChartSeries per metric value with one number per day. The days are reversed after parsing; then
 * the series are filled, minor series are merged into "other", and axis labels are built once and
 * cached. getLabels and isShortSeries read stats, so they need a prior parseJson with a "stats"
 * array. Posts are parsed on their own into a WallPost list.
 */
package com.vk.admin.ads.details;

import com.db.chart.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.d.t.stats.ChartData;
import com.vk.admin.d.t.stats.ChartSeries;
import com.vk.admin.d.t.stats.DayStats;
import com.vk.admin.d.t.stats.MetricValue;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.WallPost;

public class StatsInfo extends Attachment {
    /**
     * DayStats in the reverse of the response order; each day's index is also its slot in every
     * series.
     */
    private ItemList stats;
    private ItemList posts;
    /**
     * Cached after the first getLabels call; labelCount is only incremented there.
     */
    private String[] labels;
    private int labelCount = 0;

    private Map<String, ChartData> seriesByKey;
    /**
     * Metric keys in order of first appearance across days.
     */
    private ArrayList<String> keys = new ArrayList<>();

    /**
     * Takes the step from Tools.largestDivisor; if that gives more than 10 steps over the range, a
     * third of the range is used instead, unless that third is 0 (a range under 3), in which case
     * the divisor's step is kept.
     */
    public static int computeStep(int min, int max) {
        int range = max - min;
        int step = Tools.largestDivisor(range);
        if (range / step > 10) {
            int third = range / 3;
            if (third > 0) return third;
        }
        return step;
    }

    public String[] getLabels() {
        if (labels == null) {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat resultDate = new SimpleDateFormat("dd.MM");

            labels = new String[stats.getItems().size()];

            // Labels at most about every eighth day: with 20 days the step is ceil(2.5) = 3, so
            // days 0, 3, 6, 9, 12, 15 and 18 are labelled (7 labels) and the rest get empty
            // strings.
            int step = 1;
            if (labels.length > 8) {
                step = (int) Math.ceil(labels.length / 8.0);
            }
            int next = step;

            for (int j = 0; j < stats.getItems().size(); j++) {
                DayStats stat = (DayStats) stats.getItems().get(j);

                try {
                    // the first and last days are only checked to be parseable
                    if (j == 0) {
                        s.parse(stat.getDay()).getTime();
                    } else if (j == labels.length - 1) {
                        s.parse(stat.getDay()).getTime();
                    }

                    // The first day is always labelled; after each labelled slot, next moves on by
                    // step.
                    if (j == 0 || j == next) {
                        Date d = s.parse(stat.getDay());

                        labels[j] = resultDate.format(d);

                        labelCount++;

                        if (j == next) {
                            next += step;
                        }
                    } else {
                        labels[j] = "";
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return labels;
    }


    public Map<String, ChartData> getSeriesByKey() {
        return seriesByKey;
    }

    public ItemList getPosts() {
        return posts;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isShortSeries() {
        // True for 15 days or fewer.
        return stats.getItems().size() <= 15;
    }

    private static boolean isSexAge(String key) {
        return key.equals("sex_age");
    }

    private static boolean isRegularStatKey(String key) {
        return !(isSexAge(key) || key.equals("age"));
    }

    /**
     * For each key, sorts the series by sum, largest first. A regular key with more than 6 series
     * keeps the top 5 and folds the rest into one "other" series; 8 series become 5 plus "other",
     * while exactly 6 are left as they are. "sex_age" and "age" are never merged. Only "sex_age"
     * charts are marked loaded, then every chart is trimmed and its range computed.
     */
    private void mergeMinorStats() {
        ArrayList<String> tmpKeys = new ArrayList<>(seriesByKey.keySet());
        for (String key : tmpKeys) {
            ChartData data = seriesByKey.get(key);
            List<ChartSeries> list = new ArrayList<>(data.getSeries().values());

            Collections.sort(list, new Comparator<ChartSeries>() {

                @Override
                public int compare(ChartSeries o1, ChartSeries o2) {
                    // Subtracting o1 from o2 orders the series by descending sum.
                    return o2.getSum() - o1.getSum();
                }
            });

            if (isRegularStatKey(key) &&
                    list.size() > 6) { // keep the top 5, merge the rest into "other"
                // Every series of a key has one value per day, so the first series gives the
                // length for the sum.
                int valueCount = list.get(0).getValues().length;
                ChartSeries serie = new ChartSeries(valueCount, "other", null);
                for (int i = 5; i < list.size(); i++) {
                    ChartSeries currentSerie = list.get(i);
                    for (int j = 0; j < valueCount; j++) {
                        serie.getValues()[j] += currentSerie.getValues()[j];
                    }
                    serie.setSum(serie.getSum() + currentSerie.getSum());
                }
                serie.computeRange();
                // subList is a view of list; adding to it appends after the top five, so result
                // holds the six series used to rebuild the map.
                List<ChartSeries> result = list.subList(0, 5);
                result.add(serie);
                Map<String, ChartSeries> newSeries = new HashMap<>();
                for (ChartSeries part : result) {
                    newSeries.put(part.getKey(), part);
                }
                data.setSeries(newSeries);
            }
            data.setLoaded(isSexAge(key));
            data.trimSeries();
            data.computeRange();
        }
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            // Accepts either the whole API envelope or its inner "response" object.
            if (jsonObject.has("response")) {
                jsonObject = jsonObject.getJSONObject("response");
            }

            Object statsObj = jsonObject.opt("stats");
            if (statsObj != null && statsObj instanceof JSONArray) {
                stats = new ItemList(DayStats.class);
                stats.parseJson((JSONArray) statsObj);
                // Reversed before the series are filled, so the value at index i belongs to the
                // day at reversed position i.
                Collections.reverse(stats.getItems());

                seriesByKey = new HashMap<>();
                for (int i = 0; i < stats.getItems().size(); i++) {
                    DayStats day = (DayStats) stats.getItems().get(i);

                    ArrayList<String> arrayList = new ArrayList<>(day.getMetrics().keySet());
                    for (String key : arrayList) { // one chart per metric key
                        ChartData chartData;
                        // The new chart is only stored here; it is fetched again from the map in
                        // the loop below.
                        if (!seriesByKey.containsKey(key)) {
                            chartData = new ChartData();
                            seriesByKey.put(key, chartData);
                        }
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }

                        // The raw double cast lets the metric list be read as MetricValue items
                        // without a checked conversion.
                        ArrayList<MetricValue> arrayList2 = (ArrayList<MetricValue>) (ArrayList) day.getMetrics().get(key);
                        for (MetricValue part : arrayList2) {  // one series per value of the metric
                            ChartData seriesData = seriesByKey.get(key);
                            ChartSeries series;
                            if (!seriesData.getSeries().containsKey(part.getValue())) {
                                // Each series is sized to the number of days, so one value slot
                                // exists per day.
                                series = new ChartSeries(stats.getItems().size(), part.getValue(), part.getName());
                                seriesData.getSeries().put(part.getValue(), series);
                            } else {
                                series = seriesData.getSeries().get(part.getValue());
                            }

                            // Minimum and maximum span every value of the key, across all its
                            // series and days.
                            if (part.getCount() > seriesData.getMaxValue()) {
                                seriesData.setMaxValue(part.getCount());
                            }
                            if (part.getCount() < seriesData.getMinValue()) {
                                seriesData.setMinValue(part.getCount());
                            }

                            series.getValues()[i] = part.getCount();
                            series.addToSum(part.getCount());
                        }
                    }
                }
                mergeMinorStats();

                // Called here so labels and labelCount are ready as soon as parsing ends.
                getLabels();
            }

            Object postsObj = jsonObject.opt("posts");
            if (postsObj != null && postsObj instanceof JSONArray) {
                // posts stays null when "posts" is missing, not an array, or empty.
                if (((JSONArray) postsObj).length() > 0) {
                    posts = new ItemList(WallPost.class);
                    posts.parseJson((JSONArray) postsObj);
                }
            }
        }
    }

    /**
     * Only casts the parser, which must already be a parsed StatsInfo.
     */
    public static StatsInfo fromWrapper(ApiResponse wrapper) {
        StatsInfo statsInfo = (StatsInfo) wrapper.parser;
        return statsInfo;
    }

    @Override
    public String getTitle() {
        return null;
    }

}
