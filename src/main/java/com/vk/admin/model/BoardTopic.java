/*
 * Models a discussion-board topic read from API JSON, plus a list parser that builds many topics
 * from one response. parseJson fills the id, timestamps, author ids, flags, comment count, title
 * and last-comment text. parseList first indexes the response's user profiles and groups into one
 * map. It then parses each item and gives it a Comment as owner, built from the topic's last
 * updater, update time and last-comment text. writeToParcel and the Parcel constructor must handle
 * the fields in the same order.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.vk.admin.api.TextFormatter;
import com.vk.admin.attachment.EmptyAttachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardTopic extends EmptyAttachment implements Parcelable {

    private long id;
    private long ownerId;
    private CharSequence title;
    private long created;
    private long createdBy;
    private long updated;
    private long updatedBy;

    private boolean closed, fixed;
    private int comments;

    /**
     * Declared as Comment, but the accessors expose it as Attachment; setOwner casts, so passing
     * any other Attachment subtype throws ClassCastException.
     */
    private Comment owner;
    /**
     * Filled by parseJson from "last_comment" after TextFormatter.format, then reused by parseList
     * as the owner comment's text.
     */
    private CharSequence lastComment;

    public CharSequence getLastComment() {
        return lastComment;
    }

    public long getUpdatedBy() {
        return updatedBy;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isClosed() {
        return closed;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public Attachment getOwner() {
        return owner;
    }

    public void setOwner(Attachment owner) {
        this.owner = (Comment) owner;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public BoardTopic() {

    }

    public long getId() {
        return id;
    }

    public CharSequence getTopicTitle() {
        return title;
    }

    public int getComments() {
        return comments;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format. The Parcel constructor reads the values back in
        // exactly this sequence, so reordering either side shifts every later field.
        dest.writeLong(id);
        dest.writeLong(created);
        dest.writeLong(createdBy);
        dest.writeLong(updated);
        dest.writeLong(updatedBy);
        dest.writeInt(comments);
        dest.writeByte((byte) (fixed ? 1 : 0));
        dest.writeByte((byte) (closed ? 1 : 0));
        // Read back in the constructor with Comment's class loader, so the owner must be a Comment
        // or null.
        dest.writeParcelable(owner, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BoardTopic> CREATOR = new Creator<BoardTopic>() {
        @Override
        public BoardTopic createFromParcel(Parcel in) {
            return new BoardTopic(in);
        }

        @Override
        public BoardTopic[] newArray(int size) {
            return new BoardTopic[size];
        }
    };

    /**
     * Reached through CREATOR; mirrors writeToParcel field by field.
     */
    protected BoardTopic(Parcel in) {
        id = in.readLong();
        created = in.readLong();
        createdBy = in.readLong();
        updated = in.readLong();
        updatedBy = in.readLong();
        comments = in.readInt();
        fixed = in.readByte() != 0;
        closed = in.readByte() != 0;
        owner = in.readParcelable(Comment.class.getClassLoader());
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // Accepts both a bare topic object and one wrapped in a "response" envelope.
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }
            this.id = json.optLong("id");
            // Html.fromHtml decodes markup and entities, and the result is flattened to a plain
            // String. It then goes through TextFormatter and is converted to String again, so
            // title never holds styled spans.
            this.title = TextFormatter.format(Html.fromHtml(json.optString("title")).toString()).toString();
            this.created = json.optLong("created");
            this.createdBy = json.optLong("created_by");
            this.updated = json.optLong("updated");
            this.updatedBy = json.optLong("updated_by");
            // optInt defaults to 0, so a missing key reads as open. Any value other than exactly
            // 1, such as 2, also gives false; the same holds for is_fixed.
            this.closed = json.optInt("is_closed", 0) == 1;
            this.fixed = json.optInt("is_fixed", 0) == 1;
            this.comments = json.optInt("comments");
            json.optLong("owner_id", 0);
            TextFormatter.format(json.optString("first_comment"));
            this.lastComment = TextFormatter.format(json.optString("last_comment"));
        }
    }

    public static BoardTopic fromJson(JSONObject json) throws JSONException {
        BoardTopic topic = new BoardTopic();
        topic.parseJson(json);
        return topic;
    }

    /**
     * Always returns an ItemList. A JSONException is printed, not thrown: items added before the
     * failure stay in the list, and the count keeps its initial value.
     */
    public static ItemList parseList(JSONObject json) {
        // If unwrapping fails, json stays the outer object and parsing continues on it.
        if (json.has("response")) {
            try {
                json = json.getJSONObject("response");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        ItemList result = new ItemList(BoardTopic.class);
        if (json != null) {
            try {
                // Users are keyed by their id, groups by their negated id
                Map<Long, Attachment> profilesMap = new HashMap<>();
                if (json.has("profiles")) {
                    JSONArray profiles = json.getJSONArray("profiles");
                    for (int i = 0; i < profiles.length(); i++) {
                        UserProfile profile = UserProfile.fromJson(profiles.getJSONObject(i));
                        profilesMap.put(profile.getId(), profile);
                    }
                }
                if (json.has("groups")) {
                    JSONArray profiles = json.getJSONArray("groups");
                    for (int i = 0; i < profiles.length(); i++) {
                        Group group = Group.fromJson(profiles.getJSONObject(i));
                        profilesMap.put(-group.getId(), group);
                    }
                }
                // getJSONArray throws when "items" is absent, which lands in the catch below and
                // yields an empty list.
                JSONArray objects = json.getJSONArray("items");
                for (int i = 0; i < objects.length(); i++) {
                    BoardTopic item = BoardTopic.fromJson(objects.getJSONObject(i));
                    Comment comment = new Comment();
                    // updatedBy is looked up directly. For example, updated_by = -42 finds the
                    // group with id 42, while a positive id finds a user profile. An id with no
                    // match leaves the comment's attachment null.
                    comment.setAttachment(profilesMap.get(item.getUpdatedBy()));
                    // The owner comment is dated by the topic's last update, not by its creation
                    // time.
                    comment.setDate(item.updated);
                    comment.setText(item.getLastComment());
                    item.setOwner(comment);
                    result.getItems().add(item);
                }
                result.setCount(json.getInt("count"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null; the topic's own title is read through getTopicTitle.
     */
    @Override
    public String getTitle() {
        return null;
    }
}
