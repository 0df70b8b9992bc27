/*
 * Holds a community's settings read from a response with a "group" object and an optional
 * "settings" object, and carries them between Android components as a Parcelable. parseJson falls
 * back to defaults for absent keys, joins the obscene words into a comma list, and keeps a copy of
 * the address so isAddressChanged can tell whether a caller edited it. The Parcel constructor and
 * writeToParcel must read and write the fields in exactly the same order. subjects is not written
 * to the parcel, so it is null after a round trip.
 */
package com.vk.admin.ads.details;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.market.album.MarketSettings;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.GroupCategory;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Place;

public class GroupInfo extends Attachment implements Parcelable {
    public Group group;

    /**
     * Setting fields stay 0 unless the settings object supplies a value; ageLimits is the
     * exception and defaults to 1, both here and in parseJson.
     */
    public int wallSetting = 0;
    public int photosSetting = 0;
    public int videoSetting = 0;
    public int audioSetting = 0;
    public int docsSetting = 0;
    public int topicsSetting = 0;
    public int wikiSetting = 0;
    public int obsceneFilter = 0;
    public int obsceneStopwords = 0;
    public int ageLimits = 1;
    public int subject;
    public int access = 0;
    public int linksSetting = 0;
    public int eventsSetting = 0;
    public int placesSetting = 0;
    public int contactsSetting = 0;
    public int publicCategory = 0;
    public int publicSubcategory = 0;
    public long startDate = 0;
    public long finishDate = 0;
    public Place place;
    /**
     * Starts non-null so that callers can read market before any parsing; parseJson replaces it
     * whenever a settings object is present.
     */
    public MarketSettings market = new MarketSettings();
    /**
     * Comma-joined form of obsceneWordArray; parseJson appends to it without resetting it first.
     */
    public String obsceneWords = "";
    public String[] obsceneWordArray;
    public String address;
    public String website;
    public String description;
    public String publicDate;
    public String email;
    public String phone;
    /**
     * Address as first parsed or restored from a parcel; isAddressChanged compares address against
     * it.
     */
    private String originalAddress;

    /**
     * Category list taken from "subject_list", or else from "public_category_list"; it is not
     * parcelled.
     */
    public ItemList subjects;

    public static GroupInfo fromWrapper(ApiResponse wrapper) {
        GroupInfo info = (GroupInfo) wrapper.parser;
        return info;
    }

    /**
     * Builds a fresh instance; a JSONException from parseJson propagates to the caller.
     */
    public static GroupInfo parse(JSONObject jsonObject) throws JSONException {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.parseJson(jsonObject);

        return groupInfo;
    }

