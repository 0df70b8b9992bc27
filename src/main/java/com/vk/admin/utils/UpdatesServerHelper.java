package com.vk.admin.utils;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiClient;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;

/**
 * Writes this device's push event choice for a community to the updates server.
 */
public class UpdatesServerHelper {

    /**
     * Stores the events (comma-separated names such as "wall_post_new,group_join") to be pushed
     * to this device for the community.
     */
    public static void setEvents(long groupId, String events, Context context) {
        JsonObject data = createDeviceData(groupId);
        data.addProperty("events", events);
        send("updates.setEvents", data, context);
    }

    /**
     * Stops all pushes for the community to this device.
     */
    public static void disable(long groupId, Context context) {
        send("updates.disable", createDeviceData(groupId), context);
    }

    /**
     * The community and the identity of this device, as the settings screen sends them when
     * loading.
     */
    private static JsonObject createDeviceData(long groupId) {
        Context app = App.getContext();
        JsonObject data = new JsonObject();
        data.addProperty("group_id", groupId);
        // Until a token has been stored under gcm_token this is null, and Gson then writes the
        // property as JSON null.
        data.addProperty("registration_id", PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", null));
        data.addProperty("device_id", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.addProperty("device_name", Build.MODEL);
        data.addProperty("package", app.getPackageName());
        return data;
    }

    /**
     * The screen that calls this closes at once, so a failure is told by a toast.
     */
    private static void send(String method, JsonObject data, Context context) {
        RequestParams params = new RequestParams();
        // The whole device object travels as the single data parameter.
        params.put("data", new JsonEncoder().encode(data, context));
        // The request is queued, so this method returns before the server answers; any failure is
        // reported only through the callbacks below.
        ApiClient.getInstance().request(method, params).enqueue(new ApiCallback2() {
            @Override
            public void onStart() {
            }

            // A success needs no feedback: the device just keeps or loses its pushes.
            @Override
            public void onResult(ApiResponse response) {
            }

            @Override
            public void onApiFailure(ApiError error) {
                // The application context is used because the screen that sent the request may
                // already be closed.
                Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
