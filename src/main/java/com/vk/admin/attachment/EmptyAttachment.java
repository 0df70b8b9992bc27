/*
 * Attachment with no content: parsing ignores its input, the title is null, and parcelling writes
 * and reads nothing.
 */
package com.vk.admin.attachment;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class EmptyAttachment extends Attachment implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    public EmptyAttachment() {
    }

    @Override
    public void parseJson(JSONObject objPost) throws JSONException {

    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Writing nothing lets subclasses such as DocumentAttachment call super.writeToParcel without
     * shifting the fields they write after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Parcelable.Creator<EmptyAttachment> CREATOR = new Parcelable.Creator<EmptyAttachment>() {
        @Override
        public EmptyAttachment createFromParcel(Parcel source) {
            return new EmptyAttachment(source);
        }

        @Override
        public EmptyAttachment[] newArray(int size) {
            return new EmptyAttachment[size];
        }
    };

    /**
     * Reads nothing, matching writeToParcel's empty output.
     */
    public EmptyAttachment(Parcel in) {

    }

}
