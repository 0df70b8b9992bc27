/* Plain stand-in for the login SDK's VKUIHelper (com.vk.sdk, not served by Maven Central): keeps
 * the application context that VKSdk last saw. */
package com.vk.sdk;

import android.content.Context;

public class VKUIHelper {
    private static Context applicationContext;

    /** The application context, or null before VKSdk was first used. */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
