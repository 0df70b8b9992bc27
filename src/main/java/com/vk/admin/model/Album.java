/*
 * Holds a photo album's metadata, read from an API JSON object, and passes it between Android
 * components as a Parcel. parseJson fills every field from one object, keeps its raw text, and
 * builds a Privacy from that same object. writeToParcel and the Parcel constructor must write and
 * read the fields in the same order, with a 0/1 marker byte before each nullable Long. CREATOR is
 * what Android uses to rebuild instances from a Parcel.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Album extends Attachment implements Parcelable {
    /**
     * Boxed so the parcel format can record absence; these stay null only on an instance made with
     * the no-argument constructor and never parsed, since optLong yields 0 for a missing key.
     */
    private Long id;
    private Long ownerId;
    private String title;
    private Long updatedTime;
    private int count;
    private String photo320;
    private String photo160;
    /**
     * Text of the whole JSON object from the last parseJson call, carried first in the parcel.
     */
    private String rawJson;
    private Privacy privacy;

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public long getId() {
        return id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getPhoto320() {
        return photo320;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public String getAlbumTitle() {
        return title;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of fields here is the wire format: the Parcel constructor reads in exactly
        // this sequence, so adding or moving a field means changing both places.
        dest.writeString(rawJson);
        // Each nullable Long is written as a marker byte, 0 for null, or 1 followed by the value.
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(id);
        }
        if (ownerId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(ownerId);
        }
        if (updatedTime == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(updatedTime);
        }
        dest.writeString(title);
        dest.writeInt(count);
        dest.writeString(photo160);
        dest.writeString(photo320);
        dest.writeParcelable(privacy, flags);
    }

    @Override
    public String getTitle() {
        return null;
    }

    public Album() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    protected Album(Parcel in) {
        this.rawJson = in.readString();
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        if (in.readByte() == 0) {
            ownerId = null;
        } else {
            ownerId = in.readLong();
        }
        if (in.readByte() == 0) {
            updatedTime = null;
        } else {
            updatedTime = in.readLong();
        }
        this.title = in.readString();
        this.count = in.readInt();
        this.photo160 = in.readString();
        this.photo320 = in.readString();
        this.privacy = in.readParcelable(Privacy.class.getClassLoader());
    }

    @Override
    public void parseJson(JSONObject object) {
        // A null object leaves every field as it was.
        if (object == null) {
            return;
        }
        rawJson = object.toString();
        id = object.optLong("id");
        ownerId = object.optLong("owner_id");
        title = object.optString("title");
        updatedTime = object.optLong("updated_time");
        count = object.optInt("count");
        photo160 = object.optString("photo_160");
        photo320 = object.optString("photo_320");
        // Privacy is given the key name and the whole album object, not a nested one.
        privacy = new Privacy("privacy");
        privacy.parseJson(object);
    }
}
