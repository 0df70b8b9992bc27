package com.vk.admin.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Asks the system for runtime permissions; the answer comes back to the caller's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionDialogs {

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        // This calls the framework Activity method, which exists from API 23.
        activity.requestPermissions(permissions, requestCode);
    }

    public static void requestFragmentPermissions(Fragment fragment, int requestCode, String... permissions) {
        // The result goes to this fragment's onRequestPermissionsResult, not the activity's.
        fragment.requestPermissions(permissions, requestCode);
    }
}
