/*
 * Models a single photo. parseJson reads an API photo object and keeps two kinds of address:
 * legacy fixed-size URL fields and a PhotoSizes list keyed by size type. It then fills missing
 * dimensions from that list and computes scaled thumbnail dimensions. Each URL getter walks its
 * own order of size types, falls back to the legacy fields, then returns "". For local pictures,
 * setSource puts one address in all four legacy fields so that every getter can fall back to it.
 * The photo crosses components as a Parcelable whose write order and read order must match, and
 * copyFrom takes over another Photo's server data.
 */
package com.vk.admin.attachments;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends Attachment implements Parcelable {


    /**
     * Legacy fixed-size addresses; each URL getter uses them only after its size-list lookups
     * fail.
     */
    private String photo75; //photo_src_small
    private String photo130; //photo_src
    private String photo604; //photo_src_big
    private String photo807;
    /**
     * Source dimensions taken from the API, or from the size list when either is absent or 0 (see
     * parseJson).
     */
    private int width;
    private int height;
    /**
     * Derived by scaleSize and exposed through getThumbWidth and getThumbHeight.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Stays 0 until parsed; isSameAs compares this value alone.
     */
    private long photoId = 0;
    private long albumId;
    private long ownerId;
    private long userId;
    private long date;
    private String text;
    private boolean selected;
    private String localPath;
    private PhotoSizes sizes;
    private boolean userLikes = false;
    private int likesCount = 0;
    private int commentsCount = 0;
    /**
     * Starts true, but parseJson overwrites it from "can_comment", which counts as false when
     * absent.
     */
    private boolean canComment = true;
    private int tagsCount = 0;
    private String accessKey;
    private double lat = 0;
    private double lng = 0;
    private boolean marked = false;
    /**
     * Free-form values set by callers and carried through the parcel.
     */
    private String extra = null;
    private String placeholder = null;
    private String locationName;
    private boolean uploaded;
    private boolean uploading;
    /**
     * Casts the response's parser object, so the response must have been parsed into a Photo.
     */
    public static Photo fromHolder(ApiResponse resp) {
        return (Photo) resp.parser;
    }


    public static Photo parse(JSONObject jresp) throws JSONException {
        Photo result = new Photo();
        result.parseJson(jresp);
        return result;
    }


    public String getText() {
        return text;
    }


    public String getPhotoUrl() {
        // Returns the first match among types "o", "m", "p", "q", then the 130, 75 and 604 legacy
        // fields, or "" if none exists. A list holding only "m" and "q" yields the "m" address.
        if (sizes != null) {
            PhotoSize size = sizes.getSize("o");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("m");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("p");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("q");
            if (size != null)
                return size.getUrl();

        }

        if (photo130 != null) return photo130;
        if (photo75 != null) return photo75;
        if (photo604 != null) return photo604;

        return "";
    }


    public String getLocalPath() {
        return localPath;
    }


    public long getUserId() {
        return userId;
    }


    //Getters

    public String getLargeUrl() {
        // Uses getBestSize's pick (x before y, z, w, m); without a match it tries the 604, 807 and
        // 130 fields in that order.
        if (sizes != null) {
            PhotoSize size = getBestSize();
            if (size != null)
                return size.getUrl();

        }

        if (photo604 != null)
            return photo604;
        if (photo807 != null)
            return photo807;
        if (photo130 != null)
            return photo130;

        return "";
    }


    public int getWidth() {
        return width;
    }


    public boolean isMarked() {
        return marked;
    }


    public boolean isLiked() {
        return userLikes;
    }


    public void setPhoto130(String photo130) {
        this.photo130 = photo130;
    }

    public void setPhoto75(String photo75) {
        this.photo75 = photo75;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getAlbumId() {
        return albumId;
    }


    public int getCommentsCount() {
        return commentsCount;
    }


    public long getDate() {
        return date;
    }


    public String getSmallUrl() {
        // Order is "w", "z", "y", "x", then the 807, 604 and 130 fields, so the widest legacy
        // field comes first.
        if (sizes != null) {
            PhotoSize size = sizes.getSize("w");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("z");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("y");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("x");
            if (size != null)
                return size.getUrl();

        }

        if (photo807 != null)
            return photo807;
        if (photo604 != null)
            return photo604;
        if (photo130 != null)
            return photo130;

        return "";
    }


    public int getHeight() {
        return height;
    }


    public long getId() {
        return photoId;
    }


    public double getLat() {
        return lat;
    }


    public int getLikesCount() {
        return likesCount;
    }


    public double getLng() {
        return lng;
    }


    public String getPlaceholder() {
        return placeholder;
    }


    public String getThumbUrl() {
        // Tries "z", "y", "x", then the 807, 604 and 130 fields; the info log runs on every call
        // that has a size list.
        if (sizes != null) {
            AdminLog.logInfo("Sizes not null");
            PhotoSize size = sizes.getSize("z");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("y");
            if (size != null)
                return size.getUrl();

            size = sizes.getSize("x");
            if (size != null)
                return size.getUrl();

        }

        if (photo807 != null)
            return photo807;
        if (photo604 != null)
            return photo604;
        if (photo130 != null)
            return photo130;

        return "";
    }


    public long getOwnerId() {
        return ownerId;
    }


    public PhotoSize getBestSize() {
        // Returns the first of "x", "y", "z", "w", "m" that is present, or null when none is
        // present or there is no list; getLargeUrl turns null into its field fallback.
        if (sizes != null) {
            PhotoSize size = sizes.getSize("x");
            if (size != null)
                return size;

            size = sizes.getSize("y");
            if (size != null)
                return size;

            size = sizes.getSize("z");
            if (size != null)
                return size;

            size = sizes.getSize("w");
            if (size != null)
                return size;

            size = sizes.getSize("m");
            if (size != null)
                return size;

        }
        return null;
    }


    public PhotoSizes getSizes() {
        return sizes;
    }


    public int getScaledHeight() {
        return scaledHeight;
    }


    public int getScaledWidth() {
        return scaledWidth;
    }


    public String getPhoto130() {
        return photo130;
    }


    public String getPhoto604() {
        return photo604;
    }


    public String getPhoto75() {
        return photo75;
    }


    public String getPhoto807() {
        return photo807;
    }


    public int getTagsCount() {
        return tagsCount;
    }


    public boolean isCanComment() {
        return canComment;
    }


    public String getAccessKey() {
        return accessKey;
    }


    public String getExtra() {
        return extra;
    }


    public void setExtra(String extra) {
        this.extra = extra;
    }


    public void setSource(String src, String url) {

        // Points all four legacy fields at one address, so with no size list every URL getter
        // returns url, while localPath keeps the source path.
        this.localPath = src;
        photo807 = url;
        photo604 = url;
        photo130 = url;
        photo75 = url;
    }

    @SuppressWarnings("WeakerAccess")
    public void copyFrom(Photo p) {
        // Takes over the other photo's server-side data. Selection, marks, local path, extra,
        // placeholder and scaled dimensions keep their current values, so call scaleSize
        // afterwards if the thumbnail size must follow the new width and height. The size list
        // object is shared, not duplicated.
        this.photo130 = p.getPhoto130();
        this.photo75 = p.getPhoto75();
        this.photo604 = p.getPhoto604();
        this.photo807 = p.getPhoto807();
        sizes = p.getSizes();

        width = p.getWidth();
        height = p.getHeight();

        photoId = p.getId();
        albumId = p.getAlbumId();
        ownerId = p.getOwnerId();
        userId = p.getUserId();
        date = p.getDate();
        text = p.getText();
        userLikes = p.isLiked();
        likesCount = p.getLikesCount();
        commentsCount = p.getCommentsCount();
        canComment = p.isCanComment();
        tagsCount = p.getTagsCount();
        lat = p.getLat();
        lng = p.getLng();
        accessKey = p.getAccessKey();


        AdminLog.logInfo("Photo switched");
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void scaleSize() {
        // Recomputes the scaled pair from width and height through CommonUtils.scaleDimensions,
        // passing 0, 100 dp converted to pixels, and false; call it again after changing width or
        // height.
        Pair<Integer, Integer> scaled = CommonUtils.scaleDimensions(width, height, 0, CommonUtils.dpToPx(100.0F), false);
        scaledWidth = scaled.first;
        scaledHeight = scaled.second;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setUserLikes(boolean userLikes) {
        this.userLikes = userLikes;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Photo(Parcel in) {
        // Reads in the same order writeToParcel writes; the size list is rebuilt by the PhotoSizes
        // parcel constructor.
        photo75 = in.readString();
        photo130 = in.readString();
        photo604 = in.readString();
        photo807 = in.readString();
        width = in.readInt();
        height = in.readInt();
        scaledWidth = in.readInt();
        scaledHeight = in.readInt();
        photoId = in.readLong();
        albumId = in.readLong();
        ownerId = in.readLong();
        userId = in.readLong();
        date = in.readLong();
        text = in.readString();
        selected = in.readByte() != 0;
        localPath = in.readString();
        sizes = in.readParcelable(PhotoSizes.class.getClassLoader());
        userLikes = in.readByte() != 0;
        likesCount = in.readInt();
        commentsCount = in.readInt();
        canComment = in.readByte() != 0;
        tagsCount = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
        marked = in.readByte() != 0;
        extra = in.readString();
        placeholder = in.readString();
        accessKey = in.readString();
    }


    public Photo() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order identical to the Parcel constructor; a new field must go in at the same
        // position in both places.
        dest.writeString(photo75);
        dest.writeString(photo130);
        dest.writeString(photo604);
        dest.writeString(photo807);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(scaledWidth);
        dest.writeInt(scaledHeight);
        dest.writeLong(photoId);
        dest.writeLong(albumId);
        dest.writeLong(ownerId);
        dest.writeLong(userId);
        dest.writeLong(date);
        dest.writeString(text);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(localPath);
        dest.writeParcelable(sizes, flags);
        dest.writeByte((byte) (userLikes ? 1 : 0));
        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeByte((byte) (canComment ? 1 : 0));
        dest.writeInt(tagsCount);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeByte((byte) (marked ? 1 : 0));
        dest.writeString(extra);
        dest.writeString(placeholder);
        dest.writeString(accessKey);
    }

    @Override
    public boolean isSameAs(Attachment other) {
        // Matches by photoId only, so two unparsed photos (both id 0) count as the same.
        return other instanceof Photo && ((Photo) other).photoId == this.photoId;
    }

    @SuppressWarnings("unused")
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public String getTitle() {
        // Builds "photo<owner>_<id>"; owner -10 and id 3 give "photo-10_3".
        return "photo" + String.valueOf(getOwnerId()) + "_" + String.valueOf(getId());
    }

    @Override
    public void parseJson(JSONObject sourcejs) throws JSONException {
        // A null object leaves the photo unchanged.
        if (sourcejs != null) {
            JSONObject jobj = sourcejs;


            // Accepts either a bare photo object or one wrapped in "response".
            if (sourcejs.has("response")) {
                jobj = sourcejs.getJSONObject("response");
            }

            // Each key is copied only when present, so values set earlier, for example by
            // setSource, survive a parse that lacks them.
            if (jobj.has("photo_75"))
                photo75 = jobj.optString("photo_75");
            if (jobj.has("photo_130"))
                photo130 = jobj.optString("photo_130");
            if (jobj.has("photo_604"))
                photo604 = jobj.optString("photo_604");
            if (jobj.has("photo_807"))
                photo807 = jobj.optString("photo_807");


            // The older key names are read second, so when both spellings exist the older ones
            // win.
            if (jobj.has("photo_src_small"))
                photo75 = jobj.optString("photo_src_small");
            if (jobj.has("photo_src"))
                photo130 = jobj.optString("photo_src");
            if (jobj.has("photo_src_big"))
                photo604 = jobj.optString("photo_src_big");



            // Absent width and height default to 512. The size-list fallback below runs when either
            // is absent or 0.
            text = jobj.optString("text");
            width = jobj.optInt("width", 512);
            height = jobj.optInt("height", 512);
            photoId = jobj.optLong("id");
            albumId = jobj.optLong("album_id");
            ownerId = jobj.optLong("owner_id");
            userId = jobj.optLong("user_id");
            date = jobj.optLong("date");
            // Both default to 0.0; longitude is read from the "long" key.
            lat = jobj.optDouble("lat", 0.0);
            lng = jobj.optDouble("long", 0.0);

            // getJSONObject throws JSONException if "likes" is not an object, which ends the parse
            // with only the earlier fields set.
            if (jobj.has("likes")) {
                JSONObject jLikes = jobj.getJSONObject("likes");
                likesCount = jLikes.optInt("count");
                userLikes = jLikes.optInt("user_likes", 0) == 1;
            }

            if (jobj.has("comments")) {
                JSONObject jComments = jobj.getJSONObject("comments");
                commentsCount = jComments.optInt("count");
            }
            // An absent "can_comment" counts as 0, which turns commenting off.
            canComment = jobj.optInt("can_comment", 0) == 1;
            if (jobj.has("tags")) {
                JSONObject jTags = jobj.getJSONObject("tags");
                tagsCount = jTags.optInt("count");
            }
            // optString gives "" when there is no access key.
            accessKey = jobj.optString("access_key");

            // PhotoSizes.parse always returns an object, so the fallback below can call getSize
            // without a null check.
            sizes = PhotoSizes.parse(jobj);


            // Take missing dimensions from the size list; later matches override earlier ones
            if (height == 0 || width == 0 || !jobj.has("width") || !jobj.has("height")) {
                // Suppose width is explicitly 0 and the list has "w" 1280x960 and "x" 604x453. "w"
                // sets 1280x960 and "x" then replaces it, ending at 604x453. A photo with neither
                // key and no listed size keeps the 512x512 default.
                PhotoSize size = sizes.getSize("w");
                if (size != null) {
                    width = size.getWidth();
                    height = size.getHeight();
                }

                size = sizes.getSize("z");
                if (size != null) {
                    width = size.getWidth();
                    height = size.getHeight();
                }


                size = sizes.getSize("y");
                if (size != null) {
                    width = size.getWidth();
                    height = size.getHeight();
                }


                size = sizes.getSize("x");
                if (size != null) {
                    width = size.getWidth();
                    height = size.getHeight();
                }

            }

            // Runs last so the thumbnail dimensions reflect the final width and height.
            scaleSize();


        }
    }

    public static Photo fromJson(JSONObject json) throws JSONException {
        return parse(json);
    }

    public String getDescription() {
        return text;
    }

    public String getImageUrl() {
        return getLargeUrl();
    }

    public String getUrl() {
        // Gives the getPhotoUrl order (o, m, p, q), which differs from getImageUrl's getLargeUrl
        // order.
        return getPhotoUrl();
    }

    /**
     * The thumbnail address, as getThumbUrl gives it.
     */
    public String getThumb() {
        return getThumbUrl();
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getPath() {
        return localPath;
    }

    public int getThumbWidth() {
        return scaledWidth;
    }

    public int getThumbHeight() {
        return scaledHeight;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isCommentsEnabled() {
        // Reports canComment, so it follows the "can_comment" value from the last parse.
        return canComment;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * A local file that is being uploaded; the hash names the upload and is not kept.
     */
    public void setLocalFile(String path, String hash) {
        this.localPath = path;
    }

    /**
     * A picked photo: its local path, shown from uri until it is uploaded.
     */
    public void setPhoto(String path, String uri) {
        setSource(path, uri);
    }

    public void setLargeUrl(String url) {
        // Sets only the 604 field, which getLargeUrl returns only when the size list yields no
        // best size.
        photo604 = url;
    }

    public void setSmallUrl(String url) {
        // Sets only the 130 field, which getSmallUrl reaches after the 807 and 604 fields.
        photo130 = url;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * Computes the thumbnail size once width and height are set.
     */
    public void initSizes() {
        scaleSize();
    }
}
