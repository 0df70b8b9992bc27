/*
 * Holds a like count read from an API reply and carries it in a Parcel as one int; the count stays
 * -1 until parseJson or the Parcel constructor sets it.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class Likes extends Attachment implements Parcelable {
    private int likes = -1;

    /**
     * Casts the holder's parser field, so a ClassCastException results if that field holds another
     * type.
     */
    public static Likes fromHolder(ApiResponse holder){
        return (Likes) holder.parser;
    }

    public int getLikes() {
        return likes;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public Likes() {

    }

    private Likes(Parcel in) {
        likes = in.readInt();
    }

    @Override
    public void parseJson(JSONObject response) throws JSONException {
        if (response != null) {
            // Reads from the nested response object when present, otherwise from the argument
            // itself; a missing likes key yields 0, replacing the -1 start value.
            JSONObject result = response.has("response") ? response.getJSONObject("response") : response;
            likes = result.optInt("likes");
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(likes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Likes> CREATOR = new Parcelable.Creator<Likes>() {
        public Likes createFromParcel(Parcel in) {
            return new Likes(in);
        }

        public Likes[] newArray(int size) {
            return new Likes[size];
        }
    };
}
