/*
 * Holds an ad's targeting settings parsed from an API object, unwrapping "response" first. Ids and
 * counts become numbers, and most criteria are kept as the raw strings the API sends. sex and
 * birthday become ints, the target country becomes a Section, and city arrays are joined into
 * comma-separated text. Included and excluded groups are not parsed here; callers supply them
 * through setters. The parcel carries id, count, campaignId, country, targetCountry and groupsNot,
 * in an order the Parcel constructor mirrors.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.Section;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTargeting extends Attachment implements Parcelable {

    private long id, count, campaignId;
    /**
     * birthday and sex stay 0 unless parseJson finds their key.
     */
    private int country, birthday = 0, sex = 0;
    /**
     * Criteria hold the API's raw string values; those read with a null default stay null when
     * their key is missing.
     */
    private String groupsNot, ageFrom, ageTo, positions, interestCategories, cities, citiesNot, geoNear, geoPointType, userDevices,
            userOs, userBrowsers, statuses;
    private boolean travellers;
    private Section targetCountry;
    /**
     * Filled only through the setters below, never by parseJson.
     */
    private ArrayList<Attachment> includedGroups, excludedGroups;

    public AdTargeting() {}

    public static AdTargeting fromJson(JSONObject obj) throws JSONException {
        AdTargeting targeting = new AdTargeting();
        targeting.parseJson(obj);
        return targeting;
    }

    public void setIncludedGroups(final ArrayList<Attachment> includedGroups) {
        this.includedGroups = includedGroups;
    }

    public void setExcludedGroups(final ArrayList<Attachment> excludedGroups) {
        this.excludedGroups = excludedGroups;
    }

    public String getCities() {
        return cities;
    }

    public String getAgeTo() {
        return ageTo;
    }

    public String getAgeFrom() {
        return ageFrom;
    }

    public int getBirthday() {
        return birthday;
    }

    public String getCitiesNot() {
        return citiesNot;
    }

    public long getCount() {
        return count;
    }

    public Section getTargetCountry() {
        return targetCountry;
    }

    public String getGeoNear() {
        return geoNear;
    }

    public String getGeoPointType() {
        return geoPointType;
    }

    public ArrayList<Attachment> getIncludedGroups() {
        return includedGroups;
    }

    public ArrayList<Attachment> getExcludedGroups() {
        return excludedGroups;
    }

    public String getInterestCategories() {
        return interestCategories;
    }

    public String getPositions() {
        return positions;
    }

    public int getSex() {
        return sex;
    }

    public String getStatuses() {
        return statuses;
    }

    public String getUserBrowsers() {
        return userBrowsers;
    }

    public String getUserDevices() {
        return userDevices;
    }

    public String getUserOs() {
        return userOs;
    }

    public boolean isTravellers() {
        return travellers;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor below must read these six values in this same order; targetCountry is
        // nested as a Parcelable and read back with Section's class loader.
        dest.writeLong(this.id);
        dest.writeLong(this.count);
        dest.writeLong(this.campaignId);
        dest.writeInt(this.country);
        dest.writeParcelable(this.targetCountry, flags);
        dest.writeString(this.groupsNot);
    }

    protected AdTargeting(Parcel in) {
        this.id = in.readLong();
        this.count = in.readLong();
        this.campaignId = in.readLong();
        this.country = in.readInt();
        this.targetCountry = in.readParcelable(Section.class.getClassLoader());
        this.groupsNot = in.readString();
    }

    public static final Creator<AdTargeting> CREATOR = new Creator<AdTargeting>() {
        @Override
        public AdTargeting createFromParcel(Parcel source) {return new AdTargeting(source);}

        @Override
        public AdTargeting[] newArray(int size) {return new AdTargeting[size];}
    };

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response"))
                json = json.getJSONObject("response");

            // Numbers are read as strings and then parsed, so both 123 and "123" give 123. A
            // missing key falls back to "0", while a non-numeric value makes parseLong throw
            // NumberFormatException out of parseJson.
            id = Long.parseLong(json.optString("id", "0"));
            count = Long.parseLong(json.optString("count", "0"));
            campaignId = Long.parseLong(json.optString("campaign_id", "0"));
            country = json.optInt("country");
            groupsNot = json.optString("groups_not");

            // ageFrom and ageTo change only when their keys exist, so a missing age bound keeps
            // its previous value (null on a fresh object).
            if (json.has("age_from"))
                ageFrom = json.optString("age_from");

            if (json.has("age_to"))
                ageTo = json.optString("age_to");

            // The null default keeps absent criteria distinguishable from present ones.
            positions = json.optString("positions", null);
            interestCategories = json.optString("interest_categories", null);
            json.optString("religions", null);

            userDevices = json.optString("user_devices", null);
            userOs = json.optString("user_os", null);
            userBrowsers = json.optString("user_browsers", null);
            statuses = json.optString("statuses", null);
            // Only travellers equal to 1 counts as true; a missing key gives false.
            travellers = json.optInt("travellers", 0) == 1;

            // Takes the same string-then-parse path as the ids: "birthday": 3 becomes "3" and then
            // 3, and a non-numeric value throws NumberFormatException.
            if (json.has("birthday"))
                birthday = Integer.parseInt(json.optString("birthday"));

            if (json.has("sex"))
                sex = Integer.parseInt(json.optString("sex"));

            geoNear = json.optString("geo_near", null);
            geoPointType = json.optString("geo_point_type", null);

            // Only an object value is converted; any other value leaves targetCountry unchanged.
            Object o = json.opt("ad_target_country");
            if (o != null && o instanceof JSONObject) {
                targetCountry = Section.fromJson((JSONObject) o);
            }

            o = json.opt("ad_target_cities");
            if (o != null && o instanceof JSONArray) {
                JSONArray cs = (JSONArray) o;
                // Resetting before joining means a present but empty array yields empty text
                // rather than null.
                cities = "";

                for (int i = 0, l = cs.length(); i < l; i++) {
                    String city = cs.optString(i);

                    // Elements are joined with ", " between them, e.g. ["A", "B"] gives "A, B".
                    cities += city;

                    if (i < l - 1) {
                        cities += ", ";
                    }
                }
            }

            o = json.opt("ad_target_cities_not");
            if (o != null && o instanceof JSONArray) {
                JSONArray cs = (JSONArray) o;
                // Built the same way as cities; an absent or non-array value leaves citiesNot
                // unchanged.
                citiesNot = "";

                for (int i = 0, l = cs.length(); i < l; i++) {
                    String city = cs.optString(i);

                    citiesNot += city;

                    if (i < l - 1) {
                        citiesNot += ", ";
                    }
                }
            }
        }
	}
}
