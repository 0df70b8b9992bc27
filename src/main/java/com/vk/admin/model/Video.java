/*
 * Models a video: ids, dates, text, preview images, counters, permission flags, stream URLs per
 * quality and privacy settings. parseJson fills it from an API object, unwrapping a response
 * envelope. It also derives noFiles from the stream URLs and formats viewsText from the view
 * count. writeToParcel and the Parcel constructor share one field order that must be kept in step.
 * isSameAs compares ids, and getTitle builds an identifier from the owner and the id.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.utils.PluralFormatter;

public class Video extends Attachment implements Parcelable {
    private long id = 0;
    private long ownerId;
    private long date;
    private long addingDate;
    private String title;
    private String description;
    private String accessKey;
    private int duration;
    private String photo130;
    private String photo320;
    private String photo604;
    private String photoSmall;
    private int views = 0;
    private boolean liked = false;
    private int likesCount = 0;
    private int commentsCount = 0;
    /**
     * Field initialisers apply only to unparsed instances. parseJson resets every flag from the
     * JSON, where a missing key reads as false, so canComment becomes false unless can_comment is
     * 1.
     */
    private boolean canComment = true;
    private boolean canRepost = false;
    private boolean repeat = false;
    /**
     * Read from is_private and carried as the last byte of the parcel.
     */
    private boolean isPrivate;
    private boolean live = false;
    private boolean processing = false;
    private Privacy privacyView;
    private Privacy privacyComment;
    private boolean canAdd = false;
    private boolean canEdit = false;
    /**
     * The stream URLs start empty rather than null, so the length checks in parseJson work when
     * the files object is absent.
     */
    private String url240 = "";
    private String url360 = "";
    private String url480 = "";
    private String url720 = "";
    private String url1080 = "";
    private String externalUrl = "";
    private boolean noFiles;
    private String player;
    private String platform = "";

    /**
     * Filled only by parseJson or from a parcel; null on a freshly constructed Video.
     */
    private String viewsText;

    /**
     * Returns a Video with default fields if json is null.
     */
    public static Video fromJson(JSONObject json) throws JSONException {
        Video video = new Video();
        video.parseJson(json);
        return video;
    }

    public String getVideoTitle() {
        return title;
    }

    public int getViews() {
        return views;
    }

    public String getViewsText() {
        return viewsText;
    }

    /**
     * Picks the first non-empty value among photo604, photo320 and photo130, or returns an empty
     * string; for example, an empty photo604 with photo320 set gives photo320.
     */
    public String getBestPhoto() {
        String result = "";
        if (photo604.length() > 0) {
            result = photo604;
        } else if (photo320.length() > 0) {
            result = photo320;
        } else if (photo130.length() > 0) {
            result = photo130;
        }
        return result;
    }

    public boolean isNoFiles() {
        return noFiles;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isLiked() {
        return liked;
    }

    @Override
    public boolean isSameAs(Attachment attachment) {
        if (attachment instanceof Video) {
            return ((Video) attachment).id == id;
        } else {
            return false;
        }
    }

    public boolean canComment() {
        return canComment;
    }

    public boolean canEdit() {
        return canEdit;
    }

    /**
     * A video with no view privacy counts as public; otherwise only Privacy level 4 does.
     */
    public boolean isPublic() {
        if (privacyView == null) {
            return true;
        }
        return privacyView.getLevel() == 4;
    }

    public String getUrl1080() {
        return url1080;
    }

    public String getUrl240() {
        return url240;
    }

    public String getUrl360() {
        return url360;
    }

    public String getUrl480() {
        return url480;
    }

    public String getUrl720() {
        return url720;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public Video() {
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public long getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public long getId() {
        return id;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getPhoto130() {
        return photo130;
    }

    public String getPhoto320() {
        return photo320;
    }

    public String getPhoto604() {
        return photo604;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlayer() {
        return player;
    }

    /**
     * True for a video hosted on another platform (the API's "platform" field is set).
     */
    public boolean isExternal() {
        return platform != null && platform.length() > 0;
    }

    public Privacy getPrivacyComment() {
        return privacyComment;
    }

    public Privacy getPrivacyView() {
        return privacyView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel format. The Parcel constructor reads the same sequence, with
        // each boolean as a single byte, 1 for true.
        out.writeString(photo130);
        out.writeString(photo320);
        out.writeString(photo604);
        out.writeString(photoSmall);

        out.writeLong(id);
        out.writeLong(ownerId);
        out.writeLong(date);
        out.writeLong(addingDate);
        out.writeString(title);
        out.writeString(description);
        out.writeString(accessKey);
        out.writeInt(duration);
        out.writeInt(views);
        out.writeByte((byte) (liked ? 1 : 0));
        out.writeInt(likesCount);
        out.writeInt(commentsCount);
        out.writeByte((byte) (canComment ? 1 : 0));
        out.writeByte((byte) (canRepost ? 1 : 0));
        out.writeByte((byte) (repeat ? 1 : 0));
        out.writeByte((byte) (live ? 1 : 0));
        out.writeByte((byte) (processing ? 1 : 0));
        out.writeByte((byte) (canAdd ? 1 : 0));
        out.writeByte((byte) (canEdit ? 1 : 0));
        // Either Privacy may be null, for example on an unparsed Video; writeParcelable records
        // the null and readParcelable returns null.
        out.writeParcelable(privacyView, flags);
        out.writeParcelable(privacyComment, flags);
        out.writeString(url240);
        out.writeString(url360);
        out.writeString(url480);
        out.writeString(url720);
        out.writeString(url1080);
        out.writeString(externalUrl);
        out.writeString(platform);
        out.writeByte((byte)(noFiles ? 1 : 0));
        out.writeString(player);
        out.writeString(viewsText);
        out.writeByte((byte)(isPrivate ? 1 : 0));
    }

    /**
     * Takes only the five stream URLs and the external URL from another Video; noFiles, ids and
     * metadata stay as they are.
     */
    public void copyFiles(Video uploadedVideo) {
        url240 = uploadedVideo.getUrl240();
        url360 = uploadedVideo.getUrl360();
        url480 = uploadedVideo.getUrl480();
        url720 = uploadedVideo.getUrl720();
        url1080 = uploadedVideo.getUrl1080();
        externalUrl = uploadedVideo.getExternalUrl();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean canAdd() {
        return canAdd;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        if (json.has("response")) {
            json = json.getJSONObject("response");
        }
        photo130 = json.optString("photo_130");
        photo320 = json.optString("photo_320");
        photo604 = json.optString("photo_604");
        id = json.optLong("id");
        ownerId = json.optLong("owner_id");
        date = json.optLong("date");
        addingDate = json.optLong("adding_date");
        title = json.optString("title");
        description = json.optString("description");
        accessKey = json.optString("access_key");
        duration = json.optInt("duration");
        views = json.optInt("views");
        // comments holds a plain count here, while the likes count is read from a nested object
        // below.
        commentsCount = json.optInt("comments");
        // Each flag is true only for the integer 1; absent keys default to 0.
        isPrivate = json.optInt("is_private", 0) == 1;
        canComment = json.optInt("can_comment", 0) == 1;
        canRepost = json.optInt("can_repost", 0) == 1;
        repeat = json.optInt("repeat", 0) == 1;
        live = json.optInt("live", 0) == 1;
        processing = json.optInt("processing", 0) == 1;
        // player defaults to an empty string when absent.
        player = json.optString("player", "");
        // likesCount and liked change only when a likes object is present; otherwise their earlier
        // values stay.
        if (json.has("likes")) {
            JSONObject likesJson = json.getJSONObject("likes");
            likesCount = likesJson.optInt("count");
            liked = likesJson.optInt("user_likes", 0) == 1;
        }
        // Without a files object the URLs keep their current values, which are empty on a new
        // instance.
        if (json.has("files")) {
            JSONObject files = json.getJSONObject("files");
            url240 = files.optString("mp4_240");
            url360 = files.optString("mp4_360");
            url480 = files.optString("mp4_480");
            url720 = files.optString("mp4_720");
            url1080 = files.optString("mp4_1080");
            externalUrl = files.optString("external");
        }
        // noFiles becomes true when all five quality URLs are empty, whatever externalUrl holds;
        // for example, a files object with only external set still gives noFiles true and
        // isAvailable false.
        if (url240.length() == 0 && url360.length() == 0 && url480.length() == 0 &&
                url720.length() == 0 && url1080.length() == 0) {
            noFiles = true;
        }

        // Each Privacy gets its key name and reads from the whole video object.
        privacyView = new Privacy("privacy_view");
        privacyView.parseJson(json);
        privacyComment = new Privacy("privacy_comment");
        privacyComment.parseJson(json);
        canEdit = json.optInt("can_edit", 0) == 1;
        canAdd = json.optInt("can_add", 0) == 1;
        // An empty platform makes isExternal return false.
        platform = json.optString("platform");

        // Built from the parsed view count, so this must come after views is read.
        viewsText = new PluralFormatter("views_").format(views);
    }

    /**
     * Reads in writeToParcel's order; a byte is treated as true when it is non-zero.
     */
    protected Video(Parcel in) {
        photo130 = in.readString();
        photo320 = in.readString();
        photo604 = in.readString();
        photoSmall = in.readString();

        id = in.readLong();
        ownerId = in.readLong();
        date = in.readLong();
        addingDate = in.readLong();
        title = in.readString();
        description = in.readString();
        accessKey = in.readString();
        duration = in.readInt();
        views = in.readInt();
        liked = in.readByte() != 0;
        likesCount = in.readInt();
        commentsCount = in.readInt();
        canComment = in.readByte() != 0;
        canRepost = in.readByte() != 0;
        repeat = in.readByte() != 0;
        live = in.readByte() != 0;
        processing = in.readByte() != 0;
        canAdd = in.readByte() != 0;
        canEdit = in.readByte() != 0;
        privacyView = in.readParcelable(Privacy.class.getClassLoader());
        privacyComment = in.readParcelable(Privacy.class.getClassLoader());
        url240 = in.readString();
        url360 = in.readString();
        url480 = in.readString();
        url720 = in.readString();
        url1080 = in.readString();
        externalUrl = in.readString();
        platform = in.readString();
        noFiles = in.readByte() != 0;
        player = in.readString();
        viewsText = in.readString();
        isPrivate = in.readByte() != 0;
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public String getTitle() {
        // Builds an identifier such as video-5_42 from owner -5 and id 42; the access key is not
        // included.
        return "video" + getOwnerId() + "_" + getId();
    }

    /**
     * False while the video is processing or has no files to play.
     */
    public boolean isAvailable() {
        return !processing && !noFiles;
    }

    /**
     * The preview uses photo320 directly, with none of getBestPhoto's fallback.
     */
    public String getPreviewUrl() {
        return photo320;
    }
}
