/*
 * Wraps one event from a community activity feed: parseJson reads the group, time, type and
 * category, then parses the nested object into a model chosen by category. getItem returns that
 * model, or null when the category has no case or maps to nothing. Only date, group id and type
 * travel through a Parcel.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.data.model.group.AdminEvent;
import com.vk.admin.data.model.group.MembershipInfo;
import com.vk.admin.attachments.Photo;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem extends Attachment implements Parcelable {

    private long date;
    private long groupId;
    private long time;
    private String type;
    private String category;
    private Attachment item;

    public FeedItem() {

    }

    /**
     * Reads the three fields in writeToParcel's order; category, time and item stay at their
     * defaults.
     */
    public FeedItem(Parcel in) {
        date = in.readLong();
        groupId = in.readLong();
        type = in.readString();
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    public Attachment getItem() {
        return item;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {

            if (json.has("response")) {
                json = json.getJSONObject("response");
            }

            groupId = json.optLong("group_id");
            time = json.optLong("time", 0);
            // time is divided by 1000 with truncation, so 123456 gives 123.
            date = time / 1000;
            type = json.optString("type");
            category = json.optString("category");
            // Null when "object" is missing or not an object; it is passed on unchanged to the
            // chosen parser.
            JSONObject obj = json.optJSONObject("object");

            // A missing category reads as "", which matches no case and leaves item null, as
            // "messages" also does.
            switch (category) {

                case "wall":
                    item = WallPost.fromJson(obj);
                    break;

                case "photos":
                    item = Photo.fromJson(obj);
                    break;

                case "videos":
                    item = Video.fromJson(obj);
                    break;

                case "audios":
                    item = Audio.fromJson(obj);
                    break;

                case "comments":
                    // Comments go through parseComment directly, with the feed flag set.
                    item = new Comment();
                    ((Comment)item).parseComment(obj, true);
                    break;
                case "other":
                    item = MembershipInfo.fromJson(obj);

                    break;
                case "management":
                    item = AdminEvent.fromJson(obj);
                    break;
                case "messages":
                    break;
            }
        }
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
        dest.writeLong(date);
        dest.writeLong(groupId);
        dest.writeString(type);
    }
}
