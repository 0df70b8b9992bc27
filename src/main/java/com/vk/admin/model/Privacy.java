/*
 * Models one privacy setting read from a JSON array stored under a given key, and reduces its
 * entries to an access level from 0 to 4. parseJson keeps the raw array text and the string
 * values, then updateLevel scans those values for keywords. The static helpers work the other way:
 * they turn a level and a user list into a value string, and build the label and prefix text shown
 * for a level.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.App;
import com.vk.admin.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Privacy extends Attachment implements Parcelable {

    /**
     * Levels: 0 nobody or only_me, 1 certain users, 2 friends, 3 friends of friends, 4 all; it
     * stays 4 until values are parsed.
     */
    private int level = 4;
    /**
     * JSON key this setting is read from, fixed by the constructor.
     */
    private String key;
    private String raw;
    private String[] values;

    public Privacy(String key) {
        this.key = key;
    }

    /**
     * Example: level 2 with users 5 and 7 gives "friends,-5,-7", while level 1 gives "5,7" because
     * listed users are included rather than excluded. A null list returns only the keyword, and
     * levels outside 0 to 4 produce bare ids.
     */
    public static String buildValueString(int accessibility, ArrayList<UserProfile> list) {
        String value = "";
        String prefix = "-";
        switch (accessibility) {
            case 0:
                value = "" + "nobody";
                break;
            case 1:
                prefix = "";
                break;
            case 2:
                value = "" + "friends";
                break;
            case 3:
                value = "" + "friends_of_friends";
                break;
            case 4:
                value = "" + "all";
                break;
            default:
                prefix = "";
                break;
        }
        if (list != null) {
            // The length check adds a comma only after a keyword, so level 1 and unknown levels
            // start directly with ids.
            if (value.length() > 1) {
                value = value + ",";
            }
            int i = 0;
            while (i < list.size()) {
                value = value + prefix + String.valueOf(((UserProfile) list.get(i)).getId());
                if (i != list.size() - 1) {
                    value = value + ",";
                }
                i++;
            }
        }
        return value;
    }

    /**
     * Levels 2 to 4 share the same localized, lowercased " except " joiner; unknown levels return
     * the all-users label instead.
     */
    public static String getPrefix(int accessibility) {
        switch (accessibility) {
            case 0:
                return "";
            case 1:
                return ": ";
            case 2:
                return " " + App.getInstance().getString(R.string.except).toLowerCase() + " ";
            case 3:
                return " " + App.getInstance().getString(R.string.except).toLowerCase() + " ";
            case 4:
                return " " + App.getInstance().getString(R.string.except).toLowerCase() + " ";
            default:
                return App.getInstance().getString(R.string.all_users);
        }
    }

    // Level defaults to 1 (certain friends) unless a known keyword is present.
    private void updateLevel() {
        // Values are scanned in order and each keyword overwrites the level, so the last keyword
        // wins: ["friends","all"] gives 4. Entries that match no keyword, such as user ids, leave
        // the level unchanged. values must already be set, which parseValues does before calling
        // this.
        this.level = 1;
        for (Object value : this.values) {
            if (value instanceof String) {
                String value2 = (String) value;
                if (value2.equalsIgnoreCase("all")) {
                    this.level = 4;
                } else if (value2.equalsIgnoreCase("friends")) {
                    this.level = 2;
                } else if (!value2.equalsIgnoreCase("friends_of_friends") && !value2.equalsIgnoreCase("friends_of_friends_only")) {
                    if (value2.equalsIgnoreCase("nobody") || value2.equalsIgnoreCase("only_me")) {
                        this.level = 0;
                    }
                } else {
                    this.level = 3;
                }
            }
        }
    }

    /**
     * Null until parseValues has run.
     */
    public Object[] getValues() {
        return this.values;
    }

    /**
     * Parcel reads are positional, so this order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(this.values);
        dest.writeString(this.key);
        dest.writeString(this.raw);
        dest.writeInt(this.level);
    }

    protected Privacy(Parcel in) {
        this.values = in.createStringArray();
        this.key = in.readString();
        this.raw = in.readString();
        this.level = in.readInt();
    }

    public static final Creator<Privacy> CREATOR = new Creator<Privacy>() {
        @Override
        public Privacy createFromParcel(Parcel source) {
            return new Privacy(source);
        }

        @Override
        public Privacy[] newArray(int size) {
            return new Privacy[size];
        }
    };

    public int getLevel() {
        return this.level;
    }

    public static String getLabel(int accessibility) {
        switch (accessibility) {
            case 0:
                return App.getInstance().getString(R.string.only_me);
            case 1:
                return App.getInstance().getString(R.string.only_certain_friends);
            case 2:
                return App.getInstance().getString(R.string.friends_only);
            case 3:
                return App.getInstance().getString(R.string.friends_and_friends_of_friends);
            case 4:
                return App.getInstance().getString(R.string.all_users);
            default:
                return App.getInstance().getString(R.string.all_users);
        }
    }

    /**
     * Takes every entry as a string, so numeric ids become text, and then recomputes the level
     * from them.
     */
    public void parseValues(JSONArray valuesJSON) {
        this.values = new String[valuesJSON.length()];
        for (int i = 0; i < valuesJSON.length(); i++) {
            this.values[i] = valuesJSON.optString(i);
        }
        updateLevel();
    }

    public void parseJson(JSONObject json) {
        // Anything other than an array under the key, including a missing key or JSON null, leaves
        // values, raw and level as they were.
        if (json != null && !json.isNull(this.key) && (json.opt(this.key) instanceof JSONArray)) {
            JSONArray privacyJSON = json.optJSONArray(this.key);
            this.raw = privacyJSON.toString();
            parseValues(privacyJSON);
        }
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
