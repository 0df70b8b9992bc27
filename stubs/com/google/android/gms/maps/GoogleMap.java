/* Plain stand-in for Play services' GoogleMap (only on Google's own repository), not a rebuild: it
 * keeps the camera and the markers, and its MapView draws the markers around the camera target
 * on a plain background (there are no map tiles). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final ArrayList<LatLng> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    boolean myLocationEnabled;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored and never drawn, unlike Play services, which shows the device's position.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        view.invalidate();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options.getPosition());
        view.invalidate();
    }
}
