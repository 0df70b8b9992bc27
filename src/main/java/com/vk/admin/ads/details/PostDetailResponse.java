/*
 * Turns the detail reply for one photo into its group, its poster (a user or the group), the
 * photo, the users who liked it, its comments and its album. Group, user and item arrive as
 * arrays, and only the first element of each is used. Group is parsed before user, because the
 * user step can swap in the group.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.CommentList;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailResponse extends Attachment {

    private Attachment user;
    private Group group;
    private Photo item;
    private CommentList comments;
    private ItemList likedUsers;
    private Album album;


    public Album getAlbum() {
        return album;
    }

    public CommentList getComments() {
        return comments;
    }

    public Group getGroup() {
        return group;
    }

    public Photo getItem() {
        return item;
    }

    public Attachment getUser() {
        return user;
    }

    public static PostDetailResponse from(ApiResponse r) {
        return (PostDetailResponse) r.parser;
    }

    @Override
    public void parseJson(JSONObject o) throws JSONException {
        if (o != null) {
            if (o.has("response")) {
                o = o.getJSONObject("response");
            }
            // JSONObject.get throws JSONException for an absent key, so group, user, item,
            // liked_users and album must all be present for parsing to finish. Only comments is
            // read with opt and may be missing.
            Object jgroup = o.get("group");
            if (o.get("group") != null && jgroup instanceof JSONArray) {
                JSONArray arr = o.getJSONArray("group");
                if (arr != null && arr.length() > 0) {
                    group = Group.fromJson(arr.getJSONObject(0));
                }

            }
            Object juser = o.get("user");
            if (o.get("user") != null && juser instanceof JSONArray) {
                JSONArray arr = o.getJSONArray("user");
                if (arr != null && arr.length() > 0) {
                    user = UserProfile.fromJson(arr.getJSONObject(0));
                    // a user with id 100 is replaced by the group
                    if (((UserProfile) user).getId() == 100) {
                        user = group;
                    }
                }
            }
            Object jitem = o.get("item");
            if (jitem != null && jitem instanceof JSONArray) {
                JSONArray arr = (JSONArray) jitem;
                if (arr != null && arr.length() > 0) {
                    item = Photo.fromJson(arr.getJSONObject(0));
                }
            }

            // likedUsers is always created; it stays empty when liked_users is not an object.
            likedUsers = new ItemList(UserProfile.class);
            Object jlikes = o.get("liked_users");

            if (jlikes != null && jlikes instanceof JSONObject) {
                likedUsers.parseJson((JSONObject) jlikes);
            }

            // an empty comment is always put first in the list
            Object jcomments = o.opt("comments");
            // Both branches end with the blank Comment at index 0, so real comments start at index
            // 1. A missing or non-object value gives a list holding only that placeholder.
            if (jcomments != null && jcomments instanceof JSONObject) {
                comments = new CommentList();
                comments.parseJson((JSONObject) jcomments);
                comments.getItems().add(0, new Comment());
            } else {
                comments = new CommentList();
                comments.getItems().add(0, new Comment());
            }

            // album stays null unless the value is a JSON object.
            Object jalbum = o.get("album");
            if (jalbum != null && jalbum instanceof JSONObject) {
                album = Album.fromJson((JSONObject) jalbum);
            }

        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
