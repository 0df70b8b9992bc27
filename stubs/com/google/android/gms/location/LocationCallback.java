/* Plain stand-in for Play services' LocationCallback (only on Google's own repository). */
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
