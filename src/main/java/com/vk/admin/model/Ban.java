/*
 * Describes one ban: who issued it, its start and end times, a numeric reason and a comment with a
 * visibility flag. Values come either from parseJson, usually through fromJson, or from the
 * setters, and the same six fields travel through a Parcel in a fixed order.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.TextFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class Ban extends Attachment implements Parcelable {

    private long adminId;
    private long date;
    private long endDate;
    private int reason;
    private String comment;
    private boolean commentVisible = false;

    public Ban() {

    }

    /**
     * Reads in exactly the order writeToParcel writes; any change to one side must be made to the
     * other.
     */
    protected Ban(Parcel in) {
        adminId = in.readLong();
        date = in.readLong();
        endDate = in.readLong();
        reason = in.readInt();
        comment = in.readString();
        commentVisible = in.readByte() != 0;
    }

    public static final Creator<Ban> CREATOR = new Creator<Ban>() {
        @Override
        public Ban createFromParcel(Parcel in) {
            return new Ban(in);
        }

        @Override
        public Ban[] newArray(int size) {
            return new Ban[size];
        }
    };

    public long getAdminId() {
        return adminId;
    }

    public long getDate() {
        return date;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getReason() {
        return reason;
    }

    public String getComment() {
        return comment;
    }

    public boolean isCommentVisible() {
        return commentVisible;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public void setCommentVisible(boolean commentVisible) {
        this.commentVisible = commentVisible;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {

            // A response that is not an object makes getJSONObject throw JSONException, which
            // propagates to the caller.
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }

            // Missing numeric keys give 0 and a missing comment_visible gives false.
            adminId = json.optLong("admin_id");
            date = json.optLong("date");
            endDate = json.optLong("end_date");
            reason = json.optInt("reason");
            commentVisible = json.optBoolean("comment_visible");
            // The comment passes through TextFormatter.sanitize before it is stored; a missing key
            // hands sanitize an empty string.
            comment = TextFormatter.sanitize(json.optString("comment")).toString();
        }
    }

    /**
     * Builds a fresh Ban and fills it; a null json returns a ban with every field at its default.
     */
    public static Ban fromJson(JSONObject json) throws JSONException {
        Ban ban = new Ban();
        ban.parseJson(json);
        return ban;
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
        dest.writeLong(adminId);
        dest.writeLong(date);
        dest.writeLong(endDate);
        dest.writeInt(reason);
        dest.writeString(comment);
        // Stored as 1 or 0; the constructor maps any nonzero byte back to true.
        dest.writeByte((byte) (commentVisible ? 1 : 0));
    }
}
