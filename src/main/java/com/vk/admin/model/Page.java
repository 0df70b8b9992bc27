/*
 * Wiki page model, filled from JSON and passed between screens as a Parcelable. parseJson sets the
 * four fields. writeToParcel and the Parcel constructor must keep the same field order: id,
 * groupId, title, viewUrl.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wiki page attachment: its title and the address it is viewed at.
 */
public class Page extends Attachment implements Parcelable {
    private long id;
    private long groupId;
    private String title;
    private String viewUrl;

    public static Page fromJson(JSONObject json) throws JSONException {
        Page page = new Page();
        page.parseJson(json);
        return page;
    }

    public Page() {
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // A null object leaves the defaults in place: zero ids and null strings.
        if (json == null) {
            return;
        }
        id = json.optLong("id");
        groupId = json.optLong("group_id");
        title = json.optString("title");
        // The null default keeps getUrl null when there is no address, while a missing title
        // becomes an empty string through optString.
        viewUrl = json.optString("view_url", null);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return viewUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeString(title);
        dest.writeString(viewUrl);
    }

    protected Page(Parcel in) {
        id = in.readLong();
        groupId = in.readLong();
        title = in.readString();
        viewUrl = in.readString();
    }

    public static final Creator<Page> CREATOR = new Creator<Page>() {
        @Override
        public Page createFromParcel(Parcel source) {
            return new Page(source);
        }

        @Override
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
}
