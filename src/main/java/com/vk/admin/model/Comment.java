/*
 * Models a comment, parsed from an API JSON object by parseComment, which fills the id, author,
 * date, text, likes, reply target and attachment info and then derives edit permission. The reply
 * target comes from JSON fields and is then overridden by a mention tag at the start of the text,
 * if one parses. The text is kept formatted, with its links parsed out alongside, and setters let
 * callers build or adjust a comment by hand. A Parcel carries id, author, date, likes, raw text,
 * attachment info, sticky, labels and reply permission.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.TextFormatter;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.attachments.Photo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Attachment implements Parcelable {

    private long id;
    private long fromId;
    private long date;
    private   int likesCount = 0;

    private   boolean userLiked, canLike;
    private   boolean canEdit;
    private boolean canReply = false;
    private   boolean pinned, sticky;

    private String rawText;
    private CharSequence text;
    private Long replyToCommentId;
    private Long replyToUserId;
    /**
     * Filled by parseTextLinks from TextFormatter.parseLinks; stays null until non-empty text has
     * been seen.
     */
    ArrayList<String[]> textLinks;
    private ArrayList<String> labels;
    private Attachment attachment;
    private AttachmentInfo meta;

    public Comment() {

        canReply = false;
        canEdit  = false;
        pinned   = false;
    }

    /**
     * Reads in the same order writeToParcel writes. Fields absent from the Parcel keep their
     * defaults, so canEdit and pinned are false and text is null.
     */
    public Comment(Parcel in) {
        id          = in.readLong();
        fromId      = in.readLong();
        date        = in.readLong();
        likesCount  = in.readInt();
        userLiked   = in.readByte() != 0;
        canLike     = in.readByte() != 0;
        rawText     = in.readString();
        meta        = in.readParcelable(AttachmentInfo.class.getClassLoader());
        sticky      = in.readByte() != 0;
        labels      = in.createStringArrayList();
        canReply    = in.readByte() != 0;
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Creates an empty AttachmentInfo on first use, so callers never get null.
     */
    public AttachmentInfo getMeta() {
        if (meta == null) {
            meta = new AttachmentInfo();
        }
        return meta;
    }



    public Attachment getAttachment() {
        return attachment;
    }

    public long getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public long getFromId() {
        return fromId;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public String getRawText() {
        return rawText;
    }

    /**
     * Lazily creates the list, so the returned list is never null and additions through it stick.
     */
    public ArrayList<String> getLabels() {

        if (labels == null) {
            labels = new ArrayList<>();
        }

        return labels;
    }

    /**
     * Null until parseComment or setReplyToCommentId runs; parsing stores 0 when the reply fields
     * are absent.
     */
    public Long getReplyToCommentId() {
        return replyToCommentId;
    }

    public Long getReplyToUserId() {
        return replyToUserId;
    }

    public boolean isCanReply() {
        return canReply;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public ArrayList<String[]> getTextLinks() {
        return textLinks;
    }

    public boolean isUserLiked() {
        return userLiked;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSticky() {
        return sticky;
    }

    public CharSequence getText() {
        return text;
    }




    /**
     * Links are parsed from the text as given, not from the sanitized copy. A null text throws
     * NullPointerException.
     */
    public void setText(CharSequence text) {
        this.text = TextFormatter.sanitize(text.toString());
        parseTextLinks(text.toString());
    }

    public void setMeta(AttachmentInfo meta) {
        this.meta = meta;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setCanReply(boolean canReply) {
        this.canReply = canReply;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    /**
     * Pinning or unpinning through this setter always clears sticky.
     */
    public void setPinned(boolean pinned) {
        this.sticky = false;
        this.pinned = pinned;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public void setReplyToCommentId(long replyToCommentId) {
        this.replyToCommentId = replyToCommentId;
    }

    public void setReplyToUserId(long replyToUserId) {
        this.replyToUserId = replyToUserId;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Leaves textLinks as it was for null or empty text instead of clearing it.
     */
    private void parseTextLinks(String text) {

        if (text != null && text.length() > 0) {

            textLinks = TextFormatter.parseLinks(text);
        }
    }

    public void parseComment(JSONObject json, boolean feed) throws JSONException {

        if (json != null) {

            if (json.has("response")) {
                json = json.getJSONObject("response");
            }

            id      = json.optLong("id", 0);
            // Author resolution: from_id, replaced by user_id when present, then owner_id if still
            // 0. {"from_id":0,"owner_id":-5} gives -5.
            fromId = json.optLong("from_id");
            if (json.has("user_id")) {
                fromId = json.optLong("user_id");
            }
            if (fromId == 0) {
                fromId = json.optLong("owner_id");
            }

            date    = json.optLong("date");
            String text = json.optString("text");

            // optString yields "" for a missing key and never null, so this test always passes and
            // formatText runs.
            if (text != null) {
                this.text = TextFormatter.formatText(text, false);
            }

            if (json.has("post_id")) {

                json.optLong("post_id");
                json.optLong("post_owner_id");

            } else if (json.has("topic_id")) {

                json.optLong("topic_id");
                json.optLong("topic_owner_id");

            } else if (json.has("video_id")) {

                json.optLong("video_id");
                json.optLong("video_owner_id");

            } else if (json.has("photo_id")) {

                json.optLong("photo_id");
                json.optLong("photo_owner_id");
            } else if (json.has("market_owner_id")) {

                json.optLong("item_id");
                json.optLong("market_owner_id");
            }

            parseTextLinks(text);
            replyToUserId = json.optLong("reply_to_user");

            replyToCommentId = json.optLong("reply_to_comment", 0);

            // Reads likes.count and the user_likes and can_like flags, where only the value 1
            // counts as true.
            if (json.has("likes")) {

                JSONObject likes = json.getJSONObject("likes");
                likesCount = likes.optInt("count");
                userLiked = likes.optInt("user_likes") == 1;
                canLike = likes.optInt("can_like") == 1;
            }

            try {
                // A leading mention tag overrides the reply target. "[id5:bp-7_42|Ann] hi" gives
                // comment 42 and user 5; "[club7|News] hi" gives user -7, communities being
                // negative.
                if (text.startsWith("[id") || text.startsWith("[club")) {

                    // Takes everything before the first "|", e.g. "[id5:bp-7_42"; with no "|"
                    // indexOf gives -1 and substring throws.
                    String replyTo = text.substring(0, text.indexOf("|"));

                    if (replyTo.contains(":bp")) {

                        // The digits after the first "_" are the comment id: "[id5:bp-7_42" gives
                        // 42.
                        replyToCommentId = Long.parseLong(replyTo.substring(replyTo.indexOf("_") + 1));

                        if (text.startsWith("[id")) {
                            // Skips the prefix, 3 characters for "[id" and 5 for "[club"; the
                            // number ends at the ":".
                            replyToUserId = Long.parseLong(replyTo.substring(3, replyTo.indexOf(":")));
                        } else {
                            replyToUserId = -Long.parseLong(replyTo.substring(5, replyTo.indexOf(":")));
                        }

                    } else {

                        if (text.startsWith("[id")) {

                            replyToUserId = Long.parseLong(replyTo.substring(3));

                        } else {

                            replyToUserId = -Long.parseLong(replyTo.substring(5));

                        }

                    }



                }
            } catch (Exception e) {
                // A failure keeps any field assigned before it, so a bad user id after a good
                // comment id keeps the new comment id.
                e.printStackTrace();
            }

            // Built from the whole comment object; must precede the canEdit test, which reads
            // meta.
            meta = AttachmentInfo.fromJson(json);

            // Editing is allowed only when the server grants it and the comment is not a
            // sticker.
            canEdit = json.optInt("can_edit", 0) == 1 && !meta.isEmpty();

            if (json.has("post")) {

                WallPost.fromJson(json.optJSONObject("post"));

            } else if (json.has("video")) {

                Video.fromJson(json.optJSONObject("video"));

            } else if (json.has("photo")) {

                Photo.fromJson(json.optJSONObject("photo"));
            }
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        parseComment(json, false);
    }

    /**
     * A null json yields a comment with default fields rather than an exception.
     */
    public static Comment fromJson(JSONObject json) throws JSONException {
        Comment comment = new Comment();
        comment.parseJson(json);
        return comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(fromId);
        dest.writeLong(date);
        dest.writeInt(likesCount);
        dest.writeByte((byte) (userLiked ? 1 : 0));
        dest.writeByte((byte) (canLike ? 1 : 0));
        dest.writeString(rawText);
        // meta may be null here; it is written as null and read back as null.
        dest.writeParcelable(meta, flags);
        dest.writeByte((byte) (sticky ? 1 : 0));
        dest.writeStringList(labels);
        dest.writeByte((byte) (canReply ? 1 : 0));
    }

    /**
     * The author's profile or group, kept as the comment's attachment.
     */
    public void setAuthor(Attachment author) {
        setAttachment(author);
    }

    /**
     * Returns the same lazily created object as getMeta.
     */
    public AttachmentInfo getAttachmentInfo() {
        return getMeta();
    }
}
