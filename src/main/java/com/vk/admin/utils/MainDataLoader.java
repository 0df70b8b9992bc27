/*
 * Fetches the signed-in user's main data in one API call and spreads the response over account
 * state, caches and preferences. Calls are throttled per user through a timestamp in the default
 * SharedPreferences. That timestamp is written before the request is sent and reset to zero on an
 * API failure, so the next call is allowed through. The response handler stores the profile, admin
 * groups, counters, message templates and ads accounts only if the current user has not changed,
 * then broadcasts a drawer reset. The optional LoadCallback is called from onResult.
 */
package com.vk.admin.utils;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.vk.admin.App;
import com.vk.admin.AccountManager;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.MessageTemplate;
import com.vk.admin.model.StickerSet;
import com.vk.admin.model.UserProfile;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.GroupUnreadCounters;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.ManageGroupsFragment;
import com.vk.admin.services.MyFirebaseMessagingService;
import com.vk.admin.utils.db.AdminGroupsCache;
import com.vk.admin.utils.db.GroupsDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainDataLoader {

    /**
     * Overload with no completion callback.
     */
    public static void loadMainData(boolean force) {
        loadMainData(force, null);
    }

    public static void loadMainData(boolean force, final LoadCallback callback) {
        // With no user or token it returns at once, and the callback is never called.
        if (AccountManager.getCurrentUser() == null || AccountManager.getAccessToken() == null) {
            return;
        }
        // The key includes the user id, so each account has its own throttle. The value is 0 when
        // this user was never loaded.
        long lastUpdate = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getLong("last_data_update_" + AccountManager.getCurrentUser().getUserId(), 0);
        // Non-forced calls within 150000 ms of the last start are skipped. For example, a call
        // 100000 ms after the last update returns here, while a call 160000 ms after it goes on.
        if (!force && System.currentTimeMillis() - lastUpdate < 150000) {
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // The timestamp is stored before the request starts, so other non-forced calls in the
        // window are skipped even while this one is still in flight.
        sp.edit().putLong("last_data_update_" + AccountManager.getCurrentUser().getUserId(), System.currentTimeMillis()).apply();
        // Captured so the response handler can tell whether the account was switched while the
        // request ran.
        final long prevUserId = AccountManager.getCurrentUser().getUserId();
        final long groupId = AccountManager.getCurrentGroupId();
        String pushKey = "fcm_registration_" + groupId;
        boolean hasPushKey = sp.getBoolean(pushKey, false);
        boolean checked = sp.getBoolean("fcm_checked_" + groupId, false);
        RequestParams params = new RequestParams();
        // Push parameters are added only when this group's device registration is not yet recorded
        // but its FCM check flag is set.
        if (!hasPushKey && checked) {
            MyFirebaseMessagingService.putPushParams(params);
        }
        if (VkApi.getRequest("my_data") != null) {
            VkApi.cancelRequestsWithPrefix("my_data");
        }
        params.put("group_id", groupId);
        final List<Long> groupIds = new ArrayList<>();
        // The ids of the locally known groups are joined into the admin_groups parameter.
        for (Group g : (ArrayList<Group>) (ArrayList) AccountManager.getGroups(true)) {
            groupIds.add(g.getId());
        }
        params.put("admin_groups", CommonUtils.joinIds(groupIds));
        params.put("func_v", 6);
        VkApi.executeApi().getMainUserData(params).execute("my_data", new AlbumResponseListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponse(Attachment object, JSONObject jResp) {
                try {
                    JSONObject response = jResp.optJSONObject("response");
                    // A fatal_error key deletes the local databases and restarts MainActivity with
                    // CLEAR_TOP and an EXIT extra. Nothing else in the response is processed.
                    if (response.has("fatal_error")) {
                        Application context = App.getInstance();
                        AccountManager.deleteDatabases();
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        context.startActivity(intent);
                        return;
                    }
                    JSONArray groupsJson = response.optJSONArray("admin_groups");
                    ItemList groups = new ItemList(Group.class);
                    groups.parse(groupsJson);
                    JSONObject online = response.optJSONObject("onlines");
                    // The name cache is cleared whenever onlines is present. The status is cached
                    // for the current group unless it equals none, and optString gives an empty
                    // string when the key is missing.
                    if (online != null) {
                        AccountManager.clearNameCache();
                        String s = online.optString("status");
                        if (!s.equals("none")) {
                            AccountManager.cacheName(groupId, s);
                        }
                    }
                    AccountManager.getCurrentUser().describeContents();
                    // проверка на то что текущий юзер не изменился
                    if (prevUserId == AccountManager.getCurrentUser().getUserId()) {
                        UserProfile user = UserProfile.fromJson(response.getJSONObject("me"));
                        // Each optional section has its own try/catch, so a malformed section
                        // loses only that section and the rest of the update still happens.
                        try {
                            if (response.has("products")) {
                                ItemList products = new ItemList(StickerSet.class);
                                JSONObject accounts = response.optJSONObject("products");
                                products.parse(accounts);
                                AccountManager.setGroupsList(products.getItems());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (!response.isNull("counters")) {
                                GroupUnreadCounters unreadCounters = GroupUnreadCounters.fromJson(response.optJSONObject("counters"));
                                // The server counters are overlaid with three per-group totals.
                                // optInt turns a missing total into 0.
                                int n = response.optInt("notifications_count");
                                int e = response.optInt("important_count");
                                int u = response.optInt("unanswered_count");
                                unreadCounters.setUnreadCount(groupId, "events", n);
                                unreadCounters.setUnreadCount(groupId, "important", e);
                                unreadCounters.setUnreadCount(groupId, "unanswered", u);
                                AccountManager.setGroupsManager(unreadCounters);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Filters in place. A removal shifts later items left, so i is stepped
                        // back to revisit the same index. Example: with [A inactive, B], A is
                        // removed at i=0, i becomes -1, and the next pass reads B at 0. A
                        // surviving group that matches the current group id replaces the current
                        // group.
                        for (int i = 0; i < groups.getItems().size(); i++) {
                            Group group = (Group) groups.getItems().get(i);
                            if (!group.isAdmin() || !group.isActive()) {
                                groups.getItems().remove(group);
                                i--;
                                continue;
                            }
                            if (group.getId().longValue() == AccountManager.getCurrentGroupId()) {
                                AccountManager.setCurrentGroup(group);
                            }
                        }
                        ManageGroupsFragment.annotateGroups(groups);
                        // The filtered list goes into the in-memory cache under
                        // groups_management_list, which NavigationDrawerController.rebuildItems
                        // polls. It is also saved for prevUserId.
                        ItemCache.getInstance().getItemCache().put("groups_management_list", groups);
                        new AdminGroupsCache(prevUserId, App.getInstance()).saveGroups(groups.getItems(), new GroupsDbHelper.GroupsCallback() {
                            @Override
                            public void onSaved() {

                            }
                        });
                        // The profile is replaced only after the groups are cached. The group
                        // cache and the app state are saved after that.
                        AccountManager.setCurrentUser(user);
                        AccountManager.saveGroupsCache();
                        App.saveState();
                        // Кэширование шаблонов сообщений
                        try {
                            Object templates = response.opt("templates");
                            // Templates are cached per group only when the value is a non-empty
                            // JSON object. An empty result leaves any earlier cache as it was.
                            if (!response.isNull("templates") && templates instanceof JSONObject) {
                                ItemList loaded = new ItemList(MessageTemplate.class);
                                JSONObject templatesJson = (JSONObject) templates;
                                loaded.parse(templatesJson);
                                if (loaded.getItems().size() > 0) {
                                    ItemCache.getInstance().getItemCache().put("templates_" + groupId, loaded);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Object ads = response.opt("ads_accounts");
                            // Unless ads_accounts is a JSONArray, the ads cache is left unchanged.
                            if (ads != null && ads instanceof JSONArray) {
                                JSONArray adsArray = (JSONArray) ads;
                                ItemList dialogs = new ItemList(AdsAccount.class);
                                dialogs.parse(adsArray);
                                List<String> connected = CommonUtils.getConnectedAdsCabinets(prevUserId);
                                // Without a connected-cabinet list, every returned account is
                                // cached. Otherwise only the connected ones are kept, roughly in
                                // the order of the connected list.
                                if (connected == null) {
                                    AccountManager.setDialogsCache(dialogs);
                                } else {
                                    ItemList newItemList = new ItemList(AdsAccount.class);
                                    for (Attachment d : dialogs.getItems()) {
                                        String id = String.valueOf(((AdsAccount) d).getAccountId());
                                        if (connected.contains(id)) {
                                            int pos = connected.indexOf(id);
                                            // An account is inserted at its connected index when
                                            // that index fits the list built so far, and appended
                                            // otherwise. Example: with connected [7,3] and
                                            // response [3,7], 3 has index 1 > size 0 and is
                                            // appended, giving [3]. Then 7 has index 0 and is
                                            // inserted first, giving [7,3].
                                            if (pos <= newItemList.getItems().size()) {
                                                newItemList.getItems().add(pos, d);
                                            } else {
                                                newItemList.getItems().add(d);
                                            }
                                        }
                                    }
                                    AccountManager.setDialogsCache(newItemList);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // This reset broadcast is sent whether or not the user changed.
                    Intent drawerIntent = new Intent("com.vk.admin.broadcast.counters");
                    drawerIntent.putExtra("drawer_full_reset", true);
                    drawerIntent.putExtra("clean", true);
                    AdminLog.logInfo("MainActivity: getMainData - send broadcast update counters");
                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(drawerIntent);
                    // Once this key is recorded, later loads stop adding the push parameters.
                    if (response.optInt("device_registered", 0) == 1) {
                        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean(pushKey, true).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApiFailure(ApiError error) {
                // Resetting the timestamp to 0 lets the next non-forced call run at once instead
                // of waiting out the 150000 ms window.
                if (AccountManager.getCurrentUser() != null) {
                    PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putLong("last_data_update_" + AccountManager.getCurrentUser().getUserId(), 0).apply();
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog error) {

            }

            @Override
            public void onResult(ApiResponse result) {
                // The caller's callback runs first, then a global counters update. The
                // accounts-count event is logged only when more than one account is stored.
                if (callback != null) {
                    callback.onLoaded();
                }
                App.sendCountersUpdate();
                if (App.accounts != null && App.accounts.size() > 1) { // Подсчёт количества подключенных аккаунтов пользователей
                    Answers.getInstance().logCustom(new CustomEvent("Accounts count").putCustomAttribute("Current accounts count", String.valueOf(App.accounts.size())));
                }
            }
        });
    }

    /**
     * Called from onResult after the main-data request finishes.
     */
    public interface LoadCallback {
        void onLoaded();
    }
}
