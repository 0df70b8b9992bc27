/*
 * Keeps the integer counters of a JSON object as a name-to-count map and prints them back as
 * JSON-like text. parse turns a JSON string into an instance, fromJson and parseJson fill the map,
 * and toString reads it; parcelling carries no fields.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Counters extends Attachment implements Parcelable {
    private Map<String, Integer> counts;

    public Counters() {
    }

    /**
     * Returns null instead of throwing when the string is not a valid JSON object.
     */
    public static Counters parse(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Counters fromJson(JSONObject json) throws JSONException {
        Counters counters = new Counters();
        counters.parseJson(json);
        return counters;
    }

    /**
     * Key order follows the HashMap's iteration order, and a null map prints "{}". Example:
     * likes=3 and views=10 print {"likes":3,"views":10}, with the two entries in either order.
     */
    public String toString() {
        String count = "";
        count = count + "{";
        if (this.counts != null) {
            ArrayList<String> keys = new ArrayList<>(this.counts.keySet());
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.get(i);
                count = count + "\"" + key + "\":" + String.valueOf(this.counts.get(key));
                if (i != keys.size() - 1) {
                    count = count + ",";
                }
            }
        }
        return count + "}";
    }

    /**
     * Writes nothing, and the Parcel constructor reads nothing, so the two stay in step.
     */
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected Counters(Parcel in) {
    }

    public static final Creator<Counters> CREATOR = new Creator<Counters>() {
        @Override
        public Counters createFromParcel(Parcel source) {
            return new Counters(source);
        }

        @Override
        public Counters[] newArray(int size) {
            return new Counters[size];
        }
    };

    /**
     * Only values that the JSON object returns as Integer are kept; strings, nested objects and
     * decimals such as 1.5 are skipped. A fresh map replaces any earlier one on each call.
     */
    public void parseJson(JSONObject json) throws JSONException {
        JSONObject response = json;
        if (response != null) {
            if (response.has("response")) {
                response = response.getJSONObject("response");
            }
            this.counts = new HashMap();
            Iterator<String> i = response.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                try {
                    Object o = response.get(key);
                    if (o instanceof Integer) {
                        this.counts.put(key, (Integer) o);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    public int describeContents() {
        return 0;
    }
}
