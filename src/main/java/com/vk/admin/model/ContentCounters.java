/*
 * Carries per-community content counts for albums, photos, topics, videos and docs, read from a
 * JSON object. The counts are parcelled as five ints in declaration order. parseJson unwraps an
 * optional "response" envelope, and any missing count reads as 0.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentCounters extends Attachment implements Parcelable {

    private int albums;
    private int photos;
    private int topics;
    private int videos;
    private int docs;

    public int getDocs() {
        return docs;
    }

    public int getAlbums() {
        return albums;
    }

    public int getTopics() {
        return topics;
    }

    public int getVideos() {
        return videos;
    }

    public ContentCounters() {

    }

    protected ContentCounters(Parcel in) {
        // Must read the ints in the same order writeToParcel writes them; swapping two would
        // silently swap their counts.
        albums = in.readInt();
        photos = in.readInt();
        topics = in.readInt();
        videos = in.readInt();
        docs = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(albums);
        dest.writeInt(photos);
        dest.writeInt(topics);
        dest.writeInt(videos);
        dest.writeInt(docs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContentCounters> CREATOR = new Creator<ContentCounters>() {
        @Override
        public ContentCounters createFromParcel(Parcel in) {
            return new ContentCounters(in);
        }

        @Override
        public ContentCounters[] newArray(int size) {
            return new ContentCounters[size];
        }
    };

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // Accepts both a bare counters object and one wrapped in "response".
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }
            // optInt returns 0 for a missing key or a non-numeric value, so every counter defaults
            // to zero.
            this.photos = json.optInt("photos");
            this.albums = json.optInt("albums");
            this.topics = json.optInt("topics");
            json.optInt("audios");
            this.videos = json.optInt("videos");
            this.docs = json.optInt("docs");
        }
    }

    public static ContentCounters fromJson(JSONObject json) throws JSONException {
        ContentCounters info = new ContentCounters();
        info.parseJson(json);
        return info;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
