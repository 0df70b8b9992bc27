package com.vk.admin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.vk.admin.activities.BaseActivity;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.Defaults;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.model.UserProfile;
import com.vk.admin.services.LongPollService;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.db.AccountDbHelper;
import com.vk.admin.utils.db.UsersDbHelper;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * The application: loads the settings and the stored accounts at start, and holds what the whole
 * app shares (the current activity, the main handler, theme colours, long-poll control).
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private static App instance;
    private static Activity currentActivity;
    private static Handler mainHandler;

    /**
     * Shared pool for background work.
     */
    public static Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    /**
     * The signed-in accounts, as stored in UsersDbHelper.
     */
    public static ArrayList<UserProfile> accounts = new ArrayList<>();
    /**
     * Zero for the personal account mode; any other value is the community-only mode.
     */
    public static int pollingMode = 0;
    public static ThemeColors sessionState;
    public static ThemeColors theme;
    public static int textSecondaryColor;
    public static Typeface robotoMedium;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(this);

        // Settings first: loadSettings points VkApi.baseUrl at the "vk_server" preference.
        AppSettings.loadSettings();
        AppSettings.loadThemeSettings();
        AppSettings.loadPushSettings();

        sessionState = ThemeColors.getInstance(true);
        // Both fields refer to the same ThemeColors object.
        theme = sessionState;
        textSecondaryColor = ThemeColors.getColorTextSecondary();
        robotoMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);

        ArrayList<UserProfile> users = new UsersDbHelper(this).loadUsers();
        // When loading gives null, the empty list stays in place.
        if (users != null)
            accounts = users;
        // This must come after accounts are filled, since the switch picks the account from
        // App.accounts.
        AccountManager.switchAccount(false, null);
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The activity last created, started or resumed, or null once it is destroyed.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void postToMainHandler(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void startLongPoll(long ownerId, boolean restart) {
        Intent intent = new Intent(instance, LongPollService.class);
        intent.putExtra("owner_id", ownerId);
        instance.startService(intent);
    }

    public static void stopLongPoll(long ownerId) {
        Intent intent = new Intent(instance, LongPollService.class);
        intent.putExtra("owner_id", ownerId);
        // Stopping goes through the same service start with a "stop" extra, for one owner or,
        // below, with "stop_all".
        intent.putExtra("stop", true);
        instance.startService(intent);
    }

    public static void stopAllLongPolls() {
        Intent intent = new Intent(instance, LongPollService.class);
        intent.putExtra("stop_all", true);
        instance.startService(intent);
    }

    /**
     * Tells the drawer and the bottom bar to re-read the unread counters.
     */
    public static void sendCountersUpdate() {
        sendCountersBroadcast(false);
    }

    /**
     * With clean set, the receivers also reload for the current account (or close when none is
     * left).
     */
    public static void sendCountersBroadcast(boolean clean) {
        Intent intent = new Intent("com.vk.admin.broadcast.counters");
        intent.putExtra("clean", clean);
        LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
    }

    /**
     * Shows the message on the current screen; a toast when that screen has no snackbar.
     */
    public static void showSnackbar(String text, String action, View.OnClickListener listener) {
        if (currentActivity instanceof BaseActivity)
            ((BaseActivity) currentActivity).showSnackbar(text, action, listener, Snackbar.LENGTH_LONG);
        else
            Toast.makeText(instance, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the current account (user and token) and the account list.
     */
    public static void saveState() {
        UserProfile user = AccountManager.getCurrentUser();
        // Without a current account nothing is written.
        if (user == null)
            return;
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getId() == user.getId()) {
                // The current object replaces the entry with the same id; an account not in the
                // list is not added here.
                accounts.set(i, user);
            }
        }
        new AccountDbHelper(instance, user.getId()).saveUser();
        new UsersDbHelper(instance).saveUsers(accounts);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // Rises on each start and falls on each stop, so it counts the activities started and not
        // yet stopped.
        Defaults.batchSize++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Defaults.batchSize--;
        // The background time is taken only when the stopped activity is still the current one; a
        // stop of an older activity after a newer one started is ignored.
        if (currentActivity == activity)
            CommonUtils.backgroundEnterTime = System.currentTimeMillis();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity clears the field, so destroying an older one keeps the newer
        // reference.
        if (currentActivity == activity)
            currentActivity = null;
    }
}
