/*
 * Models an advertising client parsed from JSON: an id, a name, day and total spending limits, and
 * a campaign count that becomes a pluralised summary line. updateSummaryText builds the summary,
 * and parseJson calls it once all fields are read. The limit setters do not rebuild it. Only the
 * id, the limits and the name go through the Parcel, so an unparceled client has a null summary
 * and a campaign count of zero.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;
import com.vk.admin.utils.PluralFormatter;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsClient extends Attachment implements Parcelable {

    private long id;
    private long dayLimit;
    private long allLimit;
    private String name;
    private String summaryText;
    private int campaignsCount;

    public static final Creator<AdsClient> CREATOR = new Creator<AdsClient>() {
        public AdsClient createFromParcel(Parcel source) {
            return new AdsClient(source);
        }

        public AdsClient[] newArray(int size) {
            return new AdsClient[size];
        }
    };

    public AdsClient() {}

    public static AdsClient fromJson(JSONObject jData) throws JSONException {
        AdsClient c = new AdsClient();
        c.parseJson(jData);
        return c;
    }

    public void setAllLimit(long allLimit) {
        this.allLimit = allLimit;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public long getDayLimit() {
        return dayLimit;
    }

    public long getAllLimit() {
        return allLimit;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void updateSummaryText() {
        DecimalFormat df2 = new DecimalFormat("#,##0.#");
        String dayLimitText = df2.format(dayLimit) + " ₽";
        String allLimitText = df2.format(allLimit) + " ₽";
        // The summary depends only on campaignsCount; PluralFormatter receives a key prefix
        // together with the count.
        summaryText = new PluralFormatter("ads_campaigns_count_in_client_").format(campaignsCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: three longs, then the name.
        dest.writeLong(id);
        dest.writeLong(dayLimit);
        dest.writeLong(allLimit);
        dest.writeString(name);
    }

    public void setDayLimit(long dayLimit) {
        this.dayLimit = dayLimit;
    }

    public AdsClient(Parcel in) {
        id = in.readLong();
        dayLimit = in.readLong();
        allLimit = in.readLong();
        name = in.readString();
    }

    @Override
    public void parseJson(JSONObject jData) throws JSONException {
        if (jData != null) {
            if (jData.has("response")) {
                jData = jData.getJSONObject("response");
            }
            id = jData.optLong("id");
            name = jData.optString("name");
            // Limits may arrive as strings or numbers and are parsed as longs, with a missing key
            // giving 0. A fractional value makes Long.parseLong throw NumberFormatException to the
            // caller.
            dayLimit = Long.parseLong(jData.optString("day_limit", "0"));
            allLimit = Long.parseLong(jData.optString("all_limit", "0"));
            campaignsCount = jData.optInt("campaigns_count");
            // Runs after campaignsCount is read, because the summary text is built from it.
            updateSummaryText();
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
