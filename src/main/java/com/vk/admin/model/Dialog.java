/*
 * Represents a conversation entry parsed from JSON: read markers, unread count, last message,
 * importance and push-notification settings. It also keeps a short-lived list of typing
 * participants. addTemporaryItem adds a participant and, for a new event, posts a Handler runnable
 * that removes it after four seconds and notifies the TimeoutListener. setMessage clears the
 * typing list, so a new message ends any shown typing state. Only the read markers, unread count
 * and message cross a Parcel; handler, callback, typing list and push fields start at defaults
 * after unparcelling.
 */
package com.vk.admin.model;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog extends Attachment implements Parcelable {

    /**
     * Created lazily by the first addTemporaryItem call and reused for every later timeout.
     */
    private Handler handler;
    private TimeoutListener callback;
    /**
     * True from addTemporaryItem with isNew set until the next timeout runnable fires.
     */
    private boolean temporary;
    /**
     * Null until the first addTemporaryItem call, and reset to null by setMessage.
     */
    private ArrayList<Attachment> typingItems;
    /**
     * Read markers from "in_read" and "out_read"; 0 when absent.
     */
    private long inRead, outRead;
    private int unreadCount;
    private Message2 message;

    private boolean important;
    private long pushDisabledUntil = 0;
    private boolean pushDisabledForever = false;
    private boolean noSound = false;

    /**
     * Set only through setBadgeCount; parseJson never touches it.
     */
    private int badgeCount;

    public long getInRead() {
        return inRead;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public Message2 getMessage() {
        return message;
    }

    public long getOutRead() {
        return outRead;
    }

    public ArrayList<Attachment> getTypingItems() {
        return typingItems;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isPushDisabledForever() {
        return pushDisabledForever;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isNoSound() {
        return noSound;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public Dialog() {

    }

    public Dialog(Parcel in) {
        // Reads in the same order writeToParcel writes; the message uses Message2's class loader.
        inRead = in.readLong();
        outRead = in.readLong();
        unreadCount = in.readInt();
        message = in.readParcelable(Message2.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(inRead);
        dest.writeLong(outRead);
        dest.writeInt(unreadCount);
        dest.writeParcelable(message, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Dialog> CREATOR = new Creator<Dialog>() {
        @Override
        public Dialog createFromParcel(Parcel in) {
            return new Dialog(in);
        }

        @Override
        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    public static Dialog fromJson(JSONObject json) throws JSONException {
        Dialog dialog = new Dialog();
        dialog.parseJson(json);
        return dialog;
    }

    public void setNoSound(boolean noSound) {
        this.noSound = noSound;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        // Dropping the typing list when a message arrives means pending timeout runnables find it
        // null and skip their removal.
        this.typingItems = null;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setCallback(TimeoutListener callback) {
        this.callback = callback;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public long getPushDisabledUntil() {
        return pushDisabledUntil;
    }

    public void setPushDisabledUntil(long pushDisabledUntil) {
        this.pushDisabledUntil = pushDisabledUntil;
    }

    public void setPushDisabledForever(boolean pushDisabledForever) {
        this.pushDisabledForever = pushDisabledForever;
    }

    // When isNew is set, the item is removed again after four seconds and the callback is notified
    public void addTemporaryItem(final Attachment item, boolean isNew) {
        this.temporary = isNew;
        // new Handler() binds to the calling thread's Looper. The first call must come from a
        // thread that has one, and every timeout then runs on that thread.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        if (this.typingItems == null) {
            this.typingItems = new ArrayList<>();
        }
        if (item != null) {
            // contains uses equals, so the same participant is stored once and a single removal
            // clears it.
            if (!this.typingItems.contains(item)) {
                typingItems.add(item);
            }
        }
        // With isNew false, the item is added without a timeout and stays until setMessage clears
        // the list.
        if (isNew) {
            Runnable hideRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each timeout clears the flag on its own. For example, with events at 0 s and
                    // 1 s, temporary turns false at 4 s even though the second item stays until 5
                    // s.
                    Dialog.this.temporary = false;
                    if (Dialog.this.typingItems != null && item != null) {
                        Dialog.this.typingItems.remove(item);
                    }
                    if (Dialog.this.callback != null) {
                        Dialog.this.callback.onTimeout();
                    }
                }
            };
            // 4000 ms after posting; each call posts its own runnable, and none are cancelled.
            this.handler.postDelayed(hideRunnable, 4000);
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }

            this.inRead = json.optLong("in_read");
            this.outRead = json.optLong("out_read");

            // A missing "message" passes null to Message2.fromJson.
            message = Message2.fromJson(json.optJSONObject("message"));

            // "unread" takes precedence over "unread_count"; when neither key is present,
            // unreadCount keeps its previous value.
            if (json.has("unread")) {
                this.unreadCount = json.optInt("unread", 0);
            } else if (json.has("unread_count")) {
                this.unreadCount = json.optInt("unread_count", 0);
            }

            if (json.has("can_write")) {
                json.optJSONObject("can_write").optBoolean("allowed", true);
            }

            json.optBoolean("unanswered", false);
            this.important = json.optBoolean("important", false);

            // Without push_settings, the push fields keep their defaults: not disabled and sound
            // on.
            if (json.has("push_settings")) {
                JSONObject pushJson = json.optJSONObject("push_settings");
                this.pushDisabledForever = pushJson.optBoolean("disabled_forever");
                this.pushDisabledUntil = pushJson.optLong("disabled_until");
                this.noSound = pushJson.optBoolean("no_sound");
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Invoked on the handler's thread each time a temporary typing item expires.
     */
    public interface TimeoutListener {

        void onTimeout();

    }
}
