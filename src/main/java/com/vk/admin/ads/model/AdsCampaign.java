/*
 * Represents one ad campaign: identity, status, timing, spending limits and ad count parsed from
 * JSON, plus display strings derived from them. updateTexts is the single place that derives the
 * limit and time texts. parseJson and each setter for start time, stop time, day limit and all
 * limit call it after storing the value, so the texts follow the numbers. Stats are attached
 * separately through setStats and take no part in parsing or parcelling.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.CommonUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsCampaign extends Attachment implements Parcelable {

    private long id;
    private int status;
    private long startTime;
    private long stopTime;
    private long createTime;
    private long updateTime;
    private long dayLimit;
    private long allLimit;
    private String type;
    private String name;
    private String titleText;
    private String stopTimeText;
    private String dayLimitText;
    private String allLimitText;
    private ItemList stats;
    private int adsCount;

    public static final Creator<AdsCampaign> CREATOR = new Creator<AdsCampaign>() {
        public AdsCampaign createFromParcel(Parcel source) {
            return new AdsCampaign(source);
        }

        public AdsCampaign[] newArray(int size) {
            return new AdsCampaign[size];
        }
    };

    public AdsCampaign() {}

    public static AdsCampaign fromJson(JSONObject jData) throws JSONException {
        AdsCampaign c = new AdsCampaign();
        c.parseJson(jData);
        return c;
    }

    /**
     * Rebuilds all four texts from the current fields on each call. Limits use grouping with at
     * most one fraction digit plus the ruble sign, so a dayLimit of 5000 gives "5,000 ₽" under an
     * English locale. A start or stop time of zero or below counts as unset and yields a null text
     * instead of a formatted timestamp.
     */
    private void updateTexts() {
        DecimalFormat df2 = new DecimalFormat("#,##0.#");
        dayLimitText = df2.format(dayLimit) + " ₽";
        allLimitText = df2.format(allLimit) + " ₽";
        if (startTime > 0) {
            titleText = CommonUtils.formatTimestamp(startTime, true).toString();
        } else {
            titleText = null;
        }
        if (stopTime > 0) {
            stopTimeText = CommonUtils.formatTimestamp(stopTime, true).toString();
        } else {
            stopTimeText = null;
        }
    }

    /**
     * Does not call updateTexts, because stats feed none of the derived texts.
     */
    public void setStats(ItemList stats) {
        this.stats = stats;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        updateTexts();
    }

    public void setDayLimit(long dayLimit) {
        this.dayLimit = dayLimit;
        updateTexts();
    }

    public long getStartTime() {
        return startTime;
    }

    public String getName() {
        return name;
    }

    public String getStartTimeText() {
        return titleText;
    }

    public String getDayLimitText() {
        return dayLimitText;
    }

    public long getDayLimit() {
        return dayLimit;
    }

    public long getId() {
        return id;
    }

    public String getStopTimeText() {
        return stopTimeText;
    }

    public long getStopTime() {
        return stopTime;
    }

    public ItemList getStats() {
        return stats;
    }

    public int getStatus() {
        return status;
    }

    public String getAllLimitText() {
        return allLimitText;
    }

    public long getAllLimit() {
        return allLimit;
    }

    public int getAdsCount() {
        return adsCount;
    }

    /**
     * Unlike the limit and time setters, this one does not refresh the texts; status is used in
     * none of them.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setAllLimit(long allLimit) {
        this.allLimit = allLimit;
        updateTexts();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor. Time texts and stats are not parcelled, so after
     * unparceling the time texts are null until a time setter runs.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(startTime);
        dest.writeLong(stopTime);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeLong(dayLimit);
        dest.writeLong(allLimit);
        dest.writeInt(status);
        dest.writeInt(adsCount);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(dayLimitText);
        dest.writeString(allLimitText);
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
        updateTexts();
    }

    protected AdsCampaign(Parcel in) {
        id = in.readLong();
        startTime = in.readLong();
        stopTime = in.readLong();
        createTime = in.readLong();
        updateTime = in.readLong();
        dayLimit = in.readLong();
        allLimit = in.readLong();
        status = in.readInt();
        adsCount = in.readInt();
        type = in.readString();
        name = in.readString();
        // The limit texts are restored exactly as they were written rather than rebuilt from the
        // limits.
        dayLimitText = in.readString();
        allLimitText = in.readString();
    }

    @Override
    public void parseJson(JSONObject jData) throws JSONException {
        if (jData != null) {
            if (jData.has("response")) {
                jData = jData.getJSONObject("response");
            }
            id = jData.optLong("id");
            type = jData.optString("type");
            status = jData.optInt("status");
            name = jData.optString("name");
            // Each numeric field is read as a string and then parsed, so both JSON numbers and
            // numeric strings work and a missing key becomes 0. A fractional value such as "100.5"
            // makes Long.parseLong throw NumberFormatException, which goes out to the caller.
            dayLimit = Long.parseLong(jData.optString("day_limit", "0"));
            allLimit = Long.parseLong(jData.optString("all_limit", "0"));
            createTime = Long.parseLong(jData.optString("create_time", "0"));
            updateTime = Long.parseLong(jData.optString("update_time", "0"));
            startTime = Long.parseLong(jData.optString("start_time", "0"));
            stopTime = Long.parseLong(jData.optString("stop_time", "0"));
            adsCount = jData.optInt("ads_count");
            // Called last so the texts see every parsed value at once rather than going through
            // the individual setters.
            updateTexts();
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
