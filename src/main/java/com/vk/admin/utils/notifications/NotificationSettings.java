/*
 * Holds per-key notification preferences (sound, vibration, LED, popup priority, ringtone) backed
 * by default shared preferences, plus a static map of muted peers stored as one comma-separated id
 * list. Each key gets one cached instance that loads its fields on creation, and every setter
 * writes all fields back. buildNotification applies these fields to a builder after checking that
 * the peer matches a group in the account's list and is not muted.
 */
package com.vk.admin.utils.notifications;

import android.app.Notification;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.Defaults;
import com.vk.admin.cache.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationSettings {
    private String key;
    private String soundUri;
    private String ringtoneTitle;

    private boolean soundEnabled = true;
    private boolean vibrationEnabled = true;
    private boolean ledEnabled = true;
    private boolean popupEnabled = true;
    private int ledColor = Color.WHITE;

    /**
     * One instance per key, filled by getInstance, so preferences are read only on the first
     * request for a key.
     */
    private static Map<String, NotificationSettings> instances = new HashMap<>();

    private NotificationSettings(String key) {
        this.key = key;
        this.loadPreferences();
    }

    public static NotificationSettings getInstance(String key) {
        if (instances.containsKey(key)) {
            return instances.get(key);
        }

        NotificationSettings settings = new NotificationSettings(key);
        instances.put(key, settings);
        return settings;
    }

    /**
     * Null until loaded; a peer maps to false when muted and true when re-enabled, and a missing
     * peer counts as enabled.
     */
    private static Map<Long, Boolean> mutedPeers;


    /**
     * Replaces the map with the saved list, marking each id muted; blank segments are skipped and
     * unparsable ones are logged and ignored, so "5,,abc,7" mutes 5 and 7.
     */
    public static void loadMutedPeers() {
        mutedPeers = new HashMap<>();
        String ids = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .getString("global_notification_settings", null);
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (id.length() > 0) {
                    try {
                        mutedPeers.put(Long.parseLong(id), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        this.soundEnabled = prefs.getBoolean("sound_enabled_" + this.key, true);
        this.vibrationEnabled = prefs.getBoolean("vibration_enabled_" + this.key, true);
        this.ledEnabled = prefs.getBoolean("led_enabled_" + this.key, true);
        this.popupEnabled = prefs.getBoolean("popup_enabled_" + this.key, true);
        // Each value falls back to its default (true, white, system notification sound, default
        // ringtone title) when nothing is saved for this key; savePreferences writes under the
        // same key names.
        this.ledColor = prefs.getInt("led_color" + this.key, Color.WHITE);
        this.soundUri = prefs.getString("notif_sound_" + this.key,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        this.ringtoneTitle = prefs.getString("ringtone_title_" + this.key,
                App.getInstance().getString(R.string.default_ringtone));
    }

    /**
     * Writes only ids mapped to false, so re-enabled peers drop out of the saved list; it iterates
     * mutedPeers directly, so the map must already be loaded.
     */
    public static void saveMutedPeers() {
        List<String> peers = new ArrayList<>();
        for (long id : mutedPeers.keySet()) {
            if (!isPeerEnabled(id)) {
                peers.add(String.valueOf(id));
            }
        }

        String value = TextUtils.join(",", peers);
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("global_notification_settings", value)
                .apply();
    }

    public boolean isLedEnabled() {
        return ledEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        this.savePreferences();
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Writes every field, not only the changed one, so each setter persists the whole current
     * state for this key.
     */
    public void savePreferences() {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putBoolean("sound_enabled_" + this.key, this.soundEnabled)
                .putBoolean("vibration_enabled_" + this.key, this.vibrationEnabled)
                .putBoolean("led_enabled_" + this.key, this.ledEnabled)
                .putBoolean("popup_enabled_" + this.key, this.popupEnabled)
                .putInt("led_color" + this.key, this.ledColor)
                .putString("notif_sound_" + this.key, this.soundUri)
                .putString("ringtone_title_" + this.key, this.ringtoneTitle)
                .apply();
    }

    public void setPopupEnabled(boolean popupEnabled) {
        this.popupEnabled = popupEnabled;
        this.savePreferences();
    }

    public void setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
        this.savePreferences();
    }

    public boolean isPopupEnabled() {
        return popupEnabled;
    }

    public static boolean isPeerEnabled(long peerId) {
        if (mutedPeers == null) {
            loadMutedPeers();
        }

        Boolean enabled = mutedPeers.get(peerId);
        return enabled == null || enabled;
    }

    /**
     * Loads the map if needed and changes it in memory only; saveMutedPeers must run to persist
     * the change.
     */
    public static void setPeerEnabled(long peerId, boolean enabled) {
        if (mutedPeers == null) {
            loadMutedPeers();
        }
        mutedPeers.put(peerId, enabled);
    }

    public void setLedEnabled(boolean ledEnabled) {
        this.ledEnabled = ledEnabled;
        this.savePreferences();
    }

    public String getRingtoneTitle() {
        return ringtoneTitle;
    }

    /**
     * The URI is kept at once but saved only when a ringtone resolves for it, together with its
     * title; without an App instance or ringtone the change stays in memory.
     */
    public void setSoundUri(Uri soundUri) {
        this.soundUri = soundUri.toString();
        App app = App.getInstance();
        if (app == null) return;
        Ringtone ringtone = RingtoneManager.getRingtone(app, soundUri);
        if (ringtone != null) {
            this.ringtoneTitle = ringtone.getTitle(app);
            this.savePreferences();
        }
    }

    public Notification buildNotification(NotificationCompat.Builder builder,
                                          int messagesCount, long peerId) {
        // Only groups from the account's group list get notifications
        ArrayList<Attachment> adminGroups = AccountManager.getGroups(true);
        boolean canProcess = false;
        if (adminGroups != null) {
            for (Attachment attachment : adminGroups) {
                // The peer id is negated before comparing, so peerId -42 matches group 42; with no
                // match or no group list, null is returned and nothing is built.
                if (-peerId == ((Group) attachment).getId()) {
                    canProcess = true;
                    break;
                }
            }
        }
        if (!canProcess)
            return null;

        if (!isPeerEnabled(-peerId))
            return null;
        builder.setColor(ThemeColors.getColorPrimary())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // A messagesCount of 2 takes the quiet path: low priority, no sound, a zero vibration
        // pattern and no default vibration. Otherwise priority is high only when popups are on,
        // Defaults.batchSize is at most 0 and messagesCount is 0; count 0 with batchSize 0 gives
        // HIGH, count 1 gives DEFAULT.
        if (messagesCount != 2) {
            if (this.popupEnabled && (Defaults.batchSize <= 0) &&
                    messagesCount == 0) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder.setPriority(Notification.PRIORITY_DEFAULT);
            }

            if (this.soundEnabled) {
                builder.setSound(Uri.parse(this.soundUri));
            }
        } else {
            // Low priority to prevent vibrate and make sound
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        if (!this.vibrationEnabled || messagesCount == 2) {
            builder.setVibrate(new long[]{ 0 });
        }
        Notification notification = builder.build();
        // The light is set on the built Notification: the saved color blinking 1000 ms on and 3000
        // ms off, with FLAG_SHOW_LIGHTS set.
        if (this.ledEnabled) {
            notification.ledARGB = this.ledColor;
            notification.ledOffMS = 3000;
            notification.ledOnMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        if (this.vibrationEnabled && messagesCount != 2) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        return notification;
    }
}
