/*
 * Holds one audio track parsed from JSON and carries it across Parcels. The display duration text
 * is derived once at parse time from the numeric duration, and getTitle builds a key from the
 * owner and track ids.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Attachment implements Parcelable {

    private String artist;
    private long albumId;
    private long date;
    private long duration;
    /**
     * Derived from duration in parseJson and parcelled as a string, so it is restored rather than
     * recomputed after unparcelling.
     */
    private String durationText;
    private int genreId;
    private long id;
    private long lyricsId;
    private String title;
    private String url;
    private long ownerId;

    public static Audio fromJson(JSONObject json) throws JSONException {
        Audio audio = new Audio();
        audio.parseJson(json);
        return audio;
    }

    /**
     * Unwraps an optional "response" envelope. Missing numeric fields become 0 and missing strings
     * become ""; a null argument skips everything, leaving every field at its default and
     * durationText null.
     */
    public void parseJson(JSONObject json) throws JSONException {
        JSONObject response = json;
        if (response != null) {
            if (response.has("response")) {
                response = response.getJSONObject("response");
            }
            this.id = response.optLong("id");
            this.ownerId = response.optLong("owner_id");
            this.duration = response.optLong("duration");
            this.lyricsId = response.optLong("lyrics_id");
            this.albumId = response.optLong("album_id");
            this.date = response.optLong("date");
            this.title = response.optString("title");
            this.artist = response.optString("artist");
            this.url = response.optString("url");
            this.genreId = response.optInt("genre_id");
            this.durationText = CommonUtils.formatDuration(this.duration);
        }
    }

    public String getDurationText() {
        return this.durationText;
    }

    public long getId() {
        return this.id;
    }

    public long getOwnerId() {
        return this.ownerId;
    }

    /**
     * Returns the track title, whereas getTitle returns the owner/id key.
     */
    public String getTitle3() {
        return this.title;
    }

    /**
     * Parcel reads are positional, so this order must match the Parcel constructor field for
     * field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.ownerId);
        dest.writeLong(this.duration);
        dest.writeLong(this.lyricsId);
        dest.writeLong(this.albumId);
        dest.writeLong(this.date);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.url);
        dest.writeInt(this.genreId);
        dest.writeString(this.durationText);
    }

    public Audio() {
    }

    private Audio(Parcel in) {
        this.id = in.readLong();
        this.ownerId = in.readLong();
        this.duration = in.readLong();
        this.lyricsId = in.readLong();
        this.albumId = in.readLong();
        this.date = in.readLong();
        this.title = in.readString();
        this.artist = in.readString();
        this.url = in.readString();
        this.genreId = in.readInt();
        this.durationText = in.readString();
    }

    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel source) {
            return new Audio(source);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    public String getArtist() {
        return this.artist;
    }

    /**
     * Example: ownerId -5 and id 42 give "audio-5_42"; a negative owner keeps its minus sign.
     */
    @Override
    public String getTitle() {
        return "audio" + String.valueOf(getOwnerId()) + "_" + String.valueOf(getId());
    }

    public int describeContents() {
        return 0;
    }
}
