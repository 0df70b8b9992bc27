/*
 * Holds one market album parsed from an API JSON object, which may be wrapped in a "response" key,
 * or rebuilt from a Parcel. fromJson creates an instance and runs parseJson, which fills the ids,
 * title, count, update time and optional photo. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order. Labels and the cached display title are not carried
 * across a Parcel.
 */
package com.vk.admin.api.market.album;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.attachments.Photo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketAlbum extends Attachment implements Parcelable {
    private long albumId;
    private long ownerId;
    private String title;
    private int count;
    private long updatedTime;
    private Photo photo;
    /**
     * Built on the first getDisplayTitle call and reused after that. setTitle does not clear it,
     * and it is not written to a Parcel.
     */
    private transient String displayTitleCache;
    private ArrayList<String> labels;

    @Override
    public boolean isSameAs(Attachment a) {
        // Two albums match when their album ids are equal; the owner id is not compared.
        return a instanceof MarketAlbum && ((MarketAlbum) a).albumId == albumId;
    }

    public int getCount() {
        return count;
    }

    public static MarketAlbum fromJson(JSONObject json) throws JSONException {
        MarketAlbum album = new MarketAlbum();
        album.parseJson(json);
        return album;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * A title longer than 20 characters is cut to 20 and gets "..." with no second line. A shorter
     * one gets a newline and the localized market_album string, so "Shoes" becomes "Shoes" with
     * that string on the next line. title must be non-null here.
     */
    public String getDisplayTitle() {
        if (displayTitleCache == null)
            displayTitleCache = title.length() > 20 ? title.substring(0, 20) + "..." : title + "\n" + App.getInstance().getString(R.string.market_album);
        return displayTitleCache;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // Unwraps the API reply envelope, so both the full reply and a bare album object
            // parse.
            if (json.has("response")){
                json = json.getJSONObject("response");
            }
            this.albumId = json.optLong("id");
            this.ownerId = json.optLong("owner_id");
            this.title = json.optString("title");
            this.count = json.optInt("count");
            this.updatedTime = json.optLong("updated_time");
            // photo keeps its old value when the key is absent.
            if (json.has("photo"))
                photo = Photo.fromJson(json.getJSONObject("photo"));
        }
    }

    @Override
    public String getTitle() {
        // Key built from the owner and album ids; for example, owner -5 and album 12 give
        // "market_album-5_12".
        return "market_album" + String.valueOf(getOwnerId()) + "_" + String.valueOf(getAlbumId());
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getAlbumTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<String> getLabels() {
        if (labels == null) {
            labels = new ArrayList<>();
        }
        return labels;
    }

    public MarketAlbum() {

    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly.
        dest.writeLong(this.albumId);
        dest.writeLong(this.ownerId);
        dest.writeString(this.title);
        dest.writeInt(this.count);
        dest.writeLong(this.updatedTime);
        dest.writeParcelable(this.photo, flags);
    }

    public MarketAlbum(Parcel in) {
        this.albumId = in.readLong();
        this.ownerId = in.readLong();
        this.title = in.readString();
        this.count = in.readInt();
        this.updatedTime = in.readLong();
        this.photo = in.readParcelable(Photo.class.getClassLoader());
    }

    public static final Creator<MarketAlbum> CREATOR = new Creator<MarketAlbum>() {
        @Override
        public MarketAlbum createFromParcel(Parcel source) {
            return new MarketAlbum(source);
        }

        @Override
        public MarketAlbum[] newArray(int size) {
            return new MarketAlbum[size];
        }
    };
}
