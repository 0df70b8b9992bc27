/*
 * Parses a detail response for a post or market item: the owner from the first element of the
 * "group" or "user" array, a market item from item.items[0], the users who liked it, and its
 * comments. The comment list always starts with a blank Comment at index 0, so real comments begin
 * at index 1. After parsing, likedUsers and comments are non-null, while owner and itemInfo may be
 * null.
 */
package com.vk.admin.ads.details;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;
import com.vk.admin.model.UserProfile;

public class PostInfo extends Attachment {
    private ItemList likedUsers;

    public CommentList getComments() {
        return comments;
    }


    public Attachment getOwner() {
        return owner;
    }

    private Attachment owner;
    private CommentList comments;
    private MarketItem itemInfo;


    public static PostInfo fromWrapper(ApiResponse wrapper) {
        PostInfo postInfo = (PostInfo) wrapper.parser;
        return postInfo;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public MarketItem getItemInfo() {
        return itemInfo;
    }

    public ItemList getLikedUsers() {
        return likedUsers;
    }

    @Override
    public void parseJson(JSONObject response) throws JSONException {
        if (response != null) {
            if (response.has("response")) response = response.getJSONObject("response");

            // get throws JSONException when a key is missing, so "group", "user" and "item" must
            // be present; only the first array element is used, and a user array overrides a group
            // array.
            Object item = response.get("group");
            if (response.get("group") != null && item instanceof JSONArray) {
                JSONArray itemsJson = response.getJSONArray("group");
                if (itemsJson != null && itemsJson.length() > 0) {
                    owner = Group.fromJson(itemsJson.getJSONObject(0));
                }
            }
            item = response.get("user");
            if (response.get("user") != null && item instanceof JSONArray) {
                JSONArray itemsJson = response.getJSONArray("user");
                if (itemsJson != null && itemsJson.length() > 0) {
                    owner = UserProfile.fromJson(itemsJson.getJSONObject(0));
                }
            }
            item = response.get("item");
            if (item != null && item instanceof JSONObject) {
                // Inside an "item" object, a missing "items" array makes getJSONArray throw.
                JSONArray itemsJson = ((JSONObject)item).getJSONArray("items");
                if (itemsJson != null && itemsJson.length() > 0) {
                    itemInfo = MarketItem.fromJson(itemsJson.getJSONObject(0));
                }
            }

            // Created before the check, so likedUsers is an empty list when "liked_users" is
            // absent.
            likedUsers = new ItemList(UserProfile.class);
            JSONObject likedJson = response.optJSONObject("liked_users");
            if (likedJson != null && likedJson instanceof JSONObject) {
                likedUsers.parseJson(likedJson);
            }

            Object commentsJson = response.opt("comments");
            if (commentsJson != null && commentsJson instanceof JSONObject) {
                comments = new CommentList();
                comments.parseJson((JSONObject) commentsJson);
                // The blank Comment goes in at index 0 in both branches, so the list is never
                // empty.
                comments.getItems().add(0, new Comment());
            } else {
                comments = new CommentList();
                comments.getItems().add(0, new Comment());
            }

            JSONObject contactJson = response.optJSONObject("contact");
            if (contactJson != null && !contactJson.isNull("contact")) {
                // "contact_is_group" selects Group or UserProfile parsing; getBoolean throws when
                // that flag is missing.
                if (contactJson.getBoolean("contact_is_group")) {
                    Group.fromJson(contactJson.getJSONObject("contact"));
                } else {
                    UserProfile.fromJson(contactJson.getJSONObject("contact"));
                }
            }
        }
    }
}
