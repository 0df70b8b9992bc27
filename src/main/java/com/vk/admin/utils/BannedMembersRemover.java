/*
 * Deletes a given list of user ids from a group in batches of 20 through an execute-API call,
 * while an ongoing progress notification keyed to the group is shown. Before the first batch it
 * reads the group's callback server URL and saves it in default shared preferences, and the first
 * batch asks the server to disable the callback. When the run ends, processBatch sends the saved
 * URL back with setCallbackServer and drops the preference once the server answers "1". Each
 * batch's callback schedules the next batch, a retry of the same batch, or finish, and a static
 * map keyed by group id holds the running remover so getInstance can return it.
 */
package com.vk.admin.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.NotificationsAlertDialogsActivity;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ApiResult;
import com.vk.admin.cache.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BannedMembersRemover {

    /**
     * Holds a remover from its first batch until finish, and is shared by every caller of
     * getInstance in the process.
     */
    private static Map<Long, BannedMembersRemover> instances = new HashMap<>();
    private Context context;
    private long groupId;
    private long[] userIds;
    /**
     * Set true only after the callback server URL is saved; startBatch and the delayed runnables
     * check it, so cancel takes effect at the next batch boundary.
     */
    boolean running = false;
    /**
     * Percent of users already sent, from 0 up to 99 while batches run; finish sets it to -1,
     * which updateNotification reads as the signal to show the completion state.
     */
    private int progress = 0;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Counts API failures over the whole run, not per batch; once it passes 20, the next
     * startBatch ends the run.
     */
    int errorCount = 0;

    public BannedMembersRemover(Context context, long groupId, long[] userIds) {
        this.groupId = groupId;
        this.userIds = userIds;
        this.context = context;
    }

    /**
     * Builds the notification once and then only changes it, so the tap intent, icon and color
     * carry over between updates. The id is the group id cast to int plus 192, so every update for
     * a group replaces the same notification; failures while posting are printed and ignored.
     */
    private void updateNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(context);
            Intent intent = new Intent(context, NotificationsAlertDialogsActivity.class);
            intent.putExtra("group_id", groupId);
            intent.putExtra("mode", 1);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_delete)
                    .setAutoCancel(false)
                    .setVibrate(new long[]{0})
                    .setOngoing(true)
                    .setColor(ThemeColors.getColorPrimary())
                    .setContentIntent(pIntent);
        }
        if (progress >= 0) {
            notificationBuilder.setProgress(100, progress, false)
                    .setContentTitle(context.getString(R.string.removing_users))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentText(context.getString(R.string.removing_deactivated_users));
        } else {
            // Completion state: removes the progress bar, lets the user dismiss it and drops the
            // tap intent and any actions.
            notificationBuilder
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(null)
                    .setContentText(context.getString(R.string.removing_deactivated_users_complete));
            notificationBuilder.mActions.clear();
        }
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify((int) groupId + 192, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestServerUrl() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        // Only after the URL is stored does the run start, so a failed or unparsable response
        // leaves running false and sends no batch.
        VkApi.groupsApi().getCallbackServerSettings(params).execute(new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                try {
                    String serverUrl = response.json.getJSONObject("response").getString("server_url");
                    response.json.getJSONObject("response").getString("secret_key");
                    AdminLog.logInfo("SERVER URL: " + serverUrl);
                    // The saved URL is what processBatch later restores, and its presence is what
                    // start checks to detect a run that never restored it.
                    PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("banned_members_task_" + groupId, serverUrl).apply();
                    running = true;
                    startBatch(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        });
    }

    public void cancel() {
        running = false;
    }

    /**
     * Sends ids batch*20 through batch*20+19, clamped to the array end, and registers this remover
     * in instances. Example: with 45 ids, batch 2 sends indices 40 to 44 and sets progress to
     * 40*100/45 = 88. When the start index reaches the array end or errorCount exceeds 20, it
     * calls finish(false) instead.
     */
    private void startBatch(final int currentBatch) {
        if (!running)
            return;
        instances.put(groupId, this);
        int startIndex = currentBatch * 20;
        if (startIndex < userIds.length && errorCount <= 20) {
            int endIndex = startIndex + 20;
            if (endIndex > userIds.length)
                endIndex = userIds.length;
            List<Long> currentSession = new ArrayList<>();
            for (int i = startIndex; i < endIndex; i++) {
                currentSession.add(userIds[i]);
            }
            progress = (startIndex * 100) / userIds.length;
            updateNotification();
            RequestParams requestParams = new RequestParams();
            requestParams.put("group_id", groupId);
            requestParams.put("user_ids", CommonUtils.joinIds(currentSession));
            // Only batch 0 carries disable_callback, so a retry of batch 0 sends it again but
            // later batches do not.
            if (currentBatch == 0)
                requestParams.put("disable_callback", 1);
            VkApi.executeApi().deleteDeactivatedMembers(requestParams).execute(new BannedMembersCallback(this, currentBatch));
        } else {
            finish(false);
        }
    }

    /**
     * Returns the remover registered for the group, ignoring the passed context and ids, or else a
     * fresh one that is registered only when its first batch starts.
     */
    public static BannedMembersRemover getInstance(Context context, long groupId, long[] userIds) {
        if (instances.containsKey(groupId))
            return instances.get(groupId);
        return new BannedMembersRemover(context, groupId, userIds);
    }

    /**
     * Ties one request to its batch number so success can advance to batch+1 and API failure can
     * resend the same batch. Follow-ups run 300 ms later on a Handler bound to the thread that
     * runs the callback.
     */
    class BannedMembersCallback implements ApiCallback2 {

        final BannedMembersRemover remover;
        final int batch;

        BannedMembersCallback(BannedMembersRemover remover, int batch) {
            this.remover = remover;
            this.batch = batch;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(ApiResponse response) {
            new Handler().postDelayed(new NextBatchRunnable(this), 300);
        }

        @Override
        public void onNetworkFailure(CaptchaDialog error) {
            // A network failure ends the run at once with retry set.
            remover.finish(true);
        }

        @Override
        public void onApiFailure(ApiError error) {
            remover.errorCount++;
            new Handler().postDelayed(new RetryBatchRunnable(this), 300);
        }

        class NextBatchRunnable implements Runnable {

            final BannedMembersCallback callback;

            NextBatchRunnable(BannedMembersCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                // A cancel that arrived while the request was in flight is turned into finish
                // here.
                if (callback.remover.running)
                    callback.remover.startBatch(callback.batch + 1);
                else {
                    callback.remover.finish(false);
                }
            }
        }

        class RetryBatchRunnable implements Runnable {

            final BannedMembersCallback callback;

            RetryBatchRunnable(BannedMembersCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                if (callback.remover.running)
                    callback.remover.startBatch(callback.batch);
            }
        }


    }


    /**
     * When a saved URL is still present, the server is restored first and, on success, start runs
     * again with the preference gone, which then fetches the URL anew.
     */
    public void start() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        if (!preferences.contains("banned_members_task_" + groupId)) {
            requestServerUrl();
        } else
            processBatch(0, true);
    }

    /**
     * Restores the saved callback server URL; without a saved URL nothing is sent. A response
     * other than "1" schedules a RetryTask built from the current count and start flag after 2000
     * ms, and a call with restartCount 4 only removes the saved URL.
     */
    final void processBatch(final int restartCount, final boolean start) {
        if (restartCount == 4) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
            preferences.edit().remove("banned_members_task_" + groupId).apply();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String url = preferences.getString("banned_members_task_" + groupId, null);
        if (url != null) {
            RequestParams params = new RequestParams();
            params.put("group_id", groupId);
            params.put("server_url", url);
            VkApi.groupsApi().setCallbackServer(params).execute(response -> {
                if (!ApiResult.fromHolder(response).getResponse().equals("1")) {
                    new Handler().postDelayed(new RetryTask(this, restartCount, start), 2000);
                } else {
                        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().remove("banned_members_task_" + groupId).apply();
                    if (start)
                        start();
                }
            });
        }
    }

    /**
     * Marks the run stopped, unregisters it, switches the notification to its completed state and
     * then restores the callback server.
     */
    public void finish(boolean retry) {
        running = false;
        instances.remove(groupId);
        progress = -1;
        updateNotification();
        processBatch(0, false);
        cancel();
        if (retry)
            processBatch(0, false);
    }
}
