/*
 * Writes debug text to the Android log under one tag, only when the dev-log setting is on. In full
 * mode, text of 1000 characters or more is split into 1000-character pieces so it is logged in
 * parts. Null or empty text logs nothing.
 */
package com.vk.admin.utils;

import android.util.Log;

import com.vk.admin.cache.AppSettings;

public class AdminLog {
    public static void logError(String text) {
        if (AppSettings.isDevLogEnabled()) {
            if (AppSettings.isDevLogFull() && text != null && text.length() >= 1000) {
                // Runs length/1000 + 1 times and clamps the last end index to the length. For
                // example, 2500 characters give pieces 0–1000, 1000–2000 and 2000–2500.
                for (int i = 0; i <= text.length() / 1000; i++) {
                    Log.e("AdminVK", text.substring(i * 1000, (i + 1) * 1000 > text.length() ? text.length() : (i + 1) * 1000));
                }
            } else if (text != null && text.length() > 0) {
                Log.e("AdminVK", text);
            }
        }
    }

    /**
     * Same rules as logError, at info level.
     */
    public static void logInfo(String text) {
        if (AppSettings.isDevLogEnabled()) {
            if (AppSettings.isDevLogFull() && text != null && text.length() >= 1000) {
                for (int i = 0; i <= text.length() / 1000; i++) {
                    Log.i("AdminVK", text.substring(i * 1000, (i + 1) * 1000 > text.length() ? text.length() : (i + 1) * 1000));
                }
            } else if (text != null && text.length() > 0) {
                Log.i("AdminVK", text);
            }
        }
    }
}
