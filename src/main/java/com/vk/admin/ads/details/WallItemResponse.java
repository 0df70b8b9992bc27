/*
 * Parses a single wall item result into the post feed, the users who liked it and its comments.
 * getLikedUsers and getComments create empty containers on first access, so they never return
 * null. getItems returns whatever parseJson or setItems stored last.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.WallPost;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.api.model.audio.ItemList;

import org.json.JSONException;
import org.json.JSONObject;

public class WallItemResponse extends Attachment {

    private ItemList items;
    private ItemList likedUsers;
    private CommentList comments;

    public static WallItemResponse fromContext(ApiResponse context) {
        return (WallItemResponse) context.parser;
    }

    public void setLikedUsers(ItemList likedUsers) {
        this.likedUsers = likedUsers;
    }

    public ItemList getItems() {
        return items;
    }

    public ItemList getLikedUsers() {
        if (likedUsers == null) {
            likedUsers = new ItemList(UserProfile.class);
        }
        return likedUsers;
    }

    public void setItems(ItemList items) {
        this.items = items;
    }

    public CommentList getComments() {
        if (comments == null) {
            comments = new CommentList();
        }
        return comments;
    }

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            // The item object goes through WallPost.parseFeed, which returns an ItemList rather
            // than a single post.
            items = WallPost.parseFeed(object.optJSONObject("item"));
            likedUsers = new ItemList(UserProfile.class);
            likedUsers.parseJson(object.optJSONObject("liked_users"));

            // If CommentList.fromJson yields null, getComments swaps in an empty list on the next
            // access.
            comments = CommentList.fromJson(object.optJSONObject("comments"));
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
