/*
 * Holds a geo attachment: a type string, a latitude and a longitude, and an optional Place. The
 * latitude and longitude are kept as strings split from one space-separated coordinates value.
 * parseJson fills these fields and can copy the coordinates into the Place. The superclass's
 * parcel data comes first, followed by this class's four fields, in the same order on write and on
 * read.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.attachment.EmptyAttachment;

public class GeoAttachment extends EmptyAttachment implements Parcelable {
    private String type;
    private String latitude;
    private String longitude;
    private Place place;

    public GeoAttachment() {
    }

    public static GeoAttachment fromJson(JSONObject json) throws JSONException {
        GeoAttachment geoAttachment = new GeoAttachment();
        geoAttachment.parseJson(json);
        return geoAttachment;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Place getPlace() {
        return place;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass writes first and the Parcel constructor calls super(in) first, so both
        // sides stay aligned.
        super.writeToParcel(out, flags);
        out.writeString(type);
        out.writeString(latitude);
        out.writeString(longitude);
        out.writeParcelable(place, flags);
    }

    @Override
    public String getTitle() {
        return null;
    }

    public GeoAttachment(Parcel in) {
        super(in);
        this.type = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.place = in.readParcelable(Place.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    @Override
    public void parseJson(JSONObject object) throws JSONException {
        if (object == null) {
            return;
        }
        if (object.has("response")) {
            object = object.getJSONObject("response");
        }
        type = object.optString("type");
        String coordinates = object.optString("coordinates");
        if (object.has("place")) {
            place = Place.fromJson(object.optJSONObject("place"));
        }
        if (coordinates != null) {
            try {
                // Splits at the first space; for example, "59.93 30.31" gives index 5, latitude
                // "59.93" and longitude "30.31". With no space the index is -1, substring throws,
                // the catch logs the exception, and both strings keep their earlier values.
                int index = coordinates.indexOf(" ");
                latitude = coordinates.substring(0, index);
                longitude = coordinates.substring(index + 1, coordinates.length());
                // The Place's coordinates are replaced only when one of them is exactly 0. A
                // non-numeric part makes parseFloat throw into the same catch, after the strings
                // have already been stored.
                if (place != null && (place.getLatitude() == 0 || place.getLongitude() == 0)) {
                    place.setLatitude(Float.parseFloat(latitude));
                    place.setLongitude(Float.parseFloat(longitude));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public static final Creator<GeoAttachment> CREATOR = new Creator<GeoAttachment>() {
        @Override
        public GeoAttachment createFromParcel(Parcel in) {
            return new GeoAttachment(in);
        }

        @Override
        public GeoAttachment[] newArray(int size) {
            return new GeoAttachment[size];
        }
    };
}
