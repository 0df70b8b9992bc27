/*
 * Keeps the current FCM token in the default shared preferences and later adds it, with device and
 * app details, to API request parameters. When the token refreshes, onTokenRefresh stores it under
 * "gcm_token" and deletes every key starting with "fcm_registration_done_". fillPushParams reads
 * the same key, so it adds nothing until a refresh has stored a token.
 */
package com.vk.admin.services;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.vk.admin.App;
import com.vk.admin.GroupStore;
import com.vk.admin.api.RequestParams;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    // Adds the push registration parameters when an FCM token has been stored
    public static void fillPushParams(RequestParams params) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String refreshedToken = preferences.getString("gcm_token", null);
        if (refreshedToken != null) {
            params.put("register_push", true);
            params.put("token", refreshedToken);
            // The device identifier is the ANDROID_ID secure setting.
            params.put("device_id", Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));

            params.put("device_model", Build.MODEL);
            // This sends the numeric API level, such as 26, not the release name.
            params.put("system_version", Build.VERSION.SDK_INT);
            params.put("package", App.getInstance().getPackageName());
            params.put("push_provider", "fcm");
            // The group id is read from GroupStore on each call, so it reflects the group selected
            // at that moment.
            params.put("group_id", GroupStore.getGroupId());
        }

    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // The new token and the removed flags go into one editor, so they are saved together by
        // the single apply below.
        editor.putString("gcm_token", refreshedToken);
        // Strip all old registration flags
        for (String key : preferences.getAll().keySet()) {
            // Only keys with this prefix are removed, and other preferences are kept.
            if (key.startsWith("fcm_registration_done_")) {
                editor.remove(key);
            }
        }
        // apply writes to disk asynchronously, while the in-memory preferences change at once.
        editor.apply();
    }
}
