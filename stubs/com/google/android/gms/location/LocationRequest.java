/* Plain stand-in for Play services' LocationRequest (only on Google's own repository): how often
 * FusedLocationProviderClient asks for locations. */
package com.google.android.gms.location;

public class LocationRequest {
    /**
     * Always 10000 ms, with no setter, unlike Play services, where callers set it.
     */
    private final long interval = 10000;

    /** Milliseconds between updates. */
    public long getInterval() {
        return interval;
    }
}
