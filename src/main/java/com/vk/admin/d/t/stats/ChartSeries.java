/*
 * Holds one line or slice of a chart. It keeps a fixed-size float array of points, a sum the
 * caller accumulates through addToSum or setSum, the min and max that computeRange finds, a color
 * id assigned by ChartData, and a display label. The label is chosen once in the constructor,
 * either from the given label or by mapping known keys to app strings, with a fallback to the
 * unknown string. getName, getValue and getCount are other names for key and sum.
 */
package com.vk.admin.d.t.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartSeries extends Attachment implements Parcelable {
    // Sum over all points
    private int sum = 0;
    /**
     * min and max start at the float forms of the int extremes and keep them until computeRange
     * runs.
     */
    private float min = 0x7fffffff;
    private float max = 0x80000000;
    /**
     * Allocated by the main constructor with every point at 0; callers write into the array that
     * getValues returns.
     */
    private float values[];
    private int id; // Color
    private String key;
    private String label;
    private boolean visible = true;

    /**
     * size sets the number of points. series becomes the key, which is used for the label lookup
     * and is the key ChartData stores the series under when trimming.
     */
    public ChartSeries(int size, String series, String lbl) {
        values = new float[size];

        key = series;
        if ( lbl != null && lbl.length() > 0 ) {
            label = lbl;
        } else {
            resolveLabel();
        }
        // A label that comes out null, empty or "0", whether given or resolved, falls back to the
        // unknown string.
        if ( label == null || label.length() == 0 || label.equals("0") ) {
            label = App.getInstance().getString(R.string.unknown);
        }
    }

    /**
     * Checks "f;" before "m;", so a key containing both maps to the women string. Any other key is
     * returned unchanged.
     */
    public static String localize(String key) {
        if ( key.contains("f;") )
            return App.getInstance().getString(R.string.women);
        else if ( key.contains("m;") )
            return App.getInstance().getString(R.string.men);

        return key;
    }

    private void resolveLabel() {
        String tail;
        // Prefixed keys keep their tail, so "m;18-21" becomes the men string followed by ",
        // 18-21".
        if ( key.startsWith("f;")) {
            tail = key.substring(2);
            label = App.getInstance().getString(R.string.women) + ", " + tail;
        } else if ( key.startsWith("m;")) {
            tail = key.substring(2);
            label = App.getInstance().getString(R.string.men) + ", " + tail;
        } else if ( key.equals("f") ) {
            label = App.getInstance().getString(R.string.women);
        } else if ( key.equals("m") ) {
            label = App.getInstance().getString(R.string.men);
        } else if ( key.equals("45-100") ) {
            // The 45-100 age bucket is shown as open-ended.
            label = "45+";
        } else if ( key.equals("views") ) {
            label = App.getInstance().getString(R.string.pageviews);
        } else if ( key.equals("visitors") ) {
            label = App.getInstance().getString(R.string.unique_visitors);
        } else if ( key.equals("unsubscribed")) {
            label = App.getInstance().getString(R.string.lost_members);
        } else if ( key.equals("subscribed")) {
            label = App.getInstance().getString(R.string.new_members);
        } else if ( key.equals("reach")) {
            label = App.getInstance().getString(R.string.full_coverage);
        } else if ( key.equals("reach_subscribers")) {
            label = App.getInstance().getString(R.string.followers_reach);
        } else if ( key.equals("other") ) {
            label = App.getInstance().getString(R.string.chart_others);
        } else {
            // Any other key is shown as it is.
            label = key;
        }
    }

    public void computeRange() {
        float vmin = 0x7fffffff;
        float vmax = 0x80000000;

        // With an empty array the loop never runs, and min and max keep their starting extremes.
        for(float val: values) {
            if ( val > vmax ) vmax = val;
            if ( val < vmin ) vmin = val;
        }

        min = vmin;
        max = vmax;
    }

    /**
     * Uses the sum, not the points, with integer division: a sum of 10 over 4 points gives 2.
     * ChartData.trimSeries ranks series by this value.
     */
    public int getAverage() {
        if ( values.length > 0 ) {
            return sum / values.length;
        } else {
            return 0;
        }
    }

    public int getId() {
        return id;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public int getSum() {
        return sum;
    }

    public float[] getValues() {
        return values;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public void addToSum(int value) {
        sum += value;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        if ( js == null ) return;
        if ( js.has("response") )
            js = js.getJSONObject("response");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ChartSeries(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChartSeries> CREATOR = new Creator<ChartSeries>() {
        @Override
        public ChartSeries createFromParcel(Parcel source) {
            return new ChartSeries(source);
        }

        @Override
        public ChartSeries[] newArray(int size) {
            return new ChartSeries[size];
        }
    };

    public String getName() {
        return key;
    }

    /**
     * The sum over all points.
     */
    public int getValue() {
        return sum;
    }

    /**
     * Returns the same value as getValue and getSum.
     */
    public int getCount() {
        return sum;
    }
}
