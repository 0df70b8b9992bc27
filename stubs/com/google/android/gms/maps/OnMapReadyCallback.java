/* Plain stand-in for Play services' OnMapReadyCallback (only on Google's own repository). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
