/*
 * Holds display data for one ad budget. Callers set the label, subtitle, details and footer
 * strings. The spent and limit amounts are kept both as raw numbers and as preformatted currency
 * text. Each amount's text is produced only inside its setter, so assigning through setSpent and
 * setLimit keeps number and text in step. parseJson only unwraps a "response" object and reads no
 * fields, so instances are filled through the setters. All eight fields travel through the Parcel
 * in one fixed order.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsBudget extends Attachment implements Parcelable {

    private String label;
    private String subtitle;
    private String details;
    private String footer;
    private String limitText;
    private String spentText;
    private long spent;
    private long limit;

    public static final Creator<AdsBudget> CREATOR = new Creator<AdsBudget>() {
        public AdsBudget createFromParcel(Parcel source) {
            return new AdsBudget(source);
        }

        public AdsBudget[] newArray(int size) {
            return new AdsBudget[size];
        }
    };

    public AdsBudget() {
        // Sets the inherited flags field to 1 for every budget built in code.
        flags = 1;
    }

    public void setSpent(long spent) {
        // Formats with grouping and at most one fraction digit in the default locale, then appends
        // the ruble sign. For example, 1234567 becomes "1,234,567 ₽" under an English locale.
        // Because the value is a long, the fraction digit never appears.
        spentText = new DecimalFormat("#,##0.#").format(spent) + " ₽";
        this.spent = spent;
    }

    public void setLimit(long limit) {
        limitText = new DecimalFormat("#,##0.#").format(limit) + " ₽";
        this.limit = limit;
    }

    public long getSpent() {
        return spent;
    }

    public String getLabel() {
        return label;
    }

    public String getFooter() {
        return footer;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetails() {
        return details;
    }

    public String getLimitText() {
        return limitText;
    }

    @Override
    public void parseJson(JSONObject jData) throws JSONException {
        if (jData != null) {
            if (jData.has("response")) {
                jData = jData.getJSONObject("response");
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
        // Order must match the Parcel constructor: six strings first, then spent and limit as
        // longs.
        dest.writeString(label);
        dest.writeString(subtitle);
        dest.writeString(details);
        dest.writeString(footer);
        dest.writeString(limitText);
        dest.writeString(spentText);
        dest.writeLong(spent);
        dest.writeLong(limit);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    protected AdsBudget(Parcel in) {
        label = in.readString();
        subtitle = in.readString();
        details = in.readString();
        footer = in.readString();
        limitText = in.readString();
        spentText = in.readString();
        spent = in.readLong();
        limit = in.readLong();
    }

    public long getLimit() {
        return limit;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSpentText() {
        return spentText;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
