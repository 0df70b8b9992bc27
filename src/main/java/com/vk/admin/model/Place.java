/*
 * Holds one place parsed from JSON: its ids, title and address, coordinates, created and updated
 * times, country and city codes, check-in count, type and distance. parseJson fills every field,
 * writeToParcel and the Parcel constructor copy them in one fixed order, and the setters let
 * callers build a place by hand.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Place extends Attachment implements Parcelable {

    private int checkins;
    private int city;
    private String address;
    private int country;
    private long created;
    private int distance;
    private long groupId;
    private String groupPhoto;
    private int id;
    /**
     * Stored as float, so coordinates read from JSON are rounded to float precision.
     */
    private float latitude;
    private float longitude;
    private String title;
    private int type;
    private long updated;

    public Place() {
    }

    public static Place fromJson(JSONObject json) throws JSONException {
        Place place = new Place();
        place.parseJson(json);
        return place;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCheckins() {
        return checkins;
    }

    public int getDistance() {
        return distance;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getGroupPhoto() {
        return groupPhoto;
    }

    public int getId() {
        return id;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /**
     * Returns the stored title; getTitle itself returns null.
     */
    public String getTitle2() {
        return title;
    }

    /**
     * The order differs from the field declarations but must match the Parcel constructor read for
     * read.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.address);
        dest.writeString(this.groupPhoto);
        dest.writeFloat(this.latitude);
        dest.writeFloat(this.longitude);
        dest.writeLong(this.created);
        dest.writeLong(this.updated);
        dest.writeLong(this.groupId);
        dest.writeInt(this.country);
        dest.writeInt(this.city);
        dest.writeInt(this.checkins);
        dest.writeInt(this.type);
        dest.writeInt(this.distance);
    }

    protected Place(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.address = in.readString();
        this.groupPhoto = in.readString();
        this.latitude = in.readFloat();
        this.longitude = in.readFloat();
        this.created = in.readLong();
        this.updated = in.readLong();
        this.groupId = in.readLong();
        this.country = in.readInt();
        this.city = in.readInt();
        this.checkins = in.readInt();
        this.type = in.readInt();
        this.distance = in.readInt();
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        JSONObject response = json;
        if (response != null) {
            if (response.has("response")) {
                response = response.getJSONObject("response");
            }
            // Unwraps an optional "response" envelope; missing integers and longs become 0 and
            // missing strings become "".
            this.id = response.optInt("id");
            this.title = response.optString("title");
            // Coordinates are read as strings and then parsed, so both a JSON number like 59.93
            // and a string like "59.93" work; a missing key gives 0, and a non-numeric string
            // makes Float.parseFloat throw NumberFormatException.
            this.latitude = Float.parseFloat(response.optString("latitude", "0"));
            this.longitude = Float.parseFloat(response.optString("longitude", "0"));
            this.created = response.optLong("created");
            this.updated = response.optLong("updated");
            this.checkins = response.optInt("checkins");
            this.type = response.optInt("type");
            this.country = response.optInt("country");
            this.city = response.optInt("city");
            this.address = response.optString("address");
            this.groupId = response.optLong("group_id");
            this.groupPhoto = response.optString("group_photo");
            this.distance = response.optInt("distance");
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
}
