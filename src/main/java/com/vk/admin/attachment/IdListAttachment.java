/*
 * Holds a list of numeric ids parsed from a comma-separated "ids" string in an API response, plus
 * an int flag, and passes both through a Parcel. fromHolder takes an instance from an ApiResponse.
 * getIds creates an empty list on first use, so it never returns null.
 */
package com.vk.admin.attachment;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IdListAttachment extends Attachment implements Parcelable {

    private ArrayList<Long> ids;

    private int flag;

    public IdListAttachment() {
    }

    /**
     * Throws ClassCastException if the response was parsed by another type.
     */
    public static IdListAttachment fromHolder(ApiResponse resp) {
        return (IdListAttachment) resp.parser;
    }

    public ArrayList<Long> getIds() {
        if (ids == null) {
            ids = new ArrayList<>();
        }
        return ids;
    }

    public void setIds(ArrayList<Long> ids) {
        this.ids = ids;
    }

    @Override
    public void parseJson(JSONObject objPost) throws JSONException {
        if (objPost != null) {
            if (objPost.has("response"))
                objPost = objPost.getJSONObject("response");
            // A missing key gives an empty string, which leaves ids as it was; "3,10" becomes [3,
            // 10].
            String sids = objPost.optString("ids");
            if (sids != null && sids.length() > 0) {
                String[] parts = sids.split(",");
                ids = new ArrayList<>();
                for (String part : parts) {
                    // Each piece must be a bare number: a piece with spaces such as " 10", or an
                    // empty piece from "1,,2", throws NumberFormatException after ids has already
                    // been replaced.
                    ids.add(Long.valueOf(Long.parseLong(part)));
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flag and ids are parcelled, in that order.
        dest.writeInt(flag);
        dest.writeList(ids);
    }

    public IdListAttachment(Parcel in) {
        flag = in.readInt();
        // readList appends into the list it is given, so the list is created here first.
        ids = new ArrayList<>();
        in.readList(ids, Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<IdListAttachment> CREATOR = new Parcelable.Creator<IdListAttachment>() {
        @Override
        public IdListAttachment createFromParcel(Parcel source) {
            return new IdListAttachment(source);
        }

        @Override
        public IdListAttachment[] newArray(int size) {
            return new IdListAttachment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
