/*
 * Carries an audio message's id and title, filled from JSON by parseJson or restored from a Parcel
 * through CREATOR.
 */
package com.vk.admin.attachment;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioMessage extends Attachment implements Parcelable {

    private int audioId;
    private String title;

    @Override
    public void parseJson(JSONObject objPost) throws JSONException {
        if (objPost != null) {
            // Accepts either a bare object or one wrapped under "response".
            if (objPost.has("response"))
                objPost = objPost.getJSONObject("response");
            // A missing id gives 0 and a missing title gives an empty string.
            audioId = objPost.optInt("id");
            title = objPost.optString("title");
        }
    }

    public int getAudioId() {
        return audioId;
    }

    public String getMessageTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the id and then the title; the Parcel constructor must read them in this same
        // order or the fields get the wrong data.
        dest.writeInt(audioId);
        dest.writeString(title);
    }

    public AudioMessage() {
    }

    private AudioMessage(Parcel in) {
        audioId = in.readInt();
        title = in.readString();
    }

    public static final Parcelable.Creator<AudioMessage> CREATOR = new Parcelable.Creator<AudioMessage>() {
        @Override
        public AudioMessage createFromParcel(Parcel source) {
            return new AudioMessage(source);
        }

        @Override
        public AudioMessage[] newArray(int size) {
            return new AudioMessage[size];
        }
    };

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
