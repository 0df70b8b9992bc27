/*
 * Decides per community whether to register push settings automatically or ask the user to enable
 * the push server, and records each community as checked so it is not asked again. checkGroups
 * skips ids already marked; a single remaining id goes through checkGroup, which reads its
 * settings and member count and then registers defaults, shows a dialog or sends back the returned
 * settings. Several ids are fetched in one getById call, filtered by isEligibleGroup and
 * registered with defaults together. registerSettings sends settings for the given ids and on
 * success marks them checked and turns message pushes on.
 */
package com.vk.admin.utils.notifications;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.UpdatesServerFCMSettingsActivity;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.services.MyFirebaseMessagingService;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.AdminLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushSettingsChecker {
    private long[] groupIds;
    private String accessToken;
    /**
     * Shared by all instances: a per-group cache of the message push flag, filled from preferences
     * on first read.
     */
    private static Map<Long, Boolean> cache = new HashMap<>();

    public PushSettingsChecker(long... groupIds) {
        this.groupIds = groupIds;
        // The token is taken at construction; setAccessToken replaces it for later requests.
        this.accessToken = AccountManager.getAccessToken();
    }

    /**
     * Shown only while an activity is current; otherwise the group stays unchecked and a later
     * checkGroups asks again. Yes marks it checked only after opening the settings screen, and
     * Cancel marks it checked directly.
     */
    private void showEnableFcmDialog(final long groupId) {
        final Activity activity = App.getCurrentActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.enable_fcm_server);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity act = App.getCurrentActivity();
                    if (act != null) {
                        Intent intent = new Intent(act, UpdatesServerFCMSettingsActivity.class);
                        intent.putExtra("group_id", groupId);
                        act.startActivity(intent);

                        markChecked(groupId);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    markChecked(groupId);
                }
            });
            builder.show();
        }
    }

    /**
     * Reads the preference once per group, defaulting to true, and serves the cached value after
     * that.
     */
    public static boolean isMessagePushEnabled(final long groupId) {
        if (!cache.containsKey(groupId)) {
            boolean enabled = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                    .getBoolean("notification_message_" + groupId, true);
            cache.put(groupId, enabled);
            return enabled;
        }

        return cache.get(groupId);
    }

    public static void setMessagePushEnabled(final long groupId, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putBoolean("notification_message_" + groupId, enabled)
                .apply();
        // Enabling drops the cache entry so the next read reloads the stored true; disabling
        // caches false directly.
        if (enabled)
            cache.remove(groupId);
        else
            cache.put(groupId, false);
    }

    /**
     * Eight setting names, all enabled; sent when a community has no settings and for every bulk
     * registration.
     */
    public static JSONArray buildDefaultSettings() {
        JSONArray settings = new JSONArray();
        settings.put(buildSettingJson("message_new", true));
        settings.put(buildSettingJson("wall_mention", true));
        settings.put(buildSettingJson("wall_post", true));
        settings.put(buildSettingJson("suggested_post", true));
        settings.put(buildSettingJson("post_comment", true));
        settings.put(buildSettingJson("comment_mention", true));
        settings.put(buildSettingJson("board_post", true));
        settings.put(buildSettingJson("photo_comment", true));
        return settings;
    }

    public static JSONObject buildSettingJson(String name, boolean enabled) {
        JSONObject setting = new JSONObject();
        try {
            setting.put("name", name);
            setting.put("enabled", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setting;
    }

    /**
     * All three must hold: fewer than 7000 members, admin level at least 2 and messaging allowed;
     * 6999 members at level 2 passes, 7000 fails. Null is ineligible.
     */
    public static boolean isEligibleGroup(Group group) {
        if (group == null)
            return false;
        return group.getMembersCount() < 7000 &&
                group.getAdminLevel() >= 2 &&
                group.isCanMessage(); // Community can send message to users
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Uses commit, so the flag is written before this returns; checkGroups reads the same key.
     */
    private void markChecked(long groupId) {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putBoolean("fcm_checked_" + String.valueOf(groupId), true)
                .commit();
    }

    public void checkGroups() {
        ArrayList<Long> ids = new ArrayList<>();
        for (long groupId : this.groupIds) {
            if (!PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                    .getBoolean("fcm_checked_" + groupId, false)) {
                ids.add(groupId);
            } else {
                AdminLog.logInfo("NotificationsSettingsChecker: push setting already checked for " +
                        String.valueOf(groupId));
            }
        }

        // One pending id goes through the per-group check from attempt 0, two or more share a
        // single batch request, and none does nothing.
        if (ids.size() == 1) {
            this.checkGroup(0,
                    ids.get(0));
        } else if (ids.size() > 1) {
            fetchSettingsForGroups(ids);
        }
    }

    private void fetchSettingsForGroups(ArrayList<Long> ids) {
        AdminLog.logInfo("NotificationsSettingsChecker: request push data for multiple groups");
        RequestParams params = new RequestParams();
        params.put("device_id", Settings.Secure.getString(App.getInstance()
                .getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("group_ids", CommonUtils.joinIds(ids));
        // These fields are exactly the ones isEligibleGroup reads.
        params.put("fields", "members_count,admin_level,can_message");
        params.put("access_token", this.accessToken);
        VkApi.groupsApi().getById(params)
                .execute(new ApiCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // Only items that are Group and pass isEligibleGroup are kept; the rest
                        // get no registration and are not marked checked.
                        ItemList items = ItemList.fromResponse(response);
                        ArrayList<Long> ids = new ArrayList<>();
                        for (Attachment attachment : items.getItems()) {
                            if (attachment instanceof Group) {
                                Group group = (Group) attachment;
                                if (isEligibleGroup(group)) {
                                    ids.add(group.getId());
                                }
                            }
                        }
                        if (ids.size() > 0) {
                            long[] idsArr = new long[ids.size()];
                            for (int i = 0; i < ids.size(); i++) {
                                idsArr[i] = ids.get(i);
                            }
                            AdminLog.logInfo("NotificationsSettingsChecker: registering pushes automatically");
                            // Bulk registration uses defaults with retryCheck false, so success
                            // marks every id checked without a re-check.
                            registerSettings(buildDefaultSettings(), 0, false, idsArr);
                        }
                    }
                });
    }

    private void checkGroup(final int attempt, final long groupId) {
        // Attempts 0 to 3 run; reaching 4 ends the re-check loop that registerSettings starts
        // after registering defaults.
        if (attempt == 4) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("fields", "members_count");
        params.put("device_id", Settings.Secure.getString(App.getInstance()
                .getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("count", 200);
        params.put("access_token", this.accessToken);
        params.put("func_v", 2);
        VkApi.executeApi().checkNotificationsSettings(params)
                .execute("check_notifications_" + String.valueOf(groupId), new AlbumResponseListener() {
                    // These fields carry the decision from onResponse to onResult: showDialog
                    // starts true, registerDefault false, and settings holds what will be sent.
                    boolean showDialog = true;
                    boolean registerDefault = false;
                    JSONArray settings;

                    private boolean shouldShowDialog(JSONObject response) {
                        JSONObject groupsJson = response.optJSONObject("response");
                        try {
                            Group group = Group.fromJson(groupsJson.optJSONObject("group"));
                            // Need to check community size. For small communities we should
                            // register fcm server automatically.
                            if (group != null && group.getMembersCount() < 7000) {
                                AdminLog.logInfo("NotificationsSettingsChecker: " +
                                        String.valueOf(groupId) + " no need to show dialog, users count:" +
                                        String.valueOf(group.getMembersCount()));
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // When the group can't be parsed or has 7000 or more members, the choice
                        // rests on the "dates" array, read as timestamps in seconds.
                        JSONArray dialogs = groupsJson.optJSONArray("dates");
                        // Check if messages count is bigger than 100
                        if (dialogs.length() > 100) {
                            Calendar cal = Calendar.getInstance();
                            // day starts at 0, below any DAY_OF_YEAR, so the first date always
                            // counts, and each later change from the previous date's day adds one;
                            // 150 dates, 120 on day 40 and then 30 on day 41, give daysCount 2, so
                            // the dialog is shown.
                            int day = 0;
                            int daysCount = 0;
                            for (int i = 0; i < dialogs.length(); i++) {
                                cal.setTimeInMillis(dialogs.optLong(i) * 1000);
                                int d = cal.get(Calendar.DAY_OF_YEAR);
                                if (day != d) {
                                    ++daysCount;
                                    day = d;
                                }
                            }

                            // If messages were on at most three days
                            if (daysCount <= 3 && daysCount != 0) {
                                AdminLog.logInfo("NotificationsSettingsChecker: " +
                                        String.valueOf(groupId) + " need to show dialog");
                                return true;
                            } else {
                                AdminLog.logInfo("NotificationsSettingsChecker: " +
                                        String.valueOf(groupId) + " no need to show dialog, days count: " +
                                        String.valueOf(daysCount));
                            }
                        } else {
                            AdminLog.logInfo("NotificationsSettingsChecker: " +
                                    String.valueOf(groupId) + " no need to show dialog, dialogs count:" +
                                    String.valueOf(dialogs.length()));
                        }
                        return false;
                    }

                    @Override
                    public void onResponse(Attachment attachment, JSONObject response) {
                        // Switch based on current setting
                        if (response.optJSONObject("response")
                                .opt("settings") instanceof JSONArray) {
                            // Settings received successfully
                            showDialog = this.shouldShowDialog(response);
                        } else {
                            // Reached when settings is missing or not an array; showDialog stays
                            // true, but onResult checks registerDefault first.
                            this.registerDefault = true;
                            // Settings were not received.
                            // Register push settings on server.
                            AdminLog.logError("NotificationsSettingsChecker: " +
                                    String.valueOf(groupId) + " community does not have push settings yet. Registering default settings.");
                        }

                        // Defaults are used only when the server returned no settings.
                        this.settings = this.registerDefault ? buildDefaultSettings()
                                : response.optJSONObject("response").optJSONArray("settings");
                    }

                    @Override
                    public void onResult(ApiResponse response) {
                        // Default registration comes first, then the dialog, else the server's own
                        // settings are sent back with retryCheck false, which marks the group
                        // checked. With no settings at attempt 0, defaults are registered, then
                        // checkGroup(1) runs and decides normally if settings now exist.
                        if (this.registerDefault) {
                            registerSettings(this.settings, attempt, true, groupId);
                        } else if (this.showDialog) {
                            showEnableFcmDialog(groupId);
                        } else {
                            AdminLog.logInfo("NotificationsSettingsChecker: can "
                                    + "register push settings automatically for " + String.valueOf(groupId));
                            registerSettings(this.settings, attempt, false, groupId);
                        }
                    }

                    // The failure callbacks do nothing, so a failed check leaves the group
                    // unchecked and it is tried again on the next checkGroups.
                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {

                    }

                    @Override
                    public void onApiFailure(ApiError error) {

                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    private void registerSettings(
            JSONArray settings, final int attempt, final boolean retryCheck,
            final long... groupIds
    ) {
        RequestParams params = new RequestParams();
        params.put("settings", settings);
        params.put("access_token", this.accessToken);
        // After putPushParams fills params, any group_id is removed so the targets are given only
        // by the joined group_ids list.
        MyFirebaseMessagingService.putPushParams(params);
        params.remove("group_id");
        params.put("group_ids", CommonUtils.joinLongs(groupIds));
        VkApi.groupsApi().setPushSettings(params)
                .execute(new ApiCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // With retryCheck false each id gets its fcm_registration flag, is marked
                        // checked and has message pushes enabled under its negated id, and the
                        // flags are applied together at the end. With retryCheck true nothing is
                        // stored, and only a single-id call re-runs checkGroup with the next
                        // attempt.
                        if (!retryCheck) {
                            SharedPreferences.Editor editor = PreferenceManager
                                    .getDefaultSharedPreferences(App.getInstance()).edit();
                            for (long id : groupIds) {
                                editor.putBoolean("fcm_registration_" + String.valueOf(id), true);

                                markChecked(id);
                                setMessagePushEnabled(-id, true);
                            }
                            editor.apply();
                        } else {
                            // Check the single group again
                            if (groupIds.length == 1)
                                checkGroup(attempt + 1, groupIds[0]);
                        }
                    }
                });
    }
}
