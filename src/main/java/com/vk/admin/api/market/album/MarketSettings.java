/*
 * Holds a community's market settings from an API JSON object, possibly wrapped in "response".
 * These cover on/off flags, price limits kept as strings, currency, the main album, a contact and
 * an optional wiki page. fromJson creates an instance and runs parseJson. writeToParcel stores
 * booleans as single bytes, and the protected Parcel constructor reads every field back in the
 * same order, with the wiki page parceled as a nested object.
 */
package com.vk.admin.api.market.album;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.Page;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketSettings extends Attachment implements Parcelable {

    private boolean enabled;
    private boolean commentsEnabled;
    private String priceMin;
    private String priceMax;
    private String currencyName;
    private String currencyText;
    private long mainAlbumId;
    /**
     * Stays 0 both by default and when the JSON lacks contact_id.
     */
    private long contactId = 0;
    private int currencyId;
    private Page wiki;

    public static MarketSettings fromJson(JSONObject json) throws JSONException {
        MarketSettings settings = new MarketSettings();
        settings.parseJson(json);
        return settings;
    }

    public void setCommentsEnabled(boolean commentsEnabled) {
        this.commentsEnabled = commentsEnabled;
    }

    public long getContactId() {
        return contactId;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public String getCurrencyText() {
        return currencyText;
    }

    public Page getWiki() {
        return wiki;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")){
                json = json.getJSONObject("response");
            }
            // Only the integer 1 turns a flag on; a missing key leaves it off.
            enabled = (json.optInt("enabled", 0) == 1);
            commentsEnabled = (json.optInt("comments_enabled", 0) == 1);
            // Price limits are kept as raw strings; missing keys give empty strings.
            priceMax = json.optString("price_max");
            priceMin = json.optString("price_min");
            mainAlbumId = json.optLong("main_album_id");
            contactId = json.optLong("contact_id", 0);
            // Falls back to the literal "руб." when currency_text is absent.
            currencyText = json.optString("currency_text", "руб.");
            // The currency id and name keep their previous values when no currency object exists.
            if (json.has("currency")){
                JSONObject object = json.getJSONObject("currency");
                if (object != null) {
                    currencyId = object.optInt("id");
                    currencyName = object.optString("name");
                }
            }
            if (json.has("wiki")){
                // optJSONObject yields null for a JSON null or a non-object value, so wiki is only
                // replaced by a real object.
                JSONObject object = json.optJSONObject("wiki");
                if (object != null) {
                    wiki = Page.fromJson(object);
                }
            }
        }
    }

    @Override
    public String getTitle() {
        // Settings have no title key, so this returns null.
        return null;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public MarketSettings() {

    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as one byte each; the Parcel constructor treats any nonzero byte as
        // true.
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.commentsEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.priceMin);
        dest.writeString(this.priceMax);
        dest.writeString(this.currencyName);
        dest.writeString(this.currencyText);
        dest.writeLong(this.mainAlbumId);
        dest.writeLong(this.contactId);
        dest.writeInt(this.currencyId);
        dest.writeParcelable(this.wiki, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change on one side needs
     * the same change on the other.
     */
    protected MarketSettings(Parcel in) {
        this.enabled = in.readByte() != 0;
        this.commentsEnabled = in.readByte() != 0;
        this.priceMin = in.readString();
        this.priceMax = in.readString();
        this.currencyName = in.readString();
        this.currencyText = in.readString();
        this.mainAlbumId = in.readLong();
        this.contactId = in.readLong();
        this.currencyId = in.readInt();
        this.wiki = in.readParcelable(Page.class.getClassLoader());
    }

    public static final Parcelable.Creator<MarketSettings> CREATOR = new Parcelable.Creator<MarketSettings>() {
        @Override
        public MarketSettings createFromParcel(Parcel source) {
            return new MarketSettings(source);
        }

        @Override
        public MarketSettings[] newArray(int size) {
            return new MarketSettings[size];
        }
    };
}
