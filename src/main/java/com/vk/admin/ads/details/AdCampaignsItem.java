/*
 * Parses an ads API response into a flat display list: a budget summary row first, then a heading
 * row when any campaign was parsed, then the campaigns in reverse of their JSON order. Campaigns
 * are indexed by id in a map so that each entry of the "stats" array is attached to its matching
 * campaign, and entries with unknown ids are dropped. The summary's label holds the budget when it
 * arrives as a string, its details the sum of yesterday's "spent" values and its subtitle the sum
 * of today's. Until parseJson has run, getItems and getSummary return null.
 */
package com.vk.admin.ads.details;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.ads.model.AdsBudget;
import com.vk.admin.ads.model.AdsCampaign;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.api.model.audio.ItemList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdCampaignsItem extends Attachment {

    private ArrayList<Attachment> items;
    private AdsBudget summary;
    /**
     * Casts the response's parser object, so it only works when that response was parsed by an
     * AdCampaignsItem; any other parser makes the cast throw ClassCastException.
     */
    public static AdCampaignsItem fromHolder(ApiResponse msg) {
        return (AdCampaignsItem) msg.parser;
    }

    public AdsBudget getSummary() {
        return summary;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {

        if (json != null) {
            // Accepts both the wrapped envelope and the bare inner object by unwrapping "response"
            // when it is present.
            if (json.has("response")) json = json.getJSONObject("response");
            // A new list on every call, so parsing again replaces the rows rather than appending
            // to them.
            items = new ArrayList<>();

            JSONArray list = json.optJSONArray("campaigns");
            // If two campaigns share an id, the later one replaces the earlier in this map, but
            // both stay in items.
            Map<Long, AdsCampaign> loaded = new HashMap<>();

            for (int i = 0, l = list.length(); i < l; i++) {
                AdsCampaign camp = AdsCampaign.fromJson(list.optJSONObject(i));
                items.add(camp);
                loaded.put(camp.getId(), camp);
            }
            JSONArray stTd = json.optJSONArray("stats");
            if (stTd != null) {

                for (int i = 0, l = stTd.length(); i < l; i++) {
                    JSONObject obj = stTd.optJSONObject(i);

                    // optLong yields 0 when "id" is missing, so such an entry can only match a
                    // campaign whose id is 0.
                    AdsCampaign camp = loaded.get(obj.optLong("id"));
                    if (camp != null) {
                        JSONArray stats = obj.optJSONArray("stats");
                        ItemList statsItemList = new ItemList(AdsStatistics.class);
                        for (int i2 = 0, l2 = stats.length(); i2 < l2; i2++) {
                            statsItemList.getItems().add(AdsStatistics.fromJson(stats.optJSONObject(i2)));
                        }
                        // Per-campaign statistics are stored as the campaign's stats.
                        camp.setStats(statsItemList);
                    }

                }
            }
            // Reversing before the summary and heading are inserted keeps those two rows on top;
            // campaigns A, B, C end up as C, B, A.
            Collections.reverse(items);
            // Groups thousands and keeps at most one decimal, rounding half-even: 12345.67 formats
            // as "12,345.7" with English locale symbols.
            DecimalFormat pattern = new DecimalFormat("#,##0.#");
            summary = new AdsBudget();

            Object budgetLimit = json.opt("budget");
            // The budget is shown only when the JSON value is a string; a numeric budget leaves
            // the label unset.
            if (budgetLimit instanceof String) {

                summary.setLabel(pattern.format(Float.parseFloat((String) budgetLimit)) + " ₽");
            }
            JSONArray statsYesterday = json.optJSONArray("stats_yesterday");
            float fact = 0f;
            // Sums "spent" over an array of arrays: [[{"spent":"10.5"}],[{"spent":"2"},{}]] gives
            // 12.5, shown as "12.5 ₽".
            for (int i = 0, l = statsYesterday.length(); i < l; i++) {
                JSONArray arr = statsYesterday.optJSONArray(i);
                for (int j = 0, l2 = arr.length(); j < l2; j++) {
                    JSONObject st = arr.optJSONObject(j);
                    if (st.has("spent")) {
                        // Float.parseFloat throws NumberFormatException on a non-numeric string,
                        // which ends the whole parse.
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

            items.add(0, summary);
            if (loaded.size() > 0) {
                // The heading goes at index 1, right after the summary; with no campaigns the list
                // holds only the summary.
                items.add(1, new TextAttachment(App.getInstance().getString(R.string.ads_campaigns)));
            }


        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
