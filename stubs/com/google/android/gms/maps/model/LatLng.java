/* Plain stand-in for Play services' LatLng (only on Google's own repository): a point on the map. */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given. Play services clamps latitude to [-90, 90] and wraps longitude into
        // [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
