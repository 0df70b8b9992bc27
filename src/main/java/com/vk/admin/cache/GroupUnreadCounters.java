/*
 * Stores unread counters per group, keyed by group id and then by counter name, and filled from a
 * JSON object with an "items" array or by setUnreadCount. A lookup that misses either key returns
 * 0.
 */
package com.vk.admin.cache;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import com.vk.admin.model.Attachment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class GroupUnreadCounters extends Attachment{

    /**
     * The outer key is the group id; the inner key is a counter name such as "unread_dialogs".
     */
    private Map<Long, Map<String, Integer>> unreadCounts = new HashMap<>();

    public static GroupUnreadCounters fromJson(JSONObject json) throws JSONException {
        GroupUnreadCounters result = new GroupUnreadCounters();
        result.parseJson(json);
        return result;
    }

    /**
     * Returns 0, never null, for an unknown group or a counter that group lacks.
     */
    public int getUnreadCount(long groupId, String key) {
        if (unreadCounts.containsKey(groupId)) {
            Integer value = unreadCounts.get(groupId).get(key);
            if (value != null) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Creates the group's inner map on its first write; a second write with the same key replaces
     * the value.
     */
    public void setUnreadCount(long groupId, String key, int value) {
        Map<String, Integer> groupUnreadCounts = unreadCounts.get(groupId);
        if (groupUnreadCounts == null) {
            groupUnreadCounts = new HashMap<>();
            unreadCounts.put(groupId, groupUnreadCounts);
        }
        groupUnreadCounts.put(key, value);
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // A missing "items" array leaves the counters unchanged.
        JSONArray jsonArray = json.optJSONArray("items");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Throws JSONException if an element is not an object.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, Integer> values = new HashMap<>();
                values.put("unread_dialogs", jsonObject.optInt("unread_dialogs", 0));
                // Each item replaces the group's whole inner map, so counters set earlier for that
                // group are dropped. An item without group_id gets key 0 through optLong.
                unreadCounts.put(jsonObject.optLong("group_id"), values);
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
