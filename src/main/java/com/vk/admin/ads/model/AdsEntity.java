/*
 * Minimal id-and-name record for an ad-related entity. It is filled either from JSON, bare or
 * under "response", or through setters, and it is passed around as a Parcel that carries just
 * those two fields.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsEntity extends Attachment implements Parcelable {

    private long id;
    private String name;

    public static final Creator<AdsEntity> CREATOR = new Creator<AdsEntity>() {
        public AdsEntity createFromParcel(Parcel source) {
            return new AdsEntity(source);
        }

        public AdsEntity[] newArray(int size) {
            return new AdsEntity[size];
        }
    };

    public AdsEntity() {}

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor, which reads the long id before the name.
        dest.writeLong(id);
        dest.writeString(name);
    }

    public AdsEntity(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void parseJson(JSONObject jData) throws JSONException {
        // With null input both fields keep their previous values; a missing key gives 0 or an
        // empty name.
        if (jData != null) {
            if (jData.has("response")) {
                jData = jData.getJSONObject("response");
            }
            id = jData.optLong("id");
            name = jData.optString("name");
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
