/*
 * Holds one contact entry parsed from JSON: an optional phone, email, description and user id,
 * plus a type code derived from which of them are present. parseJson reads the fields first and
 * then classifies the entry. The Parcel constructor and writeToParcel copy all seven stored fields
 * in one fixed order. title and extraInfo are never read from JSON; only their setters fill them.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo extends Attachment implements Parcelable {

    private String title;

    private String description;

    private String phone;
    private String email;
    private String extraInfo;

    /**
     * Stays 0 when parseJson finds no user id, email or phone.
     */
    private int type = 0;
    private long userId = 0;

    public static final int TYPE_USER = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_EMAIL = 3;
    public static final int TYPE_EMAIL_WITH_PHONE = 4;

    public ContactInfo() {
    }

    public ContactInfo(Parcel in) {
        // Reads in exactly the order writeToParcel writes, starting with type.
        type = in.readInt();
        title = in.readString();
        description = in.readString();
        phone = in.readString();
        email = in.readString();
        extraInfo = in.readString();
        userId = in.readLong();
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(extraInfo);
        dest.writeLong(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };

    public String getEmail() {
        return email;
    }

    public String getContactTitle() {
        return title;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the primitive field autoboxed, so the result is never null and is 0 when no user id
     * was parsed.
     */
    public Long getUserId() {
        return userId;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }
            // Each has-check leaves the field null when its key is absent; the type classification
            // below depends on those nulls.
            if (json.has("phone")) {
                this.phone = json.getString("phone");
            }
            if (json.has("email")) {
                this.email = json.getString("email");
            }
            if (json.has("desc")) {
                this.description = json.getString("desc");
            }
            // optLong gives 0 for a missing key, which counts as no linked user.
            this.userId = json.optLong("user_id");

            // A user id wins over everything, so an entry with user_id 5 and an email is
            // TYPE_USER. Otherwise, email plus phone gives TYPE_EMAIL_WITH_PHONE, and only one of
            // them gives TYPE_EMAIL or TYPE_PHONE. Neither leaves type at its previous value.
            if (this.userId != 0) {
                this.type = TYPE_USER;
            } else if (this.email != null && this.phone != null) {
                this.type = TYPE_EMAIL_WITH_PHONE;
            } else if (this.email != null && this.phone == null) {
                this.type = TYPE_EMAIL;
            } else if (this.email == null && this.phone != null) {
                this.type = TYPE_PHONE;
            }
        }
    }

    public static ContactInfo fromJson(JSONObject json) throws JSONException {
        ContactInfo info = new ContactInfo();
        info.parseJson(json);
        return info;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
