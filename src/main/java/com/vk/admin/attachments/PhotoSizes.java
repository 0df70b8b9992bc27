/*
 * Indexes a photo's "sizes" array by each entry's type letter, so callers ask getSize("x") and get
 * the matching PhotoSize or null. The raw array text is kept in json as the parcel form, and the
 * Parcel constructor parses it back into the same map.
 */
package com.vk.admin.attachments;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoSizes extends Attachment implements Parcelable {

    /**
     * Raw text of the last parsed array, or null; it is the only value written to the parcel.
     */
    private String json;


    /**
     * Null until parseSizes runs; getSize treats that like an empty map.
     */
    private Map<String, PhotoSize> sizesByType;


    public static PhotoSizes parse(JSONObject js) {
        PhotoSizes result = new PhotoSizes();
        result.parseJson(js);
        return result;
    }


    public PhotoSizes() {

    }


    public PhotoSize getSize(String type) {
        if (sizesByType != null)
            return sizesByType.get(type);
        return null;
    }


    // Sizes are parcelled as their raw JSON array
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }

    /**
     * Any failure while rebuilding is swallowed; if the text cannot be parsed as an array, the map
     * stays null and every lookup returns null.
     */
    public PhotoSizes(Parcel in) {
        String json = in.readString();
        try {
            parseSizes(new JSONArray(json));
        } catch (Exception ignored) {
        }

    }

    public void parseSizes(JSONArray photos) {

        // A fresh map replaces any earlier one, so each call starts from an empty index.
        sizesByType = new HashMap<>();

        if (photos != null) {

            for (int i = 0; i < photos.length(); i++) {


                JSONObject photo = photos.optJSONObject(i);
                String type = photo.optString("type");

                PhotoSize size = PhotoSize.parse(photo);
                // A repeated type overwrites the earlier entry, so the last one in the array wins.
                sizesByType.put(type, size);
            }
        }


        json = photos != null ? photos.toString() : null;
    }

    @Override
    public void parseJson(JSONObject js) {

        // Without a "sizes" key the object is left as it was; a freshly built instance then
        // returns null for every type.
        if (null != js) {
            if (js.has("sizes")) {
                JSONArray photos = js.optJSONArray("sizes");
                parseSizes(photos);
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

    @SuppressWarnings("unused")
    public static final Creator<PhotoSizes> CREATOR = new Creator<PhotoSizes>() {
        @Override
        public PhotoSizes createFromParcel(Parcel in) {
            return new PhotoSizes(in);
        }

        @Override
        public PhotoSizes[] newArray(int size) {
            return new PhotoSizes[size];
        }
    };
}
