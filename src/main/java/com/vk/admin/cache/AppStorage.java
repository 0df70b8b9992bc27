/*
 * Builds the app folder path on external storage and creates the folder there, and keeps a
 * one-entry array of primary color resource ids.
 */
package com.vk.admin.cache;

import android.graphics.Color;
import android.os.Environment;

import com.vk.admin.R;

import java.io.File;

public class AppStorage {
    static {
        Color.parseColor("#f26f00");
        Color.parseColor("#5d80a6");
    }

    public static int[] primaryColors = {R.color.colorPrimary};

    /**
     * Returns null when external storage is not mounted, so callers must check. Otherwise it
     * returns the VkAdmin path ending in a slash.
     */
    public static String getAppFolder(){
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory()+"/VkAdmin/");
            dir.mkdirs();
            path = Environment.getExternalStorageDirectory()+"/VkAdmin/";
        }
        return path;
    }
}
