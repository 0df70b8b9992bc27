/*
 * Holds one image variant's URL and pixel size, parsed from JSON or read from a Parcel. Group
 * builds a list of these from a cover's images, picks one by comparing getWidth with a target
 * width, then returns its getUrl.
 */
package com.vk.admin.data.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSize extends Attachment implements Parcelable {
    private String url;
    private int width;
    private int height;

    public static PhotoSize fromJson(JSONObject jsonObject) throws JSONException {
        PhotoSize ps = new PhotoSize();
        ps.parseJson(jsonObject);
        return ps;
    }

    @Override
    public void parseJson(JSONObject data) throws JSONException {
        if (data == null)
            return;

        if (data.has("response")) {
            data = data.getJSONObject("response");
        }

        // Missing keys give an empty url and a width or height of zero, and a zero width never
        // equals any of Group's cover target widths.
        url = data.optString("url");
        width = data.optInt("width");
        height = data.optInt("height");
    }

    @Override
    public String getTitle() {
        return null;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Reads width, height and url in the order writeToParcel writes them, which differs from the
     * field declaration order.
     */
    protected PhotoSize(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(url);
    }

    public static final Creator<PhotoSize> CREATOR = new Creator<PhotoSize>() {
        @Override
        public PhotoSize createFromParcel(Parcel in) {
            return new PhotoSize(in);
        }

        @Override
        public PhotoSize[] newArray(int size) {
            return new PhotoSize[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public PhotoSize() {}
}
