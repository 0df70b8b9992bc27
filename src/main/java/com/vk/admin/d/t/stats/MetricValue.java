/*
 * Holds one named count from a statistics block. parseJson reads it from a JSON object, and
 * DayStats also builds instances directly through setValue and setCount.
 */
package com.vk.admin.d.t.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricValue extends Attachment implements Parcelable {
    /**
     * Read from the "visitors" key by parseJson, or set directly for flat metrics.
     */
    private int count;
    private String value;
    /**
     * Set only by parseJson, since there is no setter.
     */
    private String name;

    public static MetricValue fromJson(JSONObject js) throws JSONException {
        MetricValue metricValue = new MetricValue();
        metricValue.parseJson(js);
        return metricValue;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public MetricValue() {
    }

    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public MetricValue(Parcel in) {
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        if ( js == null ) return;
        if ( js.has("response") )
            js = js.getJSONObject("response");

        // Missing keys give 0 for count and an empty string for value and name.
        this.count = js.optInt("visitors");
        this.value = js.optString("value");
        js.optString("code");
        this.name = js.optString("name");
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MetricValue> CREATOR = new Creator<MetricValue>() {
        @Override
        public MetricValue createFromParcel(Parcel source) {
            return new MetricValue(source);
        }

        @Override
        public MetricValue[] newArray(int size) {
            return new MetricValue[size];
        }
    };
}
