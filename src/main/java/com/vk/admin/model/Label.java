/*
 * Holds one text string as an attachment that can be carried between Android components in a
 * Parcel; the text is set through a constructor, and writeToParcel and the private Parcel
 * constructor move that one string.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Label extends Attachment implements Parcelable {
    private String text;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject response) throws JSONException {
        // A null argument is ignored without error.
        if (response != null) {
            if(response.has("response"))
                response = response.getJSONObject("response");

        }
    }

    public Label() {

    }

    public Label(String text) {
        this.text = text;
    }

    public String getText(){
        return text;
    }

    /**
     * Reads back the single string writeToParcel wrote, so both must change together.
     */
    private Label(Parcel parcel){
        text = parcel.readString();
    }

    public static final Parcelable.Creator<Label> CREATOR = new Parcelable.Creator<Label>() {

        @Override
        public Label createFromParcel(Parcel source) {
            return new Label(source);
        }

        @Override
        public Label[] newArray(int size) {
            return new Label[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
