/*
 * Parses one day's statistics object into a map from block name to lists of MetricValue. Members
 * holding arrays become MetricValue lists under their own key. Plain integer members are grouped
 * into the "pageviews_visitors", "members" or "reach" block, with the key stored as the value.
 * getDay and getMetrics expose the result once parseJson has run.
 */
package com.vk.admin.d.t.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayStats extends Attachment implements Parcelable {
    /**
     * Null until parseJson runs; each call replaces it with a new map.
     */
    private Map<String, ArrayList<MetricValue>> metrics;
    private String day;

    public DayStats() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        if ( js == null ) return;
        if ( js.has("response") )
            js = js.getJSONObject("response");

        // If "day" holds a string, the loop below skips it, because only arrays and Integer values
        // become metrics.
        this.day = js.optString("day");

        metrics = new HashMap<>();
        Iterator<String> keys = js.keys();
        while( keys.hasNext() ) {
            String key = keys.next();

            // Members that are neither JSONArray nor Integer, such as strings, nested objects or
            // non-int numbers, are skipped.
            boolean isArray = js.get(key) instanceof JSONArray;
            if ( isArray ) {
                JSONArray array = js.getJSONArray(key);
                metrics.put(key, parseValues(array));
            } else {
                if ( js.get(key) instanceof Integer ) {
                    // Flat metrics
                    String blockKey = key;
                    // Any other integer key lands in "reach". For example,
                    // {"views":10,"visitors":4} gives one "pageviews_visitors" list holding views
                    // 10 and visitors 4, in key iteration order.
                    if ( key.equals("views") || key.equals("visitors") ) {
                        blockKey = "pageviews_visitors";
                    } else if ( key.equals("subscribed") || key.equals("unsubscribed") ) {
                        blockKey = "members";
                    } else {
                        blockKey = "reach";
                    }

                    ArrayList<MetricValue> values;
                    // Creates the block's list on first use and appends to it afterwards, so keys
                    // that share a block end up in one list.
                    if ( !metrics.containsKey(blockKey) ) {
                        values = new ArrayList<>();
                        metrics.put(blockKey, values);
                    } else {
                      values = metrics.get(blockKey);
                    }

                    MetricValue mv = new MetricValue();
                    mv.setValue(key);
                    mv.setCount(js.optInt(key));

                    values.add(mv);
                }
            }
        }
    }

    public Map<String, ArrayList<MetricValue>> getMetrics() {
        return metrics;
    }

    public String getDay() {
        return day;
    }

    public DayStats(Parcel in) {
    }

    /**
     * Each element must be a JSON object, or getJSONObject throws JSONException. A null array
     * yields null.
     */
    private ArrayList<MetricValue> parseValues(JSONArray array) throws JSONException {
        if ( array != null ) {
            ArrayList<MetricValue> metrics = new ArrayList<>();
            for( int i=0; i < array.length(); i++) {
                MetricValue mv = MetricValue.fromJson(array.getJSONObject(i));
                metrics.add(mv);
            }

            return metrics;
        }

        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DayStats> CREATOR = new Creator<DayStats>() {
        @Override
        public DayStats createFromParcel(Parcel source) {
            return new DayStats(source);
        }

        @Override
        public DayStats[] newArray(int size) {
            return new DayStats[size];
        }
    };
}
