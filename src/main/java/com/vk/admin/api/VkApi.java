/*
 * Static entry point to the API. One accessor per method group returns that group's shared
 * instance. A process-wide registry keyed by name holds ApiRequest objects so they can be looked
 * up, removed or cancelled singly, by name prefix or all at once. The registry is created by the
 * first addRequest; until then lookups return null, and removals and cancellations do nothing.
 * Cancelling calls cancel on the stored request and then drops its entry.
 */
package com.vk.admin.api;

import com.vk.admin.api.methods.AccountApi;
import com.vk.admin.api.methods.AdsApi;
import com.vk.admin.api.methods.AudioApi;
import com.vk.admin.api.methods.BoardApi;
import com.vk.admin.api.methods.CommentApi;
import com.vk.admin.api.methods.DatabaseApi;
import com.vk.admin.api.methods.DocsApi;
import com.vk.admin.api.methods.ExecuteApi;
import com.vk.admin.api.methods.FaveApi;
import com.vk.admin.api.methods.FriendsApi;
import com.vk.admin.api.methods.GroupsApi;
import com.vk.admin.api.methods.LikesApi;
import com.vk.admin.api.methods.MarketApi;
import com.vk.admin.api.methods.MessagesApi;
import com.vk.admin.api.methods.NewsfeedApi;
import com.vk.admin.api.methods.PhotosApi;
import com.vk.admin.api.methods.PlacesApi;
import com.vk.admin.api.methods.PollsApi;
import com.vk.admin.api.methods.StatsApi;
import com.vk.admin.api.methods.StatusApi;
import com.vk.admin.api.methods.UsersApi;
import com.vk.admin.api.methods.UtilsApi;
import com.vk.admin.api.methods.VideoApi;
import com.vk.admin.api.methods.WallApi;
import com.vk.admin.utils.AdminLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VkApi {
    public static String baseUrl = "https://api.vk.com/method/";

    /**
     * Null until the first addRequest, then a synchronized HashMap, so single put, get and remove
     * calls may come from different threads.
     */
    private static Map<String, ApiRequest> requests = null;

    /**
     * Each accessor is named after the type it returns.
     */
    public static AccountApi accountApi() {
        return AccountApi.getInstance();
    }

    public static AdsApi adsApi() {
        return AdsApi.getInstance();
    }

    public static AudioApi audioApi() {
        return AudioApi.getInstance();
    }

    public static BoardApi boardApi() {
        return BoardApi.getInstance();
    }

    public static CommentApi commentApi() {
        return CommentApi.getInstance();
    }

    public static DatabaseApi databaseApi() {
        return DatabaseApi.getInstance();
    }

    public static DocsApi docsApi() {
        return DocsApi.getInstance();
    }

    public static ExecuteApi executeApi() {
        return ExecuteApi.getInstance();
    }

    public static FaveApi faveApi() {
        return FaveApi.getInstance();
    }

    public static FriendsApi friendsApi() {
        return FriendsApi.getInstance();
    }

    public static GroupsApi groupsApi() {
        return GroupsApi.getInstance();
    }

    public static LikesApi likesApi() {
        return LikesApi.getInstance();
    }

    public static MarketApi marketApi() {
        return MarketApi.getInstance();
    }

    public static MessagesApi messagesApi() {
        return MessagesApi.getInstance();
    }

    public static NewsfeedApi newsfeedApi() {
        return NewsfeedApi.getInstance();
    }

    public static PhotosApi photosApi() {
        return PhotosApi.getInstance();
    }

    public static PlacesApi placesApi() {
        return PlacesApi.getInstance();
    }

    public static PollsApi pollsApi() {
        return PollsApi.getInstance();
    }

    public static StatsApi statsApi() {
        return StatsApi.getInstance();
    }

    public static StatusApi statusApi() {
        return StatusApi.getInstance();
    }

    public static UsersApi usersApi() {
        return UsersApi.getInstance();
    }

    public static UtilsApi utilsApi() {
        return UtilsApi.getInstance();
    }

    public static VideoApi videoApi() {
        return VideoApi.getInstance();
    }

    public static WallApi wallApi() {
        return WallApi.getInstance();
    }

    public static void addRequest(String name, ApiRequest call) {
        // Adding under a name that is already present replaces the stored request without
        // cancelling the old one.
        if (requests == null) requests = Collections.synchronizedMap(new HashMap<String, ApiRequest>());
        requests.put(name, call);
        AdminLog.logInfo("Request added: " + name);
    }

    /**
     * Returns null both when nothing was ever added and when the name is absent.
     */
    public static ApiRequest getRequest(String name) {
        if(requests == null) {
            AdminLog.logInfo("Request cache is empty: " + name);
            return null;
        }
        if(requests.containsKey(name)) {
            AdminLog.logInfo("Request exists: " + name);
            return requests.get(name);
        } else {
            AdminLog.logInfo("Request not exist: " + name);
            return null;
        }
    }

    public static void removeRequest(String name) {
        if(requests == null) return;
        requests.remove(name);
        AdminLog.logInfo("Request removed: " + name);
    }

    public static void cancelRequestsWithPrefix(String prefix) {
        if(requests == null) return;
        try {
            // The keys are copied first, since cancelRequest removes entries from the map.
            for (String key : new ArrayList<String>(requests.keySet())) {
                // Matching is a case-sensitive prefix test; with prefix "wall_", the keys
                // "wall_get" and "wall_post" are cancelled while "photos_get" stays.
                if(key.startsWith(prefix)) {
                    AdminLog.logInfo("Removing request: " + key);
                    cancelRequest(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelRequest(String name) {
        if(requests == null) return;
        ApiRequest call = requests.get(name);
        if(call != null) {
            call.cancel();
        }
        // The entry is removed, and removal is logged, even when no request was stored under the
        // name.
        removeRequest(name);
        AdminLog.logInfo("Request cancelled: " + name);
    }

    /**
     * Nothing is removed inside the loop, so the live key set can be iterated; the map is emptied
     * by one clear afterwards. An exception from any cancel skips the clear and leaves every entry
     * in place.
     */
    public static void cancelAllRequests() {
        try {
            if(requests == null) return;
            for(String key : requests.keySet()) {
                ApiRequest call = requests.get(key);
                call.cancel();
            }
            requests.clear();
            AdminLog.logInfo("All requests removed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
