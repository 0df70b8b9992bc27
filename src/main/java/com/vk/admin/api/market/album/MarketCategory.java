/*
 * Holds a market category's id and name, parsed from JSON with an optional nested section. Only
 * the id and name pass through a Parcel.
 */
package com.vk.admin.api.market.album;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketCategory extends Attachment implements Parcelable {
    private long id;
    private String name;
    private MarketSection section;

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")){
                // Accepts either the full reply with a "response" wrapper or the bare category
                // object.
                json = json.getJSONObject("response");
            }
            id = json.optLong("id");
            name = json.optString("name");
            // The section is parsed into a new MarketSection only when the key exists. It is not
            // written to or read from a Parcel, so it is null after a round trip.
            if (json.has("section")) {
                section = new MarketSection();
                section.parseJson(json.optJSONObject("section"));
            }
        }
    }

    @Override
    public String getTitle() {
        // Categories have no title key, so this returns null.
        return null;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MarketCategory() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
    }

    public MarketCategory(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
    }

    public static final Creator<MarketCategory> CREATOR = new Creator<MarketCategory>() {
        @Override
        public MarketCategory createFromParcel(Parcel source) {
            return new MarketCategory(source);
        }

        @Override
        public MarketCategory[] newArray(int size) {
            return new MarketCategory[size];
        }
    };
}
