/* Plain stand-in for Adjust's SDK (not served by Maven Central), not a rebuild: events go to the
 * log, nothing is sent. */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", event.toString());
    }
}
