/*
 * Reads a sticker set's id and its list of sticker ids from JSON, and keeps the serialized source
 * object as a string. fromJson creates the set and fills it through parseJson, which takes the ids
 * from a nested "stickers" object.
 */
package com.vk.admin.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerSet extends Attachment {
    int id;
    String json;
    /**
     * Null when the JSON has no stickers.sticker_ids entry.
     */
    ArrayList<Integer> stickerIds;

    private static int parseType(String t) {
        if (t.equals("stickers")) {
            return 1;
        }
        return 0;
    }

    public static StickerSet fromJson(JSONObject json) throws JSONException {
        StickerSet set = new StickerSet();
        set.parseJson(json);
        return set;
    }

    public ArrayList<Integer> getStickerIds() {
        return this.stickerIds;
    }

    public String getJson() {
        return this.json;
    }

    /**
     * json must not be null, and unlike the other models there is no "response" unwrapping here.
     */
    public void parseJson(JSONObject json) throws JSONException {
        this.id = json.optInt("id");
        parseType(json.optString("type"));
        json.optInt("purchased");
        json.optInt("active");
        json.optInt("promoted");
        Long.valueOf(json.optLong("purchase_date"));
        json.optString("title");
        json.optString("base_url");
        JSONObject stickerJSON;
        if (json.has("stickers")) {
            stickerJSON = json.optJSONObject("stickers");
            if (stickerJSON.has("sticker_ids")) {
                Object stickerIdsJSON = stickerJSON.opt("sticker_ids");
                this.stickerIds = new ArrayList<>();
                int i;
                // sticker_ids may be an array, where getInt throws JSONException on a non-numeric
                // entry. It may also be an object whose values are the ids, read in key-iteration
                // order, with optInt giving 0 for a non-numeric value.
                if (stickerIdsJSON instanceof JSONArray) {
                    JSONArray idsArray = (JSONArray) stickerIdsJSON;
                    i = 0;
                    int length = idsArray.length();
                    while (i < length) {
                        this.stickerIds.add(Integer.valueOf(idsArray.getInt(i)));
                        i++;
                    }
                } else if (stickerIdsJSON instanceof JSONObject) {
                    JSONObject idsObject = (JSONObject) stickerIdsJSON;
                    Iterator<String> keys = idsObject.keys();
                    while (keys.hasNext()) {
                        this.stickerIds.add(Integer.valueOf(idsObject.optInt(keys.next())));
                    }
                }
            }
        }
        // Serialized after reading, and this string is what getJson returns.
        this.json = json.toString();
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
