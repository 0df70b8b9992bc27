/*
 * Parses a video post with its author, group, liking users and comments. The author starts as the
 * group and is replaced by the first "user" entry. When that user's id is 100, the group is used
 * instead. The keys "group", "user", "item" and "liked_users" are read with get, so any of them
 * missing throws JSONException. likedUsers is always created, and comments always has an empty
 * Comment at index 0.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Video;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.api.model.audio.ItemList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostLikesItem extends Attachment {

  private Attachment user;
    private Video item;
    private Group group;
    private CommentList comments;
    private ItemList likedUsers;

    /**
     * Casts the response's parser, so it only works when that response was parsed by a
     * PostLikesItem.
     */
    public static PostLikesItem fromHolder(ApiResponse msg) {
        return (PostLikesItem) msg.parser;
    }

    public CommentList getComments() {
        return comments;
    }

    public Group getGroup() {
        return group;
    }

    public Video getItem() {
        return item;
    }

    public ItemList getLikedUsers() {
        return likedUsers;
    }

    public Attachment getUser() {
        return user;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {

        if (json != null) {
            if (json.has("response")) json = json.getJSONObject("response");

            Object dd = json.get("group");
            if (json.get("group") != null && dd instanceof JSONArray) {
                JSONArray arr = json.getJSONArray("group");
                if (arr != null && arr.length() > 0) {
                    // Two separate parses give user and group distinct objects built from the same
                    // JSON.
                    user = Group.fromJson(arr.getJSONObject(0));
                    group = Group.fromJson(arr.getJSONObject(0));
                }
            }
            dd = json.get("user");
            if (json.get("user") != null && dd instanceof JSONArray) {
                JSONArray arr = json.getJSONArray("user");
                if (arr != null && arr.length() > 0) {
                    user = UserProfile.fromJson(arr.getJSONObject(0));
                    // user id 100 is shown as the group itself
                    if (((UserProfile) user).getId() == 100) {
                        // If no group was parsed, this sets user to null.
                        user = group;
                    }
                }
            }
            dd = json.get("item");
            // Only an array form of "item" is read, and from it only the first video.
            if (dd != null && dd instanceof JSONArray) {

                JSONArray arr = (JSONArray) dd;
                if (arr != null && arr.length() > 0) {
                    item = Video.fromJson(arr.getJSONObject(0));
                }


            }
            //likes
            likedUsers = new ItemList(UserProfile.class);
            dd = json.get("liked_users");
            // A non-object "liked_users" leaves likedUsers as an empty list.
            if (dd != null && dd instanceof JSONObject) {
                likedUsers.parseJson((JSONObject) dd);
            }
            //comments
            dd = json.opt("comments");

            if (dd != null && dd instanceof JSONObject) {
                comments = new CommentList();
                comments.parseJson((JSONObject) dd);
                // Only one empty entry is added, at the front, so three parsed comments give four
                // entries.
                comments.getItems().add(0, new Comment());
            } else {
                comments = new CommentList();
                comments.getItems().add(0, new Comment());
            }

        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
