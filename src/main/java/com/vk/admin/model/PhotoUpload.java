/*
 * Holds the fields of a photo upload reply (server, photo, hash, crop data, crop hash and file) as
 * strings read from a JSON object. After parseJson each field holds an empty string rather than
 * null when its key is missing.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PhotoUpload extends Attachment implements Parcelable {

    private String server, photo, hash, cropData, cropHash, file;

    public PhotoUpload() {

    }

    /**
     * Reads nothing, matching writeToParcel, which writes nothing; a restored copy has every field
     * null.
     */
    public PhotoUpload(Parcel in) {

    }

    public static final Creator<PhotoUpload> CREATOR = new Creator<PhotoUpload>() {
        @Override
        public PhotoUpload createFromParcel(Parcel in) {
            return new PhotoUpload(in);
        }

        @Override
        public PhotoUpload[] newArray(int size) {
            return new PhotoUpload[size];
        }
    };

    public String getServer() {
        return server;
    }

    public String getPhoto() {
        return photo;
    }

    public String getHash() {
        return hash;
    }

    public String getCropData() {
        return cropData;
    }

    public String getCropHash() {
        return cropHash;
    }

    public String getFile() {
        return file;
    }

    @Override
    public void parseJson(JSONObject json) {
        // A null json leaves all fields as they were.
        if (json != null) {

            server = json.optString("server");
            photo = json.optString("photo");

            // When photos_list is present its value replaces photo, even if photo was also set.
            if (json.has("photos_list")) {
                photo = json.optString("photos_list");
            }

            hash = json.optString("hash");
            cropData = json.optString("crop_data");
            cropHash = json.optString("crop_hash");
            file = json.optString("file");
            json.optString("aid");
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

    }
}
