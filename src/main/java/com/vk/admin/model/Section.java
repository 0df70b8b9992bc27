/*
 * Holds one section with an integer id and a title. It is parsed from JSON or rebuilt from a
 * Parcel that stores the id followed by the title. getTitle returns null, so callers read the
 * title through getSectionTitle.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Section extends Attachment implements Parcelable {

    private int id;
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these two values in this same order.
        dest.writeInt(id);
        dest.writeString(title);
    }

    public int getId() {
        return id;
    }

    public String getSectionTitle() {
        return title;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // Accepts both a bare section and one wrapped in "response".
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }
            // A missing id reads as 0, and a missing title as an empty string rather than null.
            this.id = json.optInt("id");
            this.title = json.optString("title");
        }
    }

    public static Section fromJson(JSONObject json) throws JSONException {
        Section info = new Section();
        info.parseJson(json);
        return info;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public Section() {

    }

    /**
     * Private, so unparcelling goes only through CREATOR.
     */
    private Section(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }
}
