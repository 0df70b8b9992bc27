/*
 * Holds a gift's id and three thumbnail URLs, built from JSON through fromJson or parseJson and
 * parcelled field by field.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift extends Attachment implements Parcelable {
    private long id;
    private String thumb256;
    private String thumb96;
    private String thumb48;

    public Gift() {
    }

    /**
     * Returns a Gift with default fields when json is null, since parseJson then returns at once.
     */
    public static Gift fromJson(JSONObject json) throws JSONException {
        Gift gift = new Gift();
        gift.parseJson(json);
        return gift;
    }

    @Override
    public void parseJson(JSONObject object) throws JSONException {
        if (object == null) {
            return;
        }
        // A reply wrapped in a response object is unwrapped first; missing keys yield id 0 and
        // empty strings.
        if (object.has("response")) {
            object = object.getJSONObject("response");
        }
        id = object.optLong("id");
        thumb48 = object.optString("thumb_48");
        thumb96 = object.optString("thumb_96");
        thumb256 = object.optString("thumb_256");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as the id, then the thumb256, thumb96 and thumb48 strings; the Parcel
        // constructor must read them in that same order.
        out.writeLong(id);
        out.writeString(thumb256);
        out.writeString(thumb96);
        out.writeString(thumb48);
    }

    @Override
    public String getTitle() {
        return null;
    }

    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel in) {
            return new Gift(in);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };

    protected Gift(Parcel in) {
        id = in.readLong();
        thumb256 = in.readString();
        thumb96 = in.readString();
        thumb48 = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
