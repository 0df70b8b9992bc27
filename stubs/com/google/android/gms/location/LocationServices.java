/* Plain stand-in for Play services' LocationServices (only on Google's own repository): gives a
 * FusedLocationProviderClient over the framework's LocationManager. */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
