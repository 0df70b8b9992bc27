/*
 * Builds one stats event as a JSON object and posts it through the stats API's trackEvents call,
 * wrapped in a one-element array. The constructor sets key2 to the event name, withKey3 can add
 * key3, and send adds the fixed platform, name and unique fields before posting.
 */
package com.vk.admin.utils;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

    private JSONObject jsonObject;

    public EventReporter(String event) {
        jsonObject = new JSONObject();
        try {
            jsonObject.put("key2", event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores data under key3 and returns this, so it can be chained before send().
     */
    public EventReporter withKey3(String key, String data) {
        try {
            jsonObject.put("key3", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void send() {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("key1", "android");
            jsonObject.put("raw_name", "vkadmin_mobile_events");
            jsonObject.put("unique", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(jsonObject);
        RequestParams params = new RequestParams();
        // The array goes out as one JSON string under "events".
        params.put("events", jsonArray.toString());
        VkApi.statsApi().trackEvents(params).send();
    }
}
