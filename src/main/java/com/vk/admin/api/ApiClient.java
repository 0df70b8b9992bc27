package com.vk.admin.api;

import android.preference.PreferenceManager;

import com.vk.admin.App;

/**
 * Requests to the app's own updates server, which keeps per device the community events that
 * are sent as push notifications. It is not the network's API. Its address is the
 * "updates_server" preference; when that is unset, the API address (VkApi.baseUrl) is used.
 */
public class ApiClient {

    private static ApiClient instance;

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The address the method names are appended to, for example "https://host/method/".
     */
    private String getServerUrl() {
        // The preference is read on every call, so a changed address applies to the next request.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("updates_server", VkApi.baseUrl);
    }

    /**
     * Asks for the events chosen for the device described in "data"; the answer holds them as
     * a "settings" array of event names.
     */
    public ApiRequest request(RequestParams params) {
        // This overload always calls updates.getEvents.
        return request("updates.getEvents", params);
    }

    public ApiRequest request(String method, RequestParams params) {
        // The method name is appended as is, so the address must end with "/". Requests always use
        // POST.
        return new ApiRequest().create(getServerUrl() + method, params, ApiRequest.METHOD_POST, null);
    }
}
