/*
 * Holds one photo album attachment. parseJson fills it from an API album object and then calls
 * finish(), which builds the two-line displayTitle from the title and the photo count. The album
 * moves between components as a Parcelable, and each nullable Long in the parcel is preceded by a
 * presence byte. buildJson and prepare overwrite the same json field that parsing fills, using a
 * compact form. Cover and thumbnail addresses come from three places: the PhotoSizes list
 * (getCoverUrl), thumbSrc (getThumbUrl) and a lazily created Photo (getThumb).
 */
package com.vk.admin.attachments;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Privacy;
import com.vk.admin.utils.PluralFormatter;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Album extends Attachment implements Parcelable {


    /**
     * Holds the source JSON text from parseJson or the compact form from buildJson, whichever ran
     * last; it is the first value written to the parcel.
     */
    private String json;
    /**
     * Boxed so the parcel can record absence; getId and getOwnerId unbox these, so they must hold
     * a value before either getter is called.
     */
    private Long albumId;
    private Long ownerId;
    private String title;
    private String description;


    /**
     * Casts the response's parser object, so the response must have been parsed into an Album; any
     * other type throws ClassCastException.
     */
    public static Album fromHolder(ApiResponse resp) {
        return (Album) resp.parser;
    }


    /**
     * Fills a fresh album through parseJson, which also builds displayTitle.
     */
    public static Album parse(JSONObject jresp) throws JSONException {
        Album result = new Album();
        result.parseJson(jresp);
        return result;
    }

    private Long thumbId;
    private Long created;
    private Long updated;
    private String thumbSrc;
    private int size;
    private boolean canUpload;
    private boolean uploadByAdminsOnly;
    private boolean commentsEnabled;
    private Photo thumb;
    private Privacy privacyView;
    private Privacy privacyComment;
    private PhotoSizes coverSizes;


    /**
     * Built only by finish(); it stays null until parseJson runs or finish() is called directly.
     */
    private Spanned displayTitle;



    /**
     * Written to and read from the parcel; changed only through setState.
     */
    private int state = 0;
    private String nextFrom;
    private int selectedCount;


    public Album() {

    }

    //Getters
    public String getDescription() {
        return description;
    }


    public long getId() {
        return albumId;
    }


    public long getOwnerId() {
        return ownerId;
    }


    public Privacy getPrivacyComment() {
        return privacyComment;
    }


    public Privacy getPrivacyView() {
        return privacyView;
    }


    public int getState() {
        return state;
    }


    public Spanned getDisplayTitle() {
        return displayTitle;
    }


    public int getSize() {
        return size;
    }


    public PhotoSizes getCoverSizes() {
        return coverSizes;
    }


    /**
     * Prefers the "x" cover size, then "m". Gives "" when coverSizes is null or has neither type,
     * for example when the album JSON had no "sizes" array.
     */
    public String getCoverUrl() {
        if (coverSizes != null) {
            PhotoSize size = coverSizes.getSize("x");
            if (size != null)
                return size.getUrl();

            size = coverSizes.getSize("m");
            if (size != null)
                return size.getUrl();

        }

        return "";
    }


    /**
     * Created lazily so callers never get null; the new empty Photo is kept, so later calls return
     * the same instance.
     */
    public Photo getThumb() {
        if (thumb == null) {
            thumb = new Photo();
        }
        return thumb;
    }


    public String getAlbumTitle() {
        return title;
    }





    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }


    public boolean isUploadByAdminsOnly() {
        return uploadByAdminsOnly;
    }


    public boolean isCanUpload() {
        return canUpload;
    }


    public void buildJson() {
        // Replaces the parsed text with five fields. The title goes through Uri.encode, so it
        // appears percent-encoded (a space becomes %20) rather than JSON-escaped, and a null id or
        // owner prints as null. canUpload is written as 1 or 0, the same form parseJson reads from
        // "can_upload".
        json = "{\"id\":" + String.valueOf(albumId) +
                ",\"owner_id\":" + String.valueOf(ownerId) +
                ",\"title\":\"" + Uri.encode(title) + "\"" +
                ",\"size\":" + String.valueOf(size) +
                ",\"can_upload\":" + String.valueOf(canUpload ? 1 : 0) +
                "}";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; before each Long, a byte of 0
     * means null and 1 means a long follows.
     */
    protected Album(Parcel in) {
        json = in.readString();
        if (in.readByte() == 0) {
            albumId = null;
        } else {
            albumId = in.readLong();
        }
        if (in.readByte() == 0) {
            thumbId = null;
        } else {
            thumbId = in.readLong();
        }
        if (in.readByte() == 0) {
            ownerId = null;
        } else {
            ownerId = in.readLong();
        }
        if (in.readByte() == 0) {
            created = null;
        } else {
            created = in.readLong();
        }
        if (in.readByte() == 0) {
            updated = null;
        } else {
            updated = in.readLong();
        }
        title = in.readString();
        description = in.readString();
        thumbSrc = in.readString();
        size = in.readInt();
        canUpload = in.readByte() != 0;
        uploadByAdminsOnly = in.readByte() != 0;
        commentsEnabled = in.readByte() != 0;
        privacyView = in.readParcelable(Privacy.class.getClassLoader());
        privacyComment = in.readParcelable(Privacy.class.getClassLoader());
        state = in.readInt();
    }

    /**
     * Any change here must be mirrored in the Parcel constructor, field for field and in the same
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
        if (albumId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(albumId);
        }
        if (thumbId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(thumbId);
        }
        if (ownerId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(ownerId);
        }
        if (created == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(created);
        }
        if (updated == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(updated);
        }
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(thumbSrc);
        dest.writeInt(size);
        dest.writeByte((byte) (canUpload ? 1 : 0));
        dest.writeByte((byte) (uploadByAdminsOnly ? 1 : 0));
        dest.writeByte((byte) (commentsEnabled ? 1 : 0));
        dest.writeParcelable(privacyView, flags);
        dest.writeParcelable(privacyComment, flags);
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };


    @Override
    public boolean isSameAs(Attachment other) {
        // Compares album ids only, through Objects.equals, so two albums whose ids are both null
        // count as the same.
        return other instanceof Album && Objects.equals(((Album) other).albumId, this.albumId);
    }


    public void setPhotoCount(int photoCount) {
        this.size = photoCount;
    }

    public void setId(long id) {
        this.albumId = id;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setCanUpload(boolean canUpload) {
        this.canUpload = canUpload;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCoverSizes(PhotoSizes sizes) {
        this.coverSizes = sizes;
    }

    public void setCoverSizesCopy(PhotoSizes sizes) {
        this.coverSizes = sizes;
    }



    @Override
    public String getTitle() {
        // Builds the reference "album<owner>_<id>"; owner 5 and id 7 give "album5_7".
        return "album" + String.valueOf(getOwnerId()) + "_" + String.valueOf(getId());
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        // A null object leaves every field unchanged.
        if (js != null) {
            json = js.toString();

            // optLong yields 0 for absent keys, so these Longs are non-null after parsing.
            albumId = js.optLong("id");
            thumbId = js.optLong("thumb_id");
            ownerId = js.optLong("owner_id");

            title = js.optString("title");
            description = js.optString("description");

            created = js.optLong("created");
            updated = js.optLong("updated");

            size = js.optInt("size");

            // An explicit can_upload wins. Otherwise uploading is allowed only for an album with a
            // positive id whose owner is the current account user.
            if (js.has("can_upload"))
                canUpload = js.optInt("can_upload") == 1;
            else
                canUpload = ownerId == AccountManager.getCurrentUser().getId() && albumId > 0;

            uploadByAdminsOnly = js.optInt("upload_by_admins_only") == 1;
            // The flag is inverted: a missing "comments_disabled" reads as 0, so comments count as
            // enabled.
            commentsEnabled = js.optInt("comments_disabled") != 1;

            // thumbSrc first takes the large URL of the embedded thumb photo, and a "thumb_src"
            // key then overrides it; with neither key, optString sets thumbSrc to "".
            if (js.has("thumb")) {
                thumb = Photo.parse(js.optJSONObject("thumb"));
                thumbSrc = thumb.getLargeUrl();
            }
            if (js.has("thumb_src") || !js.has("thumb"))
                thumbSrc = js.optString("thumb_src");
            // Always assigns an object; without a "sizes" array its lookups return null, and
            // getCoverUrl falls back to "".
            coverSizes = PhotoSizes.parse(js);

            // Each Privacy is given the key it reads from this same album object.
            privacyView = new Privacy("privacy_view");
            privacyView.parseJson(js);

            privacyComment = new Privacy("privacy_comment");
            privacyComment.parseJson(js);


            // Must run after title and size are assigned, because finish reads both.
            finish();
        }
    }

    /**
     * Builds the two-line display title from the title and the photo count.
     */
    public void finish() {
        PluralFormatter f = new PluralFormatter("photos_");

        String displayedTitle;
        // title must be non-null: parseJson's optString ensures that, but an album built with the
        // empty constructor needs setTitle first. A 25-character title is cut to its first 20
        // characters plus "...", giving 23, before the newline and the count formatted by
        // PluralFormatter are appended.
        if (title.length() > 20) {
            displayedTitle = title.substring(0, 20) + "...";
        } else {
            displayedTitle = title;
        }

        displayedTitle += "\n" + f.format(size);
        // TextFormatter.parseText turns the combined text into the Spanned that getDisplayTitle
        // returns.
        displayTitle = TextFormatter.parseText(displayedTitle);
    }

    public static Album fromJson(JSONObject json) throws JSONException {
        return parse(json);
    }

    public Privacy getPrivacy() {
        return privacyView;
    }

    public boolean canUpload() {
        return canUpload;
    }

    /**
     * The cover address; "" when the album has none.
     */
    public String getThumbUrl() {
        return thumbSrc != null ? thumbSrc : "";
    }

    public void setThumb(String thumbUrl) {
        this.thumbSrc = thumbUrl;
    }

    public String getNextFrom() {
        return nextFrom;
    }

    public void setNextFrom(String nextFrom) {
        this.nextFrom = nextFrom;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Sets the number of photos selected in this album.
     */
    public void setCount(int count) {
        this.selectedCount = count;
    }

    /**
     * Makes the album ready to be handed on in an intent.
     */
    public void prepare() {
        // Only rebuilds json, so the parcel then carries the compact string instead of the parsed
        // one.
        buildJson();
    }
}