    @Override
    public void parseJson(JSONObject response) throws JSONException {
        if (response != null) {
            if (response.has("response")) response = response.getJSONObject("response");

            // getJSONObject throws JSONException when "group" is absent, so such a response fails
            // before any settings are read.
            group = Group.fromJson(response.getJSONObject("group"));

            // A "settings" value that is missing or not an object leaves every setting field at
            // its default.
            Object settings = response.opt("settings");
            if (settings != null && settings instanceof JSONObject) {
                JSONObject jsonSettings = (JSONObject) settings;

                wallSetting = jsonSettings.optInt("wall", 0);
                photosSetting = jsonSettings.optInt("photos", 0);
                videoSetting = jsonSettings.optInt("video", 0);
                audioSetting = jsonSettings.optInt("audio", 0);
                docsSetting = jsonSettings.optInt("docs", 0);
                topicsSetting = jsonSettings.optInt("topics", 0);
                wikiSetting = jsonSettings.optInt("wiki", 0);
                ageLimits = jsonSettings.optInt("age_limits", 1);
                subject = jsonSettings.optInt("subject", 0);
                access = jsonSettings.optInt("access", 0);
                linksSetting = jsonSettings.optInt("links", 0);
                eventsSetting = jsonSettings.optInt("events", 0);
                placesSetting = jsonSettings.optInt("places", 0);
                contactsSetting = jsonSettings.optInt("contacts", 0);

                email = jsonSettings.optString("email");
                phone = jsonSettings.optString("phone");
                // A missing start date defaults to the current time in seconds (milliseconds
                // divided by 1000); a missing finish date becomes 0.
                startDate = jsonSettings.optLong("start_date", System.currentTimeMillis() / 1000);
                finishDate = jsonSettings.optLong("finish_date");
                publicDate = jsonSettings.optString("public_date", null);
                // The null fallback keeps publicDate null when the key is absent, which skips the
                // reformatting below.
                if (publicDate != null) {
                    // Parsing and formatting again with the same pattern normalises the text, for
                    // example a single-digit day or month gains a leading zero; on a
                    // ParseException the raw string is kept.
                    SimpleDateFormat parserSDF = new SimpleDateFormat("dd.MM.yyyy");

                    try {
                        Date date = parserSDF.parse(publicDate);
                        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                        publicDate = formatter.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // в ответе приходят строки
                publicCategory = Integer.parseInt(jsonSettings.optString("public_category", "0"));
                // Integer.parseInt throws the unchecked NumberFormatException on a non-numeric
                // value, and that exception is not caught here.
                publicSubcategory = Integer.parseInt(jsonSettings.optString("public_subcategory", "0"));

                obsceneFilter = jsonSettings.optInt("obscene_filter", 0);
                obsceneStopwords = jsonSettings.optInt("obscene_stopwords", 0);

                JSONArray obsceneWordsJson = jsonSettings.optJSONArray("obscene_words");
                // optJSONArray returns null when "obscene_words" is absent, so an empty array
                // stands in for it.
                if (obsceneWordsJson == null) obsceneWordsJson = new JSONArray();
                // The array and the joined string are built in one pass; ["a","b","c"] gives
                // "a,b,c", because a comma is only added before an index below the last.
                obsceneWordArray = new String[obsceneWordsJson.length()];
                for (int i = 0; i < obsceneWordsJson.length(); i++) {
                    obsceneWordArray[i] = obsceneWordsJson.getString(i);
                    obsceneWords += obsceneWordsJson.getString(i);
                    if (i < obsceneWordsJson.length() - 1) {
                        obsceneWords += ",";
                    }
                }

                address = jsonSettings.optString("address");
                // Snapshot taken right after parsing; it is the baseline for isAddressChanged.
                originalAddress = address;
                website = jsonSettings.optString("website");
                description = jsonSettings.optString("description");

                if (jsonSettings.has("place")) {
                    place = Place.fromJson(jsonSettings.getJSONObject("place"));
                }

                // optJSONObject yields null when "market" is absent, and that null is passed on to
                // MarketSettings.fromJson.
                market = MarketSettings.fromJson(jsonSettings.optJSONObject("market"));
                // "subject_list" takes precedence; "public_category_list" is read only when it is
                // absent.
                if (jsonSettings.has("subject_list")) {
                    JSONArray subjectJson = jsonSettings.optJSONArray("subject_list");
                    subjects = new ItemList(GroupCategory.class);
                    subjects.parseJson(subjectJson);
                } else {
                    if (jsonSettings.has("public_category_list")) {
                        JSONArray subjectJson = jsonSettings.optJSONArray("public_category_list");
                        subjects = new ItemList(GroupCategory.class);
                        subjects.parseJson(subjectJson);
                    }
                }
            }
        }
    }

    /**
     * Returns null when neither category list was present in the settings.
     */
    public ArrayList<Attachment> getSubjectList() {
        if (subjects != null) {
            return subjects.getItems();
        }

        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * True when either value is null or the texts differ, so an instance that never parsed
     * settings reports a change.
     */
    public boolean isAddressChanged() {
        return ((originalAddress == null
                || address == null
                || !originalAddress.equals(address))
                ? true : false);
    }

    public GroupInfo() {
        super();
    }


    /**
     * Reads fields in the same order writeToParcel writes them; a new field must take the same
     * slot in both methods.
     */
    public GroupInfo(Parcel in) {
        group = in.readParcelable(Group.class.getClassLoader());
        this.wallSetting = in.readInt();
        this.photosSetting = in.readInt();
        this.videoSetting = in.readInt();
        this.audioSetting = in.readInt();
        this.docsSetting = in.readInt();
        this.topicsSetting = in.readInt();
        this.wikiSetting = in.readInt();
        this.obsceneFilter = in.readInt();
        this.obsceneStopwords = in.readInt();
        this.ageLimits = in.readInt();
        this.subject = in.readInt();
        this.access = in.readInt();
        this.linksSetting = in.readInt();
        this.eventsSetting = in.readInt();
        this.placesSetting = in.readInt();
        this.contactsSetting = in.readInt();
        this.publicCategory = in.readInt();
        this.publicSubcategory = in.readInt();
        this.startDate = in.readLong();
        this.finishDate = in.readLong();
        this.place = in.readParcelable(Place.class.getClassLoader());
        market = in.readParcelable(MarketSettings.class.getClassLoader());
        // createStringArray pairs with the writeStringArray call in writeToParcel.
        this.obsceneWordArray = in.createStringArray();
        this.address = in.readString();
        this.website = in.readString();
        this.description = in.readString();
        this.publicDate = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.obsceneWords = in.readString();
        this.originalAddress = in.readString();}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // group goes first, matching the first read in the Parcel constructor.
        dest.writeParcelable(group, flags);
        dest.writeInt(this.wallSetting);
        dest.writeInt(this.photosSetting);
        dest.writeInt(this.videoSetting);
        dest.writeInt(this.audioSetting);
        dest.writeInt(this.docsSetting);
        dest.writeInt(this.topicsSetting);
        dest.writeInt(this.wikiSetting);
        dest.writeInt(this.obsceneFilter);
        dest.writeInt(this.obsceneStopwords);
        dest.writeInt(this.ageLimits);
        dest.writeInt(this.subject);
        dest.writeInt(this.access);
        dest.writeInt(this.linksSetting);
        dest.writeInt(this.eventsSetting);
        dest.writeInt(this.placesSetting);
        dest.writeInt(this.contactsSetting);
        dest.writeInt(this.publicCategory);
        dest.writeInt(this.publicSubcategory);
        dest.writeLong(this.startDate);
        dest.writeLong(this.finishDate);
        dest.writeParcelable(this.place, flags);
        dest.writeParcelable(market, flags);
        dest.writeStringArray(this.obsceneWordArray);
        dest.writeString(this.address);
        dest.writeString(this.website);
        dest.writeString(this.description);
        dest.writeString(this.publicDate);
        dest.writeString(this.email);
        dest.writeString(this.phone);
        dest.writeString(this.obsceneWords);
        dest.writeString(this.originalAddress);}

    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
}
