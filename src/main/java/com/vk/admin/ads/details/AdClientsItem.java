/*
 * Builds the display list for an ads client overview: a budget summary row first, then a heading
 * row when any client was parsed, then the clients in reverse of their JSON order. The summary's
 * label holds the budget if it arrives as a string; its details, subtitle and footer hold
 * yesterday's, today's and this month's spend. Each of those three is the sum of every "spent"
 * value across nested arrays. No per-client statistics are attached, and the summary is not kept
 * in a field, so callers reach it only as items.get(0).
 */
package com.vk.admin.ads.details;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.ads.model.AdsBudget;
import com.vk.admin.ads.model.AdsClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdClientsItem extends Attachment {

    private ArrayList<Attachment> items;
    /**
     * Casts the response's parser, so it only works when that response was parsed by an
     * AdClientsItem.
     */
    public static AdClientsItem fromHolder(ApiResponse msg) {
        return (AdClientsItem) msg.parser;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {

        if (json != null) {
            // Handles both the enveloped and the bare form of the response.
            if (json.has("response")) json = json.getJSONObject("response");
            items = new ArrayList<>();

            JSONArray list = json.optJSONArray("clients");
            // Only this map's size is read later, to decide whether the heading row is added.
            Map<Long, AdsClient> loaded = new HashMap<>();

            for (int i = 0, l = list.length(); i < l; i++) {
                AdsClient camp = AdsClient.fromJson(list.optJSONObject(i));
                items.add(camp);
                loaded.put(camp.getId(), camp);
            }

            // Reversing before the insertions below keeps the summary and heading at the top.
            Collections.reverse(items);
            // "#,##0.#" gives grouped thousands and at most one decimal, e.g. 1500.25 becomes
            // "1,500.2" with half-even rounding.
            DecimalFormat pattern = new DecimalFormat("#,##0.#");
            AdsBudget summary = new AdsBudget();

            Object budgetLimit = json.opt("budget");
            // A budget that is not a JSON string leaves the label unset.
            if (budgetLimit instanceof String) {

                summary.setLabel(pattern.format(Float.parseFloat((String) budgetLimit)) + " ₽");
            }
            float fact = 0f;
            JSONArray statsYesterday = json.optJSONArray("stats_yesterday");
            // Each element is itself an array of stat objects; objects without "spent" add
            // nothing.
            for (int i = 0, l = statsYesterday.length(); i < l; i++) {
                JSONArray arr = statsYesterday.optJSONArray(i);
                for (int j = 0, l2 = arr.length(); j < l2; j++) {
                    JSONObject st = arr.optJSONObject(j);
                    if (st.has("spent")) {
                        fact += Float.parseFloat(st.optString("spent"));
                    }
                }
            }
            summary.setDetails(pattern.format(fact) + " ₽");
            JSONArray statsToday = json.optJSONArray("stats_today");
            float today = 0f;
            for (int i = 0, l = statsToday.length(); i < l; i++) {
                JSONArray arr = statsToday.optJSONArray(i);
                for (int j = 0, l2 = arr.length(); j < l2; j++) {
                    JSONObject st = arr.optJSONObject(j);
                    if (st.has("spent")) {
                        today += Float.parseFloat(st.optString("spent"));
                    }
                }
            }
            summary.setSubtitle(pattern.format(today) + " ₽");
            // The month total is summed the same way as the daily totals, e.g. spends "100" and
            // "20.5" give "120.5 ₽".
            JSONArray statsTMonth = json.optJSONArray("stats_month");
            float month = 0f;
            for (int i = 0, l = statsTMonth.length(); i < l; i++) {
                JSONArray arr = statsTMonth.optJSONArray(i);
                for (int j = 0, l2 = arr.length(); j < l2; j++) {
                    JSONObject st = arr.optJSONObject(j);
                    if (st.has("spent")) {
                        month += Float.parseFloat(st.optString("spent"));
                    }
                }
            }
            summary.setFooter(pattern.format(month) + " ₽");

            // Index 0 holds the summary and index 1 the heading, if there is one.
            items.add(0, summary);
            if (loaded.size() > 0) {
                items.add(1, new TextAttachment(App.getInstance().getString(R.string.ads_clients)));
            }


        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
