/*
 * Wraps an Intent aimed at a given activity class, lets callers chain typed extras onto it, then
 * launches it from the owning activity, either plainly or for a result.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

public class IntentBuilder {
    Intent intent;
    Activity activity;

    public IntentBuilder(Activity activity, Class<?> clazz) {
        this.activity = activity;
        intent = new Intent(activity, clazz);
    }

    /**
     * Only String, Long, Integer and Parcelable values are stored. Any other type, null included,
     * adds nothing, yet the builder is still returned so chaining goes on.
     */
    public IntentBuilder putExtra(String key, Object value) {
        if (value instanceof String) {
            intent.putExtra(key, (String) value);
        } else if (value instanceof Long) {
            intent.putExtra(key, (long) value);
        } else if (value instanceof Integer) {
            intent.putExtra(key, (int) value);
        } else if (value instanceof Parcelable) {
            intent.putExtra(key, (Parcelable) value);
        }
        return this;
    }

    /**
     * @see android.app.Activity#startActivityForResult(Intent, int)
     */
    public void startForResult(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void start() {
        activity.startActivity(intent);
    }
}
