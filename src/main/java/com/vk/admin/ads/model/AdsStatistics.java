/*
 * Holds one row of advertising statistics, covering a month, a single day or a from-to range, and
 * turns the raw counters into display texts and period labels. parseJson reads the counters, which
 * may come as numbers or numeric strings, and calls computeDerived to build the click-through rate
 * and compact texts. It then picks the period labelling by whether the JSON has "month", "day" or
 * neither. Callers that set counters directly must call computeDerived afterwards, because the
 * setters do not update the texts. The selected and visible flags are UI state changed only
 * through setters.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.vk.admin.App;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.CommonUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsStatistics extends Attachment implements Parcelable {

    private String periodLabel = "";
    private String shortPeriodLabel = "";
    private int overallCount = 0;
    private float impressions = 0;
    private float clicks = 0;
    private float reach = 0;
    private float ctr = 0;
    double spent;
    private String ctrText;
    private String impressionsText = "0";
    private String clicksText = "0";
    private String spentText = "0";
    private String spentTextFull = "0";
    String dayFrom, dayTo;
    private boolean weekend = false;
    /**
     * Zero-based Calendar month, set by day rows or by setMonth; -1 marks rows that are not single
     * days.
     */
    private int month = -1;
    private String weekdayFull;
    private String weekdayShort;

    private boolean selected = false;
    private boolean visible = false;

    public static final Creator<AdsStatistics> CREATOR = new Creator<AdsStatistics>() {
        public AdsStatistics createFromParcel(Parcel source) {
            return new AdsStatistics(source);
        }

        public AdsStatistics[] newArray(int size) {
            return new AdsStatistics[size];
        }
    };

    public AdsStatistics() {}

    public static AdsStatistics fromJson(JSONObject jData) throws JSONException {
        AdsStatistics st = new AdsStatistics();
        st.parseJson(jData);
        return st;
    }

    public void setClicks(float clicks) {
        this.clicks = clicks;
    }

    public String getClicksText() {
        return clicksText;
    }

    public float getCtr() {
        return ctr;
    }

    public String getCtrText() {
        return ctrText;
    }

    public String getWeekdayShort() {
        return weekdayShort;
    }

    public float getImpressions() {
        return impressions;
    }

    public String getImpressionsText() {
        return impressionsText;
    }

    public int getMonth() {
        return month;
    }

    public String getWeekdayFull() {
        return weekdayFull;
    }

    public float getReach() {
        return reach;
    }

    public String getShortPeriodLabel() {
        return shortPeriodLabel;
    }

    public double getSpent() {
        return spent;
    }

    public String getSpentTextFull() {
        return spentTextFull;
    }

    public String getSpentText() {
        return spentText;
    }

    public String getPeriodLabel() {
        return periodLabel;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isWeekend() {
        return weekend;
    }

    /**
     * Click-through rate is clicks as a percentage of impressions: 50 clicks over 1000 impressions
     * gives 5.0, shown as "5.00%". Rates between 0.001 and 0.09 get three decimals so they do not
     * round to zero, so 3 clicks over 4000 impressions gives 0.075, shown as "0.075%". With no
     * impressions or no clicks the text is "0%". Both String.format and DecimalFormat use the
     * default locale, so the decimal separator can differ.
     */
    public void computeDerived() {
        if (impressions > 0 && clicks > 0) {
            ctr = (clicks / impressions) * 100;
            if (ctr < 0.09 && ctr > 0.001) {
                ctrText = String.format("%.3f", ctr);
            } else {
                ctrText = String.format("%.2f", ctr);
            }
        } else {
            ctrText = "0";
        }
        ctrText += "%";
        impressionsText = CommonUtils.formatCompactNumber(impressions);
        clicksText = CommonUtils.formatCompactNumber(clicks);
        // Spent is narrowed to float for the compact form. The full form keeps up to two fraction
        // digits, so 1234.5 becomes "1,234.5 ₽" under an English locale.
        spentText = CommonUtils.formatCompactNumber((float) spent) + " ₽";
        spentTextFull = new DecimalFormat("#,##0.##").format(spent) + " ₽";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the counters, the day range, spent and ctrText are parcelled, in the order the
        // Parcel constructor reads them. After unparceling, ctr, reach, the other texts and the
        // labels fall back to their field initialisers.
        parcel.writeInt(overallCount);
        parcel.writeFloat(impressions);
        parcel.writeFloat(clicks);
        parcel.writeString(dayFrom);
        parcel.writeString(dayTo);
        parcel.writeDouble(spent);
        parcel.writeString(ctrText);
    }

    public void setSpent(double spent) {
        this.spent = spent;
    }

    public void setReach(float reach) {
        this.reach = reach;
    }

    public void setPeriodLabel(String periodLabel) {
        this.periodLabel = periodLabel;
    }

    public void setImpressions(float impressions) {
        this.impressions = impressions;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public float getClicks() {
        return clicks;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void parseJson(JSONObject jData) throws JSONException {
        if (jData != null) {
            if (jData.has("response")) {
                jData = jData.getJSONObject("response");
            }
            overallCount = jData.optInt("overall");
            dayFrom = jData.optString("day_from");
            dayTo = jData.optString("day_to");
            spent = jData.optDouble("spent", 0);
            // Counters may arrive either as numbers or as strings
            Object oi = jData.opt("impressions");
            if (oi instanceof String) {
                impressions = Long.parseLong((String)oi);
            } else {
                impressions = jData.optLong("impressions");
            }
            Object oc = jData.opt("clicks");
            if (oc instanceof String) {
                clicks = Long.parseLong((String)oc);
            } else {
                clicks = jData.optLong("clicks");
            }
            Object oRch = jData.opt("reach");
            if (oRch instanceof String) {
                reach = Long.parseLong((String)oRch);
            } else {
                reach = jData.optLong("reach");
            }


            // Runs before the date handling, so the counter texts are set even when a date string
            // below fails to parse.
            computeDerived();

            // Only ParseException is caught. A malformed date prints the stack trace and leaves
            // the period labels at their earlier values, while the counters stay parsed.
            try {
                if (jData.has("month")) {
                    String month = jData.optString("month");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                    Date dt = sdf.parse(month);
                    sdf = new SimpleDateFormat("LLLL");
                    periodLabel = sdf.format(dt);
                    // LLLL gives the stand-alone month name in the default locale; its first
                    // character is upper-cased for display.
                    periodLabel = periodLabel.substring(0, 1).toUpperCase() + periodLabel.substring(1);
                    sdf = new SimpleDateFormat("MMM");
                    shortPeriodLabel = sdf.format(dt);
                } else if (jData.has("day")) {
                    String dt = jData.optString("day");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date dtm = sdf.parse(dt);
                    sdf = new SimpleDateFormat("d MMMM");
                    periodLabel = sdf.format(dtm);

                    SimpleDateFormat sdfDay = new SimpleDateFormat("EEE");
                    weekdayShort = sdfDay.format(dtm);

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dtm);
                    int wd = cal.get(Calendar.DAY_OF_WEEK);
                    weekdayFull = formatDayLabel(cal);
                    weekdayFull = weekdayFull.substring(0, 1).toUpperCase() + weekdayFull.substring(1);
                    month = cal.get(Calendar.MONTH);
                    // Calendar.DAY_OF_WEEK is 1 for Sunday and 7 for Saturday, so these two values
                    // mark the weekend.
                    weekend = wd == 7 || wd == 1;

                    SimpleDateFormat sdfShort = new SimpleDateFormat("d.MM");
                    shortPeriodLabel = sdfShort.format(dtm);
                } else {
                    // With neither "month" nor "day", the row covers dayFrom to dayTo, both
                    // expected as yyyy-MM-dd. An empty or missing value fails to parse and lands
                    // in the catch.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date dtFrom = sdf.parse(dayFrom);
                    Date dtTo = sdf.parse(dayTo);

                    sdf = new SimpleDateFormat("d MMMM yyyy");
                    periodLabel = sdf.format(dtFrom) + " - " + sdf.format(dtTo);
                    shortPeriodLabel = periodLabel;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    public AdsStatistics(Parcel parcel) {
        overallCount = parcel.readInt();
        impressions = parcel.readFloat();
        clicks = parcel.readFloat();
        dayFrom = parcel.readString();
        dayTo = parcel.readString();
        spent = parcel.readDouble();
        ctrText = parcel.readString();
    }

    /**
     * Formats the instant through Android's DateUtils with the year and the month day suppressed.
     * It uses the context from App.getInstance(), so App must be initialised before a day row is
     * parsed.
     */
    private String formatDayLabel(Calendar calendar) {
        long millis = calendar.getTimeInMillis();
        return DateUtils.formatDateTime(App.getInstance(),
            millis, DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
    }
}
