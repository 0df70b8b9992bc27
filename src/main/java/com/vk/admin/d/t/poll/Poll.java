/*
 * Models a poll attachment. parseJson fills the fields from a JSON object, which may be wrapped in
 * a "response" key, and builds one PollAnswer per element of "answers". The Parcel constructor and
 * writeToParcel carry the same fields between Android components, so the two must read and write
 * them in the same order. fromJson and fromAttachment are the entry points, and the setters let
 * callers change question, answers and counts after parsing.
 */
package com.vk.admin.d.t.poll;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poll extends Attachment implements Parcelable {
    private long id;
    private long created;
    private long ownerId;
    private boolean anonymous;
    private boolean closed;
    private int answerId;
    private int votes;
    private String question = "";
    /**
     * Cleared by parseJson for anonymous polls and never set back to true there; it travels
     * through the parcel as the last byte.
     */
    private boolean open = true;

    /**
     * Null until parseJson or setAnswers runs, or until a parcel supplies it.
     */
    private ArrayList<PollAnswer> answers;

    /**
     * Casts the response payload; throws ClassCastException if res.parser holds another type.
     */
    public static Poll fromAttachment(ApiResponse res) {
        return (Poll) res.parser;
    }

    /**
     * Returns a new Poll filled by parseJson and passes on any JSONException from malformed input.
     */
    public static Poll fromJson(JSONObject js) throws JSONException {
        Poll poll = new Poll();
        poll.parseJson(js);
        return poll;
    }

    public ArrayList<PollAnswer> getAnswers() {
        return answers;
    }

    public long getId() {
        return id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getQuestion() {
        return question;
    }

    public int getVotes() {
        return votes;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isClosed() {
        return closed;
    }

    public Poll() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match Poll(Parcel): the ids and timestamp, two flag bytes, answer
        // id, votes, question, answers, and then open last.
        dest.writeLong(this.id);
        dest.writeLong(this.created);
        dest.writeLong(this.ownerId);
        // Booleans travel as one byte, 1 or 0, and are read back with != 0.
        dest.writeByte((byte) (this.anonymous ? 1 : 0));
        dest.writeByte((byte) (this.closed ? 1 : 0));
        dest.writeInt(this.answerId);
        dest.writeInt(this.votes);
        dest.writeString(this.question);
        // Pairs with createTypedArrayList(PollAnswer.CREATOR) on the read side.
        dest.writeTypedList(this.answers);
        dest.writeByte((byte) (this.open ? 1 : 0));
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setAnswerId(int answerId) {
        this.answerId = answerId;
    }

    public int getAnswerId() {
        return answerId;
    }

    protected Poll(Parcel in) {
        this.id = in.readLong();
        this.created = in.readLong();
        this.ownerId = in.readLong();
        this.anonymous = in.readByte() != 0;
        this.closed = in.readByte() != 0;
        this.answerId = in.readInt();
        this.votes = in.readInt();
        this.question = in.readString();
        // Rebuilds each answer through PollAnswer's own parcel constructor.
        this.answers = in.createTypedArrayList(PollAnswer.CREATOR);
        this.open = in.readByte() != 0;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    /**
     * Builds a fresh list of copied PollAnswer objects holding text, id, votes and rate, so later
     * edits to the passed answers do not reach this poll. The argument must not be null, or the
     * loop throws NullPointerException.
     */
    public void setAnswers(ArrayList<PollAnswer> answers) {
        this.answers = new ArrayList<>();
        for( PollAnswer a : answers ) {
            PollAnswer pa = new PollAnswer();
            pa.setText(a.getText());
            pa.setId(a.getId());
            pa.setVotes(a.getVotes());
            pa.setRate(a.getRate());
            this.answers.add(pa);
        }
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        if ( js == null ) return;
        // Accepts either the bare poll object or an API envelope whose "response" key holds it.
        if ( js.has("response") )
            js = js.getJSONObject("response");

        this.id = js.optLong("id");
        this.created = js.optLong("created");
        this.ownerId = js.optLong("owner_id");
        // Only the value 1 counts as anonymous. A missing key defaults to 0, which gives false.
        this.anonymous = js.optInt("anonymous", 0) == 1;
        this.answerId = js.optInt("answer_id", 0);
        this.votes = js.optInt("votes");
        this.question = js.optString("question");

        // Anonymous polls get open set to false. Otherwise open keeps its current value, which is
        // true for a new Poll.
        if ( anonymous ) {
            open = false;
        }

        JSONArray ja = js.optJSONArray("answers");
        // Replaces any earlier answers instead of appending to them.
        answers = new ArrayList<>();
        for (int i=0; i < ja.length(); i++) {
            answers.add(PollAnswer.fromJson(ja.getJSONObject(i)));
        }
    }

    @Override
    public String getTitle() {
        // Builds an attachment id: for example, owner -5 and poll 12 give "poll-5_12".
        return "poll"+String.valueOf(getOwnerId())+"_"+String.valueOf(getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Poll> CREATOR = new Creator<Poll>() {
        @Override
        public Poll createFromParcel(Parcel source) {
            return new Poll(source);
        }

        @Override
        public Poll[] newArray(int size) {
            return new Poll[size];
        }
    };

}
