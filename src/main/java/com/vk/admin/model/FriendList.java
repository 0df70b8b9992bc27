/*
 * Carries a friend list's numeric id and name, which are filled from JSON or set directly, and
 * parcels them as an int followed by a string.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendList extends Attachment implements Parcelable {
    @Override
    public String getTitle() {
        return null;
    }

    private int id;
    private String name;

    public FriendList() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor: id, then name.
        out.writeInt(id);
        out.writeString(name);
    }

    /**
     * Reads back in writeToParcel's order; it is public so CREATOR and callers can rebuild an
     * instance from a Parcel.
     */
    public FriendList(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseJson(JSONObject object) throws JSONException {
        if (object == null) {
            return;
        }
        // Unwraps a top-level response envelope when present, so a bare list object and a wrapped
        // reply parse the same way; missing keys give id 0 and an empty name.
        if (object.has("response")) {
            object = object.getJSONObject("response");
        }
        id = object.optInt("id");
        name = object.optString("name");
    }

    public static final Parcelable.Creator<FriendList> CREATOR =
            new Parcelable.Creator<FriendList>() {
                public FriendList createFromParcel(Parcel in) {
                    return new FriendList(in);
                }

                public FriendList[] newArray(int size) {
                    return new FriendList[size];
                }
            };
}
