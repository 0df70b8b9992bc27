/*
 * Keeps app-wide settings in static fields that copy keys from the default SharedPreferences, so
 * other code reads them through static getters and does not query storage each time. loadSettings,
 * loadThemeSettings and loadPushSettings each read one group of keys. Until the matching load
 * method runs, the getters return the field initializers. loadSettings also caps both comment
 * counts at 100, writes any capped value back, and sets the API base URL in VkApi.
 * setRightDrawerOpened is the only setter method, and it writes to storage before it updates the
 * field.
 */
package com.vk.admin.cache;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vk.admin.App;
import com.vk.admin.api.VkApi;

public class AppSettings {
    /**
     * These initializers match the fallback strings used in loadSettings ("50", "5"), so a getter
     * returns the same value before and after a load when nothing is stored.
     */
    private static int commentsCountToLoad = 50;
    private static int initCommentsCount = 5;
    private static boolean devLogEnabled;
    private static boolean devLogFull;
    private static boolean showTyping = true;
    private static boolean darkToolbarIcons;
    private static boolean darkTitle;
    private static boolean rightDrawerOpened = true;
    private static boolean miniDrawerEnabled;
    private static boolean spyMode;
    private static boolean allowPushFromVk = true;
    private static boolean allowPushFromVkLongpoll;
    private static String cookie;
    private static boolean groupUpdatesAutoShow;
    /**
     * Public and written directly by loadSettings from "photo_albums_carousel_view" with fallback
     * true, but it reads false until that load runs.
     */
    public static boolean carouselAlbums;
    /**
     * Parsed from the "text_size" string preference in loadThemeSettings; 1 is also the fallback
     * used there.
     */
    private static int textSize = 1;



    public static int getCommentsCountToLoad() {
        return commentsCountToLoad;
    }

    public static String getCookie() {
        return cookie;
    }

    public static int getInitCommentsCount() {
        return initCommentsCount;
    }

    public static int getTextSize() {
        return textSize;
    }

    public static boolean isDevLogEnabled() {
        return devLogEnabled;
    }

    public static boolean isDevLogFull() {
        return devLogFull;
    }

    public static boolean isGroupUpdatesAutoShow() {
        return groupUpdatesAutoShow;
    }

    public static boolean isMiniDrawerEnabled() {
        return miniDrawerEnabled;
    }

    public static boolean isRightDrawerOpened() {
        return rightDrawerOpened;
    }

    public static boolean isShowTyping() {
        return showTyping;
    }

    public static boolean isSpyMode() {
        return spyMode;
    }

    public static boolean isDarkToolbarIcons() {
        return darkToolbarIcons;
    }

    public static boolean isDarkTitle() {
        return darkTitle;
    }

    public static boolean isAllowPushFromVk() {
        return allowPushFromVk;
    }

    public static boolean isAllowPushFromVkLongpoll() {
        return allowPushFromVkLongpoll;
    }

    /**
     * Needs App.getInstance() to return a usable context, so call it only after the application
     * object exists. Numeric settings are stored as strings, so a stored value that is not a
     * number makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public static void loadSettings() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        carouselAlbums = defaultSharedPreferences.getBoolean("photo_albums_carousel_view", true);
        defaultSharedPreferences.getBoolean("dev_parse_responses_async", true);
        devLogEnabled = defaultSharedPreferences.getBoolean("dev_log_enabled", false);
        devLogFull = defaultSharedPreferences.getBoolean("dev_log_full", false);
        // A stored "250" parses to 250, is capped to 100 below, and "100" replaces it in storage;
        // only values above 100 are capped.
        commentsCountToLoad = Integer.parseInt(defaultSharedPreferences.getString("comments_count_to_load", "50"));
        if (commentsCountToLoad > 100){
            commentsCountToLoad = 100;
            // commit() writes synchronously, so the stored string already equals the capped field
            // when this method returns.
            defaultSharedPreferences.edit().putString("comments_count_to_load", "100").commit();
        }
        // Capped the same way as commentsCountToLoad; a stored "300" becomes 100 both here and in
        // storage.
        initCommentsCount = Integer.parseInt(defaultSharedPreferences.getString("init_comments_count", "5"));
        if (initCommentsCount > 100){
            initCommentsCount = 100;
            defaultSharedPreferences.edit().putString("init_comments_count", "100").commit();
        }
        defaultSharedPreferences.getBoolean("mark_as_online", true);
        showTyping = defaultSharedPreferences.getBoolean("show_is_typing", true);
        rightDrawerOpened = defaultSharedPreferences.getBoolean("right_drawer_opened", true);
        spyMode = defaultSharedPreferences.getBoolean("spy_mode", false);
        groupUpdatesAutoShow = defaultSharedPreferences.getBoolean("group_updates_auto_show", true);
        allowPushFromVk = defaultSharedPreferences.getBoolean("allow_push_from_vk", true);
        allowPushFromVkLongpoll = defaultSharedPreferences.getBoolean("allow_push_from_vk_longpoll", false);
        // Writes into VkApi's static field, so requests made before loadSettings runs use whatever
        // value VkApi starts with, and later ones use the stored server or this fallback.
        VkApi.baseUrl = defaultSharedPreferences.getString("vk_server", "https://api.vk.com/method/");
        // No fallback value, so getCookie returns null until a cookie has been stored and loaded.
        cookie = defaultSharedPreferences.getString("cookie", null);
    }

    /**
     * Uses the same context precondition as loadSettings; toolbar, title and drawer flags fall
     * back to false when unset.
     */
    public static void loadThemeSettings(){
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        darkToolbarIcons = defaultSharedPreferences.getBoolean("dark_toolbar_icons", false);
        darkTitle = defaultSharedPreferences.getBoolean("dark_title", false);

        defaultSharedPreferences.getBoolean("dark_unselected_tabs", false);
        defaultSharedPreferences.getBoolean("app_sec_color_tabs", false);
        miniDrawerEnabled = defaultSharedPreferences.getBoolean("mini_drawer_enabled", false);

        boolean dt = AppSettings.darkTitle;
        // A stored "text_size" that is not numeric throws NumberFormatException after the boolean
        // fields above are already updated.
        textSize = Integer.parseInt(defaultSharedPreferences.getString("text_size", "1"));
    }

    public static void loadPushSettings(){
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        defaultSharedPreferences.getBoolean("push_messages", true);
        defaultSharedPreferences.getBoolean("push_chats", true);
        defaultSharedPreferences.getBoolean("push_friends", true);
        defaultSharedPreferences.getBoolean("push_friends_mutual_only", false);
        defaultSharedPreferences.getBoolean("push_friend_accepted", true);
    }

    /**
     * The preference is committed synchronously before the field changes, so storage and getter
     * agree once this returns, and a later loadSettings reads the same value back.
     */
    public static void setRightDrawerOpened(boolean opened) {
        PreferenceManager
                .getDefaultSharedPreferences(App.getInstance())
                .edit()
                .putBoolean("right_drawer_opened", opened)
                .commit();
        rightDrawerOpened = opened;
    }
}
