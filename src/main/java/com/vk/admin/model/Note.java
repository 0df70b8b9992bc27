/*
 * Holds one note read from a JSON object, optionally wrapped under "response": ids, date, title,
 * text, comment counts and a view URL, all parsed with opt* defaults. The fields travel across
 * Android Parcels in a fixed order shared by writeToParcel and the private Parcel constructor. The
 * parsed title is exposed through getNoteTitle, while getTitle returns null.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.EmptyAttachment;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends EmptyAttachment implements Parcelable {
    private long id;
    private long ownerId;
    private long date;
    private String title;
    private String text;
    private String viewUrl;
    int commentCount;
    int readCommentCount;

    public static Note parse(JSONObject json) throws JSONException {
        Note media = new Note();
        media.parseJson(json);
        return media;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null)
            return;
        // Accepts both a bare object and one wrapped under "response".
        if (json.has("response")) {
            json = json.getJSONObject("response");
        }
        id = json.optLong("id");
        ownerId = json.optLong("owner_id");
        title = json.optString("title");
        text = json.optString("text");
        date = json.optLong("date");
        // Both comment counts default to 0 when their keys are absent.
        commentCount = json.optInt("comments");
        readCommentCount = json.optInt("read_comments");
        // optString gives "" when "view_url" is missing, so getViewUrl returns "" rather than null
        // after parsing.
        viewUrl = json.optString("view_url");
    }

    public String getViewUrl() {
        return viewUrl;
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
        // The longs are written first, then the two counts, then the three strings. The Parcel
        // constructor reads in exactly this order.
        dest.writeLong(id);
        dest.writeLong(ownerId);
        dest.writeLong(date);
        dest.writeInt(commentCount);
        dest.writeInt(readCommentCount);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(viewUrl);
    }

    public Note() {
    }

    private Note(Parcel in) {
        id = in.readLong();
        ownerId = in.readLong();
        date = in.readLong();
        commentCount = in.readInt();
        readCommentCount = in.readInt();
        title = in.readString();
        text = in.readString();
        viewUrl = in.readString();
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    public String getNoteTitle() {
        return title;
    }
}
