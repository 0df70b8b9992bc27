/*
 * Parses a board topic together with its group, comments and the first and last comment ids. The
 * keys "group" and "item" are read with get, so the parse throws JSONException when either is
 * missing, while "comments" is optional. The comment list always gets an empty Comment at both
 * ends, so it holds at least two entries. firstCommentId is read before the comments because it is
 * passed into CommentList.parseJson.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.BoardTopic;
import com.vk.admin.model.Comment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.CommentList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCommentsItem extends Attachment {
    private BoardTopic item;
    private Group group;
    private CommentList comments;
    private long lastCommentId;
    private long firstCommentId;

    /**
     * Casts the response's parser, so it only works when that response was parsed by a
     * PostCommentsItem.
     */
    public static PostCommentsItem fromHolder(ApiResponse msg) {
        return (PostCommentsItem) msg.parser;
    }

    public CommentList getComments() {
        return comments;
    }

    public long getFirstCommentId() {
        return firstCommentId;
    }

    public Group getGroup() {
        return group;
    }

    public BoardTopic getItem() {
        return item;
    }

    public long getLastCommentId() {
        return lastCommentId;
    }

    public void setFirstCommentId(long firstCommentId) {
        this.firstCommentId = firstCommentId;
    }

    public void setLastCommentId(long lastCommentId) {
        this.lastCommentId = lastCommentId;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {

        if (json != null) {
            if (json.has("response")) json = json.getJSONObject("response");

            Object dd = json.get("group");
            // Only an array form of "group" is used, and only its first element; any other form
            // leaves group null.
            if (json.get("group") != null && dd instanceof JSONArray) {
                JSONArray arr = json.getJSONArray("group");
                if (arr != null && arr.length() > 0) {
                    group = Group.fromJson(arr.getJSONObject(0));
                }
            }
            // Both ids default to 0 when absent.
            lastCommentId = json.optLong("last_comment_id", 0);
            firstCommentId = json.optLong("first_comment_id", 0);
            dd = json.get("item");
            // A non-object "item" leaves item null.
            if (dd != null && dd instanceof JSONObject) {

                item = BoardTopic.fromJson((JSONObject) dd);
            }
            dd = json.opt("comments");
            if (dd != null && dd instanceof JSONObject) {
                comments = new CommentList();
                // firstCommentId must already be set here, since it is passed along with the
                // comment data.
                comments.parseJson((JSONObject) dd, firstCommentId);
                // Empty entries at both ends: three parsed comments give a list of five, and no
                // comments gives two.
                comments.getItems().add(0, new Comment());
                comments.getItems().add(new Comment());
            } else {

                comments = new CommentList();
                comments.getItems().add(0, new Comment());
                comments.getItems().add(new Comment());
            }

        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
