/*
 * Holds a market section's id and name, filled from JSON that may be wrapped in "response". Both
 * are copied through a Parcel in id-then-name order.
 */
package com.vk.admin.api.market.album;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketSection extends Attachment implements Parcelable {
    private long id;
    private String name;

    /**
     * MarketCategory uses this constructor before parseJson fills the fields.
     */
    public MarketSection() {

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

    public MarketSection(Parcel in) {
        // Reads in the same order writeToParcel writes.
        this.id = in.readLong();
        this.name = in.readString();
    }

    public static final Creator<MarketSection> CREATOR = new Creator<MarketSection>() {
        @Override
        public MarketSection createFromParcel(Parcel source) {
            return new MarketSection(source);
        }

        @Override
        public MarketSection[] newArray(int size) {
            return new MarketSection[size];
        }
    };

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")){
                json = json.getJSONObject("response");
            }
            // Missing keys give id 0 and an empty name.
            this.id = json.optLong("id");
            this.name = json.optString("name");
        }
    }

    @Override
    public String getTitle() {
        // Sections have no title key, so this returns null.
        return null;
    }

}
