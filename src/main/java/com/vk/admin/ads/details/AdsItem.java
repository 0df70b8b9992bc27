/*
 * Parses a list of ads, keeping them in JSON order and matching each to its statistics from
 * "stats" and its preview creative from "layouts" through a map keyed by ad id. If a non-empty
 * "campaign" array is present, its first element becomes the campaign. That campaign gets
 * statistics from "campaign_stats", is marked with flags = 1 and is inserted at the head of items.
 * getCampaign stays null when there is no such array.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.ads.model.AdCreative;
import com.vk.admin.ads.model.AdDetails;
import com.vk.admin.ads.model.AdsCampaign;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsItem extends Attachment {

    private ArrayList<Attachment> items;
    private AdsCampaign campaign;
    /**
     * Casts the response's parser, so it only works when that response was parsed by an AdsItem.
     */
    public static AdsItem fromHolder(ApiResponse msg) {
        return (AdsItem) msg.parser;
    }

    public AdsCampaign getCampaign() {
        return campaign;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {

        if (json != null) {
            if (json.has("response")) json = json.getJSONObject("response");
            items = new ArrayList<>();

            JSONArray list = json.optJSONArray("ads");
            // Ads with duplicate ids all stay in items, but only the last one receives stats and a
            // preview.
            Map<Long, AdDetails> loaded = new HashMap<>();

            for (int i = 0; i < list.length(); i++) {
                AdDetails current = AdDetails.fromJson(list.optJSONObject(i));
                items.add(current);
                loaded.put(current.getId(), current);
            }
            JSONArray stTd = json.optJSONArray("stats");
            for (int i = 0; i < stTd.length(); i++) {
                JSONObject obj = stTd.optJSONObject(i);

                // Statistics whose id matches no parsed ad are ignored.
                AdDetails ad = loaded.get(obj.optLong("id"));
                if (ad != null) {
                    JSONArray stats = obj.optJSONArray("stats");
                    ItemList statsItemList = new ItemList(AdsStatistics.class);
                    for (int i2 = 0; i2 < stats.length(); i2++) {
                        statsItemList.getItems().add(AdsStatistics.fromJson(stats.optJSONObject(i2)));
                    }
                    ad.setStats(statsItemList);
                }

            }
            JSONArray arProvs = json.optJSONArray("layouts");

            for (int i = 0; i < arProvs.length(); i++) {
                AdCreative creative = AdCreative.fromJson(arProvs.optJSONObject(i));
                // A creative is matched by its own id against the ad ids; an unmatched creative is
                // dropped.
                AdDetails ad = loaded.get(creative.getId());
                if (ad != null) {
                    ad.setPreview(creative);
                }

            }

            boolean hasCampaign = json.has("campaign");

            if (hasCampaign) {
                ItemList campaignItemList = new ItemList(AdsCampaign.class);
                campaignItemList.parseJson(json.optJSONArray("campaign"));
                // An empty campaign array leaves campaign null and adds no header row.
                if (campaignItemList.getItems().size() > 0) {

                    this.campaign = (AdsCampaign) campaignItemList.getItems().get(0);

                    JSONArray stTd2 = json.optJSONArray("campaign_stats");

                    // Each entry replaces the campaign's statistics, so only the last entry in
                    // "campaign_stats" remains.
                    for (int i = 0, l = stTd2.length(); i < l; i++) {
                        JSONObject obj = stTd2.optJSONObject(i);
                        JSONArray stats = obj.optJSONArray("stats");
                        if (campaign != null) {
                            ItemList statsItemList = new ItemList(AdsStatistics.class);
                            for (int i2 = 0, l2 = stats.length(); i2 < l2; i2++) {
                                statsItemList.getItems().add(AdsStatistics.fromJson(stats.optJSONObject(i2)));
                            }
                            campaign.setStats(statsItemList);
                        }

                    }
                    Attachment header = campaign;
                    // header is the same reference as campaign, so the flag is also set on the
                    // object returned by getCampaign.
                    header.flags = 1;
                    // The campaign row goes before all ads.
                    items.add(0, header);

                }
            }


        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
