/*
 * Models one poll option. parseJson reads id, votes, rate and URL-decoded text, and the Parcel
 * constructor and writeToParcel carry the same four fields; Poll creates these through fromJson,
 * the setters and CREATOR.
 */
package com.vk.admin.d.t.poll;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class PollAnswer extends Attachment implements Parcelable {
    private long id;
    private int votes;
    private double rate;
    /**
     * Defaults to empty so that getText on a new object returns a non-null string.
     */
    private String text = "";

    public static PollAnswer fromJson(JSONObject answer) throws JSONException {
        PollAnswer pa = new PollAnswer();
        pa.parseJson(answer);
        return pa;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getRate() {
        return rate;
    }

    public String getText() {
        return text;
    }

    public int getVotes() {
        return votes;
    }

    public PollAnswer() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, votes, rate, text must match PollAnswer(Parcel).
        dest.writeLong(this.id);
        dest.writeInt(this.votes);
        dest.writeDouble(this.rate);
        dest.writeString(this.text);
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    protected PollAnswer(Parcel in) {
        this.id = in.readLong();
        this.votes = in.readInt();
        this.rate = in.readDouble();
        this.text = in.readString();
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public long getId() {
        return id;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        if ( js == null ) return;
        if ( js.has("response") )
            js = js.getJSONObject("response");

        this.id = js.optLong("id");
        this.votes = js.optInt("votes");
        // optDouble yields NaN when "rate" is absent or not numeric, while a missing id or votes
        // becomes 0.
        this.rate = js.optDouble("rate");
        // Uri.decode turns percent escapes back into characters, so "a%20b" becomes "a b". A
        // missing text becomes an empty string.
        this.text = Uri.decode(js.optString("text"));
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PollAnswer> CREATOR = new Creator<PollAnswer>() {
        @Override
        public PollAnswer createFromParcel(Parcel source) {
            return new PollAnswer(source);
        }

        @Override
        public PollAnswer[] newArray(int size) {
            return new PollAnswer[size];
        }
    };
}
