/*
 * Turns a discovery reply into a feed of wall posts, plus optional feed entry lists, a category
 * catalog sorted by Russian title, and trend names. The feed object is "news" when present,
 * otherwise the reply itself. It goes one level deeper when that object holds "feed". Of the
 * parsed data, only the post feed has a getter, and it builds an empty WallPost list when nothing
 * was parsed.
 */
package com.vk.admin.ads.details;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.AttachmentCategory;
import com.vk.admin.model.FeedEntry;
import com.vk.admin.model.WallPost;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverResponse extends Attachment {
    private ItemList items;
    private ArrayList<FeedEntry> lists;
    private ArrayList<String> trendNames;
    private ItemList catalog;


    @Override
    public void parseJson(JSONObject o) throws JSONException {
        if (o != null) {

            if (o.has("response")) {
                o = o.getJSONObject("response");
            }

            // Example: {"news":{"feed":{...}}} ends at the inner feed object, while a reply
            // holding neither key is passed to parseFeed whole.
            JSONObject jnews = o.has("news") ? o.getJSONObject("news") : o;

            if (jnews.has("feed")) {
                jnews = jnews.optJSONObject("feed");
            }

            items = WallPost.parseFeed(jnews);
            String nextFrom = jnews.optString("next_from");

            if (o.has("lists")) {
                JSONObject jlist = o.optJSONObject("lists");
                JSONArray jarr = jlist.optJSONArray("items");
                lists = new ArrayList<FeedEntry>();
                for (int i = 0; i < jarr.length(); i++) {
                    lists.add(FeedEntry.parse(jarr.getJSONObject(i)));
                }
            }

            if (o.has("catalog")) {
                catalog = new ItemList(AttachmentCategory.class);
                catalog.parseJson(o.optJSONObject("catalog"));
                // Sorts in place the list held by catalog, ignoring case and comparing getTitleRu.
                // Each item is cast to AttachmentCategory, the class the list was built with.
                Collections.sort(catalog.getItems(), new Comparator<Attachment>() {
                    @Override
                    public int compare(Attachment attachmentCategory, Attachment attachmentCategory2) {
                        return ((AttachmentCategory) attachmentCategory).getTitleRu().compareToIgnoreCase(((AttachmentCategory) attachmentCategory2).getTitleRu());
                    }
                });
            }


            if (o.has("trends")) {
                trendNames = new ArrayList<String>();
                // Only each trend's "name" is kept, in the order the server sent them.
                JSONArray trends = o.optJSONObject("trends").optJSONArray("items");
                for (int i = 0; i < trends.length(); i++) {
                    JSONObject trend = trends.getJSONObject(i);
                    String text = trend.optString("name");
                    trendNames.add(text);
                }
            }
        }
    }

    /**
     * Creates an empty list lazily, so callers get an ItemList even when parseJson never ran, got
     * null, or left items null.
     */
    public ItemList getItems() {
        if (items == null)
            items = new ItemList(WallPost.class);
        return items;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
