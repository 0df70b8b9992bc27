/*
 * Models one advertising account read from a JSON object, either bare or wrapped under "response",
 * and writes it back to JSON or through an Android Parcel. Parsing fills the fields, takes a
 * one-character initial from the name and then picks an avatar color from the account id. The
 * color and initial are therefore only set after parseJson or after unparceling. toJson writes
 * only the five parsed fields and leaves out the derived initial and color, while the Parcel
 * carries all seven fields.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsAccount extends Attachment implements Parcelable {

    private long accountId;
    private String type;
    private int status;
    private String accessRole;
    private String name;
    private String initial;
    private int color;

    public static final Creator<AdsAccount> CREATOR = new Creator<AdsAccount>() {
        public AdsAccount createFromParcel(Parcel source) {
            return new AdsAccount(source);
        }

        public AdsAccount[] newArray(int size) {
            return new AdsAccount[size];
        }
    };

    public AdsAccount() {}

    /**
     * Palette indexed by updateColor with the last decimal digit of the account id, so it must
     * keep exactly ten entries because the index is taken modulo 10.
     */
    public static final int[] AVATAR_COLORS = new int[] {
        -12080904, -690323,
        -11433729, -1227451,
        -9468187, -360932,
        -8537879, -8197652,
        -10498716, -11179
    };

    public static AdsAccount fromJson(JSONObject jData) throws JSONException {
        AdsAccount ac = new AdsAccount();
        ac.parseJson(jData);
        return ac;
    }

    @Override
    public void parseJson(JSONObject jData) throws JSONException {
        if (jData != null) {
            if (jData.has("response")) {
                jData = jData.getJSONObject("response");
            }
            accountId = jData.optLong("account_id");
            type = jData.optString("account_type");
            status = jData.optInt("account_status");
            accessRole = jData.optString("access_role");
            name = jData.optString("account_name");
            // An empty name gives an empty initial instead of a substring exception; optString
            // also returns an empty name when the key is missing.
            if (name.length() > 0) {
                initial = name.substring(0, 1);
            } else {
                initial = "";
            }
            // Runs after accountId is assigned, because the color is derived from it.
            updateColor();
        }
    }

    public int getColor() {
        return color;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getInitial() {
        return initial;
    }

    public String getName() {
        return name;
    }

    public String getAccessRole() {
        return accessRole;
    }

    public String getType() {
        return type;
    }

    public JSONObject toJson() {
        JSONObject jData = new JSONObject();
        try {
            jData.put("account_id", accountId);
            jData.put("account_type", type);
            jData.put("account_status", status);
            jData.put("access_role", accessRole);
            jData.put("account_name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor, which reads a long, an int, three
        // strings, an int and a string in this same sequence.
        dest.writeLong(accountId);
        dest.writeInt(status);
        dest.writeString(type);
        dest.writeString(accessRole);
        dest.writeString(name);
        dest.writeInt(color);
        dest.writeString(initial);
    }

    protected AdsAccount(Parcel in) {
        accountId = in.readLong();
        status = in.readInt();
        type = in.readString();
        accessRole = in.readString();
        name = in.readString();
        color = in.readInt();
        initial = in.readString();
    }

    @Override
    public String getTitle() {
        return null;
    }

    public void updateColor() {
        // Math.abs keeps negative ids in range. For example, id -123 gives 123 % 10 = 3 and so
        // AVATAR_COLORS[3], while id 40 gives index 0.
        long index = Math.abs(accountId) % 10;
        color = AVATAR_COLORS[(int) index];
    }
}
