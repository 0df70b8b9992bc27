/*
 * Holds a feed entry's id and title read from a JSON object, and moves the id, title and an array
 * of item ids across Android Parcels. Instances come from parse(), which runs parseJson on a new
 * object, or from CREATOR.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntry extends Attachment implements Parcelable {
    private int id = 0;
    private String title;
    private long[] itemIds;

    public static FeedEntry parse(JSONObject json) throws JSONException {
        FeedEntry poll = new FeedEntry();
        poll.parseJson(json);
        return poll;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null)
            return;
        // Accepts both a bare object and one wrapped under "response"; all reads below use the
        // unwrapped object.
        if (json.has("response")) {
            json = json.getJSONObject("response");
        }

        // optInt and optString fall back to 0 and "" when the key is absent.
        id = json.optInt("id");
        title = json.optString("title");
        json.optInt("no_reposts", 0);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (id, title, itemIds) must match the reads in the Parcel constructor
        // exactly, or fields are read into the wrong slots.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeLongArray(itemIds);
    }

    public FeedEntry() {
    }

    private FeedEntry(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // createLongArray gives null back when a null array was written.
        itemIds = in.createLongArray();
    }

    public static final Creator<FeedEntry> CREATOR = new Creator<FeedEntry>() {
        public FeedEntry createFromParcel(Parcel in) {
            return new FeedEntry(in);
        }

        public FeedEntry[] newArray(int size) {
            return new FeedEntry[size];
        }
    };
}
