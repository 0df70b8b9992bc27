/*
 * Holds the named ChartSeries of one chart, along with the overall range, selection and total
 * derived from them. Callers fill the series map through setSeries or getSeries. trimSeries or
 * assignColors then refreshes each series' range, adds its sum into total and gives it a color.
 * computeRange next derives maxValue and minValue from the visible series, and writeToParcel and
 * the Parcel constructor carry the scalar fields.
 */
package com.vk.admin.d.t.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartData extends Attachment implements Parcelable {
    /**
     * Colors are handed out in turn by assignColors. With 18 entries, the 19th series gets the
     * first color again.
     */
    private static final Integer[] COLORS = new Integer[] {
            -1092784, -12409355, -5552196, -8497214,
            -10720320, -14043402, -10044566, -14235942,
            -4342339, -1294214, -14244198, -6501275,
            -22746, -2825897, -13784, -36797,
            -7508381, -8875876
    };

    private Map<String, ChartSeries> series;
    /**
     * Starts at the int extremes, so a chart whose range was never computed or set has a max below
     * its min.
     */
    private int maxValue = Integer.MIN_VALUE;
    private int minValue = Integer.MAX_VALUE;
    private boolean hasSelection = false;
    private int selectedIndex = -1; // When hasSelection is true
    private int total = 0; // Total sum for all series
    private boolean loaded = false;

    private String title;

    /**
     * When selection is false, the index argument is ignored and selectedIndex goes back to -1.
     */
    public void setSelection(boolean selection, int index) {
        hasSelection = selection;
        if ( !selection ) {
            selectedIndex = -1;
        } else {
            selectedIndex = index;
        }
    }

    // Keeps only the 16 series with the highest average
    public void trimSeries() {
        // Only maps with more than 16 entries are trimmed; smaller ones go straight to
        // assignColors.
        if ( series.size() > 16 ) {
            ArrayList<ChartSeries> ss = new ArrayList<>(series.values());
            // Sorts by getAverage in descending order, so averages 5, 9 and 2 come out as 9, 5, 2
            // and the first 16 after sorting are kept.
            Collections.sort(ss, new Comparator<ChartSeries>() {
                @Override
                public int compare(ChartSeries o1, ChartSeries o2) {
                    return o2.getAverage() - o1.getAverage();
                }
            });

            // Clears the map in place and refills it, so any other holder of the same map sees the
            // trimmed set.
            series.clear();

            int i = 0;
            while ( i < 16 ) {
                ChartSeries cs = ss.get(i);
                series.put(cs.getKey(), cs);
                i++;
            }
        }

        // Runs for trimmed and untrimmed maps alike, giving every remaining series its range and
        // color.
        assignColors();
    }

    /**
     * Returns the length of the first series the map yields and assumes all series share one point
     * count. Returns 0 when the map is null or empty.
     */
    public int getPointCount() {
        if ( series != null ) {
            ArrayList<ChartSeries> seria = new ArrayList<>(getSeries().values());
            if ( seria.size() > 0 ) {
                return seria.get(0).getValues().length;
            }
        }

        return 0;
    }

    public Map<String, ChartSeries> getSeries() {
        // Creates the map lazily so callers can put series into it before setSeries is ever
        // called.
        if ( series == null ) series = new HashMap<>();
        return series;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getTotal() {
        return total;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasSelection() {
        return hasSelection;
    }

    /**
     * series must be non-null here. The loop walks a snapshot of the keys, so colors follow the
     * map's key order.
     */
    public void assignColors() {
        int i = 0;
        for (String k : new ArrayList<>(series.keySet())) {
            ChartSeries s = getSeriesByKey(k);
            // Each series' min and max are refreshed first, so a later computeRange on the chart
            // sees current values.
            s.computeRange();

            // total is only added to here and never reset. For example, sums 3 and 4 give 7 after
            // one call and 14 after two.
            total += s.getSum();

            s.setId(COLORS[i]);

            i++;
            // Wraps the index so the colors repeat in palette order.
            if ( i >= COLORS.length ) i = 0;
        }
    }

    public void computeRange() {
        // Starts from 0xc0000000 (-1073741824) and 0x3fffffff (1073741823). If no series is
        // visible, these values stay and max ends below min.
        int max = 0xc0000000;
        int min = 0x3fffffff;

        for (ChartSeries s : new ArrayList<>(series.values())) {
            // Because hidden series take no part in the range, changing a series' visibility needs
            // another computeRange call.
            if ( !s.isVisible() ) continue; // Hidden

            // The float bounds are cast to int, which drops any fraction toward zero, so 7.9
            // becomes 7.
            if ( s.getMax() > max ) max = (int) s.getMax();
            if ( s.getMin() < min ) min = (int) s.getMin();
        }

        maxValue = max;
        minValue = min;
    }

    public ChartData() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match ChartData(Parcel).
        dest.writeInt(this.maxValue);
        dest.writeInt(this.minValue);
        dest.writeString(this.title);
        dest.writeByte((byte) (this.hasSelection ? 1 : 0));
        dest.writeInt(this.selectedIndex);
        dest.writeInt(this.total);
    }

    public void setSeries(Map<String, ChartSeries> series) {
        this.series = series;
    }

    public ChartSeries getSeriesByKey(String k) {
        return series.get(k);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    protected ChartData(Parcel in) {
        this.maxValue = in.readInt();
        this.minValue = in.readInt();
        this.title = in.readString();
        this.hasSelection = in.readByte() != 0;
        this.selectedIndex = in.readInt();
        this.total = in.readInt();
    }

    @Override
    public String getTitle() {
        return null;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        if ( js == null ) return;
        if ( js.has("response") )
            js = js.getJSONObject("response");
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChartData> CREATOR = new Creator<ChartData>() {
        @Override
        public ChartData createFromParcel(Parcel source) {
            return new ChartData(source);
        }

        @Override
        public ChartData[] newArray(int size) {
            return new ChartData[size];
        }
    };

    public int getMax() {
        return maxValue;
    }

    public int getMin() {
        return minValue;
    }
}
