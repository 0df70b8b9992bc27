/*
 * Models a saved reply template: id, creator, creation time, name, text and weekly and all-time
 * usage counts. parseJson fills every field from JSON and strips HTML from the name and text.
 * Setters let the id, name, text and usage counts be changed locally. writeToParcel and the Parcel
 * constructor copy all seven fields in one fixed order.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageTemplate extends Attachment implements Parcelable {

    private long id;
    private long creatorId;
    private long creationTime;

    private String name;
    private String text;

    /**
     * Read from "usages_week" and "usages_all_time", and 0 when absent.
     */
    private int usagesWeek;
    private int usagesAllTime;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    public int getUsagesAllTime() {
        return usagesAllTime;
    }

    public int getUsagesWeek() {
        return usagesWeek;
    }

    public MessageTemplate() {

    }

    protected MessageTemplate(Parcel in) {
        // Reads in the same order writeToParcel writes; the three longs come first, then the two
        // strings, then the two ints.
        id = in.readLong();
        creatorId = in.readLong();
        creationTime = in.readLong();
        name = in.readString();
        text = in.readString();
        usagesWeek = in.readInt();
        usagesAllTime = in.readInt();
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(creatorId);
        dest.writeLong(creationTime);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeInt(usagesWeek);
        dest.writeInt(usagesAllTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageTemplate> CREATOR = new Creator<MessageTemplate>() {
        @Override
        public MessageTemplate createFromParcel(Parcel in) {
            return new MessageTemplate(in);
        }

        @Override
        public MessageTemplate[] newArray(int size) {
            return new MessageTemplate[size];
        }
    };

    public void setText(String text) {
        this.text = text;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsagesAllTime(int usagesAllTime) {
        this.usagesAllTime = usagesAllTime;
    }

    public void setUsagesWeek(int usagesWeek) {
        this.usagesWeek = usagesWeek;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // Accepts both a bare template and one wrapped in "response".
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }
            this.id = json.optLong("id");
            this.creatorId = json.optLong("creator_id");
            this.creationTime = json.optLong("creation_time");
            // optString yields an empty string for a missing key, so stripHtml always receives a
            // non-null value.
            this.name = CommonUtils.stripHtml(json.optString("name"));
            // The replace runs on stripHtml's output, turning any literal <br> still there into a
            // newline character.
            this.text = CommonUtils.stripHtml(json.optString("text")).replace("<br>", "\n");
            this.usagesAllTime = json.optInt("usages_all_time");
            this.usagesWeek = json.optInt("usages_week");
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
