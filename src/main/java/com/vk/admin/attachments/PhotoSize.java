/*
 * Holds one entry of a photo's size list: its address and pixel dimensions, read from the "src",
 * "width" and "height" keys. PhotoSizes creates these and indexes them by type, and the Photo and
 * Album getters read getUrl, getWidth and getHeight from them.
 */
package com.vk.admin.attachments;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSize extends Attachment implements Parcelable {

    private String url;
    private int width;
    private int height;


    /**
     * Missing keys leave the dimensions at 0 and url as "".
     */
    public static PhotoSize parse(JSONObject js) {
        PhotoSize result = new PhotoSize();
        result.parseJson(js);
        return result;
    }

    public PhotoSize() {

    }

    @Override
    public void parseJson(JSONObject js) {
        if (null != js) {

            js.optString("type");
            height = js.optInt("height");
            width = js.optInt("width");
            url = js.optString("src");
        }
    }

    public String getUrl() {
        return url;
    }


    public int getWidth() {
        return width;
    }



    public PhotoSize(Parcel in) {
        // Rebuilds the entry from a JSON string; on a JSONException the trace is printed and url
        // stays null with both dimensions 0.
        String json = in.readString();
        try {
            parseJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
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

    @Override
    public String getTitle() {
        // A size entry has no attachment reference of its own.
        return null;
    }

    public int getHeight() {
        return height;
    }
}
