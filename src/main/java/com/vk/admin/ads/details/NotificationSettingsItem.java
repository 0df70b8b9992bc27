/*
 * Turns a notification settings response into toggle rows. "settings" yields a map from name to
 * enabled. A fixed "message_new" row comes first when that name appears, then one row for each
 * "notifications" entry whose type_name has a setting, in that array's order. Each row's checked
 * state comes from the settings map. Its enabled state comes from the entry's is_enabled, while
 * the fixed row is always enabled. The group is parsed from "group" whether or not settings exist;
 * without "settings", items stays empty.
 */
package com.vk.admin.ads.details;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.NotifItem;
import com.vk.admin.data.model.group.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsItem extends Attachment {
    private Group group;

    private ArrayList<Attachment> items;

    /**
     * Casts the response's parser, so it only works when that response was parsed by a
     * NotificationSettingsItem.
     */
    public static NotificationSettingsItem fromHolder(ApiResponse msg) {
        return (NotificationSettingsItem) msg.parser;
    }

    public Group getGroup() {
        return group;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }
    /**
     * Maps the five known type names to drawable ids and returns 0 for any other name.
     */
    private int iconForType(String name) {
        switch (name) {
            case "message_new":
                return R.drawable.ic_notification_message_28dp;
            case "wall_mention":
                return R.drawable.ic_notification_mentions_28dp;
            case "suggested_post":
                return R.drawable.ic_notification_suggests_28dp;
            case "wall_post":
                return R.drawable.ic_notification_new_post_28dp;
            case "post_comment":
                return R.drawable.ic_notification_comment_28dp;
            default:
                return 0;

        }
    }
    @Override
    public void parseJson(JSONObject json) throws JSONException {

        if (json != null) {
            if (json.has("response")) json = json.getJSONObject("response");
            group = Group.fromJson(json.optJSONObject("group"));
            JSONArray params = json.optJSONArray("settings");
            JSONArray vids = json.optJSONArray("notifications");
            items = new ArrayList<>();
            if (params != null) {
                // If a name repeats in "settings", its last entry wins.
                Map<String, Boolean> vals = new HashMap<>();

                for (int i = 0; i < params.length(); i++) {
                    JSONObject el = params.optJSONObject(i);
                    // optBoolean gives false when "enabled" is missing, so such a setting shows
                    // unchecked.
                    vals.put(el.optString("name"), el.optBoolean("enabled"));
                }
                if (vals.containsKey("message_new")) {

                    NotifItem item = new NotifItem();
                    item.setType("message_new");
                    // The key is present, so the unboxed value cannot be null here.
                    item.setChecked(vals.get("message_new"));
                    item.setEnabled(true);
                    item.setIcon(iconForType("message_new"));
                    item.setTitle(App.getInstance().getString(R.string.new_messages));
                    items.add(item);
                }
                // "notifications" may be absent; a response with "settings" but no
                // "notifications" then lists only the fixed first row.
                for (int i = 0; vids != null && i < vids.length(); i++) {
                    JSONObject el = vids.optJSONObject(i);
                    String type = el.optString("type_name");
                    // A notification whose type has no entry in settings gets no row.
                    if (vals.containsKey(type)) {
                        NotifItem item = new NotifItem();
                        // Only these rows get an id; the fixed first row keeps its default.
                        item.setId(el.optInt("id"));
                        item.setEnabled(el.optBoolean("is_enabled"));
                        item.setType(type);
                        item.setIcon(iconForType(type));
                        item.setTitle(el.optString("name"));
                        item.setChecked(vals.get(type));
                        items.add(item);
                    }

                }
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
