/*
 * Holds a discussion topic's numeric id and title, filled from JSON through parseJson or fromJson
 * and carried through a Parcel as id, then title.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic extends Attachment implements Parcelable {

    private int id;
    private String title;

    public Topic() {

    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    private Topic(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    @Override
    public String getTitle() {
        return null;
    }

    public int getId() {
        return id;
    }

    public String getTopicTitle() {
        return title;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {

            // Unwraps a "response" wrapper; if it holds something other than an object,
            // getJSONObject throws JSONException.
            if (json.has("response")) {

                json = json.getJSONObject("response");
            }

            // Missing keys give id 0 and an empty title.
            id = json.optInt("id");
            title = json.optString("title");
        }
    }

    /**
     * A null json returns a topic with id 0 and a null title.
     */
    public static Topic fromJson(JSONObject json) throws JSONException {
        Topic topic = new Topic();
        topic.parseJson(json);
        return topic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }
}
