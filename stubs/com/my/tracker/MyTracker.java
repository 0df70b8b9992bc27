/* Plain stand-in for MyTracker's SDK (not served by Maven Central), not a rebuild: events go to the
 * log, nothing is sent. */
package com.my.tracker;

import android.util.Log;

import java.util.Map;

public class MyTracker {

    public static void trackEvent(String name, Map<String, String> eventParams) {
        Log.i("MyTracker", name + " " + eventParams);
    }
}
