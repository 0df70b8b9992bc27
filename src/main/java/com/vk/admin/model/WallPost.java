/*
 * Turns a wall or news-feed post from API JSON into fields, display text and compact counters, and
 * carries it in a Parcel. listFromJson collects user profiles and groups into one map keyed by id,
 * parses each item through fromJson and parseJson, then resolves author, source and target for the
 * post and its reposted copies through attachProfiles, and authors for inline comments. parseJson
 * calls buildText to fill the transient Spanned texts and formatCounts to refresh the counter
 * strings. The Spanned texts are not written to the Parcel, so a recreated post has them null
 * until buildText runs again.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.attachment.EmptyAttachment;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.d.t.poll.ReachStats;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPost extends EmptyAttachment implements Parcelable {
    public static final Parcelable.Creator<WallPost> CREATOR = new Parcelable.Creator<WallPost>() {
        @Override
        public WallPost createFromParcel(Parcel source) {
            return new WallPost(source);
        }

        @Override
        public WallPost[] newArray(int size) {
            return new WallPost[size];
        }
    };
    private long postId;
    private long date;
    private long ownerId;
    /**
     * Zero means no from_id was given; getFromId then falls back to sourceId.
     */
    private long fromId = 0;
    private long sourceId;
    private long signerId;
    /**
     * Set only when the JSON has post_id; in that case postId comes from post_id and this field
     * from id.
     */
    private long id;
    private long toId;
    private String postType;
    private String postSourceType;
    private String text;
    private AttachmentInfo options;
    private int commentsCount;
    private int likesCount;
    private int repostsCount;
    private int viewsCount;
    private boolean userLiked;
    private boolean userReposted;
    private boolean canPublish;
    private boolean canLike;
    private boolean canPostComment;
    private boolean markedAds;
    private String viewsText;
    private ArrayList<WallPost> copyHistory;
    private Attachment author;
    private Attachment source;
    private Attachment target;
    private ItemList comments;
    private ReachStats stats;
    private boolean canEdit;
    private transient Spanned shortText;
    private transient Spanned fullText;
    /**
     * Set true by buildText when text exceeds 200 characters, and never reset to false there.
     */
    private boolean longText = false;
    /**
     * Set true by parseJson for the post types it lists by name, market included, and left false
     * for any other type.
     */
    private boolean typed = false;
    private boolean pinned;
    private ArrayList<String> tags;

    /**
     * Created on first access, so callers always get a list they can add to.
     */
    public ArrayList<String> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }

        return tags;
    }
    public WallPost() {
        super();
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public String getViewsText() {
        return viewsText;
    }

    public String getRawText() {
        return text;
    }

    public boolean isSpecialType() {
        return typed;
    }
    public boolean isEditable() {
        return canEdit;
    }
    /**
     * Checks only the copies, not this post's own mark.
     */
    public boolean hasAdsInCopy() {
        if (copyHistory != null)
            for (WallPost post: copyHistory) {
                if (post.isAds()) return true;
            }
        return false;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * True for this post's own mark or any copy's; parseJson moves the mark onto the last copy
     * when copies exist, so in that case the copy check is what finds it.
     */
    public boolean hasAds() {
        if (markedAds) return true;
        if (copyHistory != null) {
            for (WallPost post: copyHistory) {
                if (post.isAds()) return true;
            }
        }
        return false;
    }

    public boolean isAds() {
        return markedAds;
    }

    public boolean isLongText() {
        return longText;
    }

    /**
     * Fills fullText from the whole text and shortText from a cut near 200 characters, ending
     * after the first ] or else the first space found from index 199. Example: 300 characters with
     * no ] after 199 and a space at 210 gives the first 211 characters plus ...; with neither
     * found, start goes from -1 to 0 and the cut falls at 199. Text of 200 or fewer characters
     * shares fullText, and null text leaves shortText untouched.
     */
    public void buildText(){
        fullText = TextFormatter.formatText(text);

        if(text != null) {
            if (text.length() > 200) {
                int start = this.text.indexOf("]", 199);
                // indexOf from 199 returns either a position of at least 199 or -1, so this tests
                // for not found.
                if (start <= 0)
                    start = this.text.indexOf(" ", 199);
                // Moves past the found character so it stays in the short text; -1 becomes 0.
                start++;
                if (start > 0)
                    shortText = TextFormatter.formatText(this.text.substring(0, start) + "...");
                else
                    shortText = TextFormatter.formatText(this.text.substring(0, 199) + "...");
                this.longText = true;
            } else
                shortText = fullText;
        }
    }

    public boolean isLikedByUser() {
        return userLiked;
    }

    public boolean isRepostedByUser() {
        return userReposted;
    }

    public void setTarget(Attachment target) {
        this.target = target;
    }

    public ItemList getComments() {
        return comments;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    /**
     * Empty unless parseJson saw a positive comments count.
     */
    public String getCommentsText() {
        return commentsText;
    }

    public long getDate() {
        return date;
    }

    public Attachment getAuthor() {
        return author;
    }

    /**
     * Uses sourceId when from_id was absent or zero.
     */
    public long getFromId() {
        return fromId == 0 ? sourceId : fromId;
    }

    public ArrayList<WallPost> getCopyHistory() {
        return copyHistory;
    }

    public long getPostId() {
        return postId;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public String getLikesText() {
        return likesText;
    }

    public Attachment getSource() {
        return source;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getPostType() {
        return postType;
    }

    public long getId() {
        return id;
    }

    public int getRepostsCount() {
        return repostsCount;
    }

    public String getRepostsText() {
        return repostsText;
    }

    public Spanned getShortText() {
        return shortText;
    }

    public Attachment getTarget() {
        return target;
    }

    public long getSignerId() {
        return signerId;
    }

    public ReachStats getStats() {
        return stats;
    }

    public Spanned getFullText() {
        return fullText;
    }

    public long getToId() {
        return toId;
    }

    /**
     * Created empty on first access, so never null.
     */
    public AttachmentInfo getOptions() {
        if (options == null) options = new AttachmentInfo();
        return options;
    }

    public boolean canPostComments() {
        return canPostComment;
    }

    public void setAuthor(Attachment author) {
        this.author = author;
    }

    public void setMarkedAds(boolean markedAds) {
        this.markedAds = markedAds;
    }

    public boolean isPublishable() {
        return canPublish;
    }

    public void setUserLiked(boolean userLiked) {
        this.userLiked = userLiked;
    }

    public void setSource(Attachment source) {
        this.source = source;
    }

    /**
     * Counter strings start empty and stay empty for zero counts.
     */
    private String likesText = "";
    private String repostsText = "";
    private String commentsText = "";

    /**
     * Rebuilds the likes, reposts and views strings; a count of zero or below gives an empty
     * string. The comments string is set in parseJson instead.
     */
    private void formatCounts() {
        if(likesCount > 0)
            likesText = CommonUtils.formatCompactNumber((float) likesCount);
        else likesText = "";
        if(repostsCount > 0)
            repostsText = CommonUtils.formatCompactNumber((float) repostsCount);
        else repostsText = "";
        if(viewsCount > 0)
            viewsText = CommonUtils.formatCompactNumber((float) viewsCount);
        else viewsText = "";
    }

    /**
     * Looks up the author by from id, the source by owner id and the target by signer id, for the
     * post and each copy; ids not in the map yield null. Groups are found because their keys are
     * negated, so group 30 stored under -30 matches owner_id -30. Only one level of copies is
     * visited.
     */
    public static void attachProfiles(WallPost wallPost, Map<Long, Attachment> profiles){
        wallPost.setAuthor(profiles.get(wallPost.getFromId()));
        wallPost.setSource(profiles.get(wallPost.getOwnerId()));
        wallPost.setTarget(profiles.get(wallPost.getSignerId()));

        if (wallPost.getCopyHistory() != null)
            for (WallPost history : wallPost.getCopyHistory()) {
                history.setAuthor(profiles.get(history.getFromId()));
                history.setSource(profiles.get(history.getOwnerId()));
                history.setTarget(profiles.get(history.getSignerId()));
            }
    }

    public static WallPost fromJson(JSONObject jsonObject) throws JSONException {
        WallPost post = new WallPost();
        post.parseJson(jsonObject);
        return post;
    }

    public static ItemList parseFeed(JSONObject jsonObject) throws JSONException {
        return listFromJson(jsonObject);
    }

    // Parses a list response; groups are keyed by their negated id
    public static ItemList listFromJson(JSONObject jsonObject) {
        // Null input gives an empty list; a JSON error is printed and the list parsed so far is
        // returned without its count.
        ItemList list = new ItemList(WallPost.class);
        if (jsonObject != null) {
            try {
                Map<Long, Attachment> profiles = new HashMap<>();
                if (jsonObject.has("profiles")) {
                    JSONArray items = jsonObject.getJSONArray("profiles");
                    for (int i = 0; i < items.length(); i++) {
                        UserProfile profile = UserProfile.fromJson(items.getJSONObject(i));
                        profiles.put(profile.getId(), profile);
                    }
                }
                if (jsonObject.has("groups")) {
                    JSONArray items = jsonObject.getJSONArray("groups");
                    for (int i = 0; i < items.length(); i++) {
                        Group group = Group.fromJson(items.getJSONObject(i));
                        profiles.put(-group.getId(), group);
                    }
                }
                // items is required; if it is missing, getJSONArray throws and the catch ends
                // parsing.
                JSONArray items = jsonObject.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    WallPost post = fromJson(items.getJSONObject(i));
                    attachProfiles(post, profiles);
                    if (post.getComments() != null) {
                        for (Attachment item : post.getComments().getItems()) {
                            // The comments list is built with Comment.class in parseJson, so its
                            // items are Comment instances.
                            Comment comment = (Comment) item;
                            comment.setAuthor(profiles.get(comment.getFromId()));
                        }
                    }
                    list.getItems().add(post);
                }
                // A missing count gives 0.
                list.setCount(jsonObject.optInt("count"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    public String getTitle() {
        // Example: owner -30 and post 5 give wall-30_5.
        return "wall" + String.valueOf(getOwnerId()) + "_" + String.valueOf(getPostId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseJson(JSONObject response) throws JSONException {
        if (response != null) {
            if(response.has("response")) response = response.getJSONObject("response");

            // When post_id is present it becomes postId and id is kept apart; otherwise id becomes
            // postId and id stays 0.
            if(response.has("post_id")){
                postId = response.optLong("post_id");
                id = response.optLong("id");
            }else
                postId = response.optLong("id");

            date = response.optLong("date");
            fromId = response.optLong("from_id", 0);
            sourceId = response.optLong("source_id", 0);
            // Owner is source_id when nonzero, else owner_id if present, else from_id. Example:
            // source_id 0, no owner_id and from_id 7 give 7.
            ownerId = sourceId != 0 ? sourceId : response.has("owner_id") ? response.optLong("owner_id") : fromId;
            // True only when is_pinned equals 1.
            pinned = !(response.optInt("is_pinned", 0) != 1);
            canEdit = response.optInt("can_edit", 0) == 1;
            toId = response.optLong("to_id");

            if(response.has("post_type")) postType = response.optString("post_type");
            else if(response.has("type")) postType = response.optString("type");

            // Photo, photo_tag, audio and video posts get a localized caption from App string
            // resources in place of their text; topic, suggest, postpone and reply use their text
            // and are marked typed; market is typed with no text; other types use their text
            // untyped. With neither a post_type nor a type key, text stays null and buildText is
            // not called.
            if(postType!=null) {
                if (postType.equals("photo")) {
                    text = App.getInstance().getString(R.string.new_photos);
                    buildText();
                    typed = true;
                } else if (postType.equals("photo_tag")) {
                    text = App.getInstance().getString(R.string.new_photo_tags);
                    buildText();
                    typed = true;
                } else if (postType.equals("audio")) {
                    text = App.getInstance().getString(R.string.new_audios);
                    buildText();
                    typed = true;
                } else if (postType.equals("video")) {
                    text = App.getInstance().getString(R.string.new_videos);
                    buildText();
                    typed = true;
                } else if (postType.equals("topic")) {
                    text = response.optString("text");
                    buildText();
                    typed = true;
                } else if (postType.equals("market")) {
                    typed = true;
                } else if (postType.equals("suggest")) {
                    typed = true;
                    text = response.optString("text");
                    buildText();
                } else if (postType.equals("postpone")) {
                    typed = true;
                    text = response.optString("text");
                    buildText();
                } else if (postType.equals("reply")) {
                    typed = true;
                    text = response.optString("text");
                    buildText();
                } else {
                    text = response.optString("text");
                    buildText();
                }
            }

            signerId = response.optLong("signer_id", 0);
            // Must be read before the copy-history step below, which may move this mark.
            markedAds = response.optInt("marked_as_ads", 0) == 1;

            if (response.has("post_source")) {
                JSONObject post_source = response.getJSONObject("post_source");
                postSourceType = post_source.optString("type");

                if (post_source.has("data")) {
                    post_source.optString("data");
                }
            }

            // Each copy is parsed recursively through fromJson; the list is created only for the
            // first entry, so an empty array leaves copyHistory null.
            if(response.has("copy_history")){
                JSONArray history = response.getJSONArray("copy_history");
                for (int i = 0; i < history.length(); i++) {
                    WallPost wallPost = WallPost.fromJson(history.getJSONObject(i));

                    if (copyHistory == null) {
                        copyHistory = new ArrayList<>();
                    }

                    copyHistory.add(wallPost);
                }
            }
            // the ads mark is moved onto the last post of the copy history
            if (markedAds && copyHistory != null) {
                // After this, isAds on this post is false while hasAds still reports true through
                // the copy.
                markedAds = false;
                copyHistory.get(copyHistory.size() - 1).setMarkedAds(true);
            }

            // Attachment info is parsed from the whole post object.
            options = AttachmentInfo.fromJson(response);

            if(response.has("comments")){
                JSONObject comments = response.optJSONObject("comments");
                commentsCount = comments.optInt("count");
                // can_post defaults to 0, so canPostComment is false unless the reply says 1.
                canPostComment = comments.optInt("can_post", 0) == 1;
                // commentsText is only set here and never cleared, so a reparse with zero comments
                // keeps the old string.
                if(commentsCount > 0)
                    commentsText = CommonUtils.formatCompactNumber((float) commentsCount);

                if(comments.has("list")){
                    this.comments = new ItemList(Comment.class);
                    // list must be a JSON array, or getJSONArray throws.
                    this.comments.parseJson(comments.getJSONArray("list"));
                }
            }
            if(response.has("likes")){
                JSONObject likes = response.optJSONObject("likes");
                likesCount = likes.optInt("count");
                userLiked = likes.optInt("user_likes") == 1;
                // can_like defaults to 1, so canLike is true when the key is absent, unlike the
                // other flags.
                canLike = likes.optInt("can_like", 1) == 1;
                canPublish = likes.optInt("can_publish") == 1;
            }

            if(response.has("reposts")){
                JSONObject reposts = response.optJSONObject("reposts");
                repostsCount = reposts.optInt("count");
                userReposted = reposts.optInt("user_reposted") == 1;
            }

            if(response.has("stats")){
                Object stats = response.get("stats");
                // Only an array form is used, and only its first element; an empty array makes
                // getJSONObject(0) throw.
                if(stats instanceof JSONArray) this.stats = ReachStats.fromJson(((JSONArray) stats).getJSONObject(0));
            }

            if(response.has("views")){
                JSONObject views = response.optJSONObject("views");
                // A views value that is not an object leaves viewsCount at its prior value.
                if(views != null) viewsCount = views.optInt("count");
            }
            // Runs after every counter is read, so the strings match the parsed counts.
            formatCounts();
        }
    }

    /**
     * Every value is written in the order WallPost(Parcel) reads it, and a field added here must
     * be read at the same position there. shortText, fullText, markedAds, canEdit, the author,
     * source and target attachments and the likes, reposts and comments strings are not written,
     * so a recreated post has them at their defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.postId);
        dest.writeLong(this.date);
        dest.writeLong(this.ownerId);
        dest.writeLong(this.fromId);
        dest.writeLong(this.sourceId);
        dest.writeLong(this.signerId);
        dest.writeLong(this.id);
        dest.writeLong(this.toId);
        dest.writeString(this.postType);
        dest.writeString(this.postSourceType);
        dest.writeString(this.text);
        dest.writeParcelable(this.options, flags);
        dest.writeInt(this.commentsCount);
        dest.writeInt(this.likesCount);
        dest.writeInt(this.repostsCount);
        dest.writeInt(this.viewsCount);
        dest.writeByte(this.userLiked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.userReposted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canPublish ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canLike ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canPostComment ? (byte) 1 : (byte) 0);
        dest.writeByte(this.longText ? (byte) 1 : (byte) 0);
        dest.writeByte(this.typed ? (byte) 1 : (byte) 0);
        dest.writeString(this.viewsText);
        // A null list is written as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(this.copyHistory);
        dest.writeParcelable(this.comments, flags);
        dest.writeParcelable(this.stats, flags);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.tags);
    }

    protected WallPost(Parcel in) {
        this.postId = in.readLong();
        this.date = in.readLong();
        this.ownerId = in.readLong();
        this.fromId = in.readLong();
        this.sourceId = in.readLong();
        this.signerId = in.readLong();
        this.id = in.readLong();
        this.toId = in.readLong();
        this.postType = in.readString();
        this.postSourceType = in.readString();
        this.text = in.readString();
        this.options = in.readParcelable(AttachmentInfo.class.getClassLoader());
        this.commentsCount = in.readInt();
        this.likesCount = in.readInt();
        this.repostsCount = in.readInt();
        this.viewsCount = in.readInt();
        this.userLiked = in.readByte() != 0;
        this.userReposted = in.readByte() != 0;
        this.canPublish = in.readByte() != 0;
        this.canLike = in.readByte() != 0;
        this.canPostComment = in.readByte() != 0;
        this.longText = in.readByte() != 0;
        this.typed = in.readByte() != 0;
        this.viewsText = in.readString();
        // Copies are rebuilt recursively through this class's CREATOR.
        this.copyHistory = in.createTypedArrayList(WallPost.CREATOR);
        this.comments = in.readParcelable(ItemList.class.getClassLoader());
        this.stats = in.readParcelable(ReachStats.class.getClassLoader());
        this.pinned = in.readByte() != 0;
        this.tags = in.createStringArrayList();
    }

    /**
     * Negative counts are clamped to 0, so -1 becomes 0 with an empty likesText, and then the
     * counter strings are refreshed.
     */
    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount < 0 ? 0 : likesCount;
        formatCounts();
    }

    public void setFullText(Spanned fullText) {
        this.fullText = fullText;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }
}
