/*
 * Holds one money transfer read from a JSON object, optionally wrapped under "response", and
 * carries it across Android Parcels. parseJson reads the ids, parties, status and date directly,
 * and takes the numeric amount and its text from a nested "amount" object. writeToParcel and the
 * Parcel constructor exchange the same seven fields in the same order.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.EmptyAttachment;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyTransfer extends EmptyAttachment implements Parcelable {
    private long id;
    private long date;
    private long fromId;
    private long toId;
    private int status;
    private String text;
    private int amount;

    public int getStatus() {
        return status;
    }

    public static MoneyTransfer parse(JSONObject json) throws JSONException {
        MoneyTransfer media = new MoneyTransfer();
        media.parseJson(json);
        return media;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null)
            return;
        if (json.has("response")) {
            // Accepts both a bare object and one wrapped under "response".
            json = json.getJSONObject("response");
        }
        id = json.optLong("id");
        fromId = json.optLong("from_id");
        toId = json.optLong("to_id");
        status = json.optInt("status");
        date = json.optLong("date");
        // When the nested "amount" object is missing, amount keeps 0 and text keeps null from a
        // fresh instance. A present object lacking "text" gives "".
        JSONObject amount = json.optJSONObject("amount");
        if (amount != null) {
            this.amount = amount.optInt("amount");
            text = amount.optString("text");
        }
    }

    public String getText() {
        return text;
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
        // The order here (id, fromId, toId, date, status, amount, text) must match the reads in
        // the Parcel constructor one for one. Any change has to be made on both sides.
        dest.writeLong(id);
        dest.writeLong(fromId);
        dest.writeLong(toId);
        dest.writeLong(date);
        dest.writeInt(status);
        dest.writeInt(amount);
        dest.writeString(text);
    }

    public MoneyTransfer() {
    }

    public MoneyTransfer(Parcel in) {
        id = in.readLong();
        fromId = in.readLong();
        toId = in.readLong();
        date = in.readLong();
        status = in.readInt();
        amount = in.readInt();
        text = in.readString();
    }

    public static final Creator<MoneyTransfer> CREATOR = new Creator<MoneyTransfer>() {
        public MoneyTransfer createFromParcel(Parcel in) {
            return new MoneyTransfer(in);
        }

        public MoneyTransfer[] newArray(int size) {
            return new MoneyTransfer[size];
        }
    };
}
