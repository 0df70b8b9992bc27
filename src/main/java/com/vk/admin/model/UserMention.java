package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, so parcelling writes nothing and reading consumes nothing.
 */
public class UserMention extends Attachment implements Parcelable {

    /**
     * Returns an empty string for a null name, otherwise a tag that shows the name and links to
     * the user, or to the community for a negative id, for example "[id5|Name]" or "[club7|Name]".
     */
    public static String toMentionTag(long userId, String name) {

        return name == null ? "" : (userId < 0 ? "[club" + -userId : "[id" + userId) + "|" + name + "]";
    }

    private UserMention(Parcel in) {
    }

    public static final Creator<UserMention> CREATOR = new Creator<UserMention>() {
        @Override
        public UserMention createFromParcel(Parcel in) {
            return new UserMention(in);
        }

        @Override
        public UserMention[] newArray(int size) {
            return new UserMention[size];
        }
    };

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {

            // The unwrapped object is not kept, so parsing has no effect on this instance.
            if (json.has("response")) {
                json.getJSONObject("response");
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
