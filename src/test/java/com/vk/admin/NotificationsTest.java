package com.vk.admin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.UpdatesServerFCMSettingsActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.services.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import static com.vk.admin.Session.api;
import static com.vk.admin.Session.apiText;
import static com.vk.admin.Session.click;
import static com.vk.admin.Session.findOf;
import static com.vk.admin.Session.later;
import static com.vk.admin.Session.next;
import static com.vk.admin.Session.onScreen;
import static com.vk.admin.Session.open;
import static com.vk.admin.Session.signInAsAnna;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications: the host hands a push to MyFirebaseMessagingService, which
 * shows it; the reply and dismiss actions go through NotificationsBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10, 20);
    }

    @After
    public void forget() {
        // notificationsByPeer is static and outlives the test, so it is emptied after each one.
        MyFirebaseMessagingService.notificationsByPeer.clear();
    }

    /** Does the host's part: starts the messaging service with the push data as string extras. */
    static void push(String... data) {
        // FirebaseMessagingService hands intents with this action to its message handling, with
        // the extras as the push data.
        Intent intent = new Intent(App.getInstance(), MyFirebaseMessagingService.class)
                .setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // The data comes as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        // Each push builds a new service instance, as the host may do.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Notification shown() throws Exception {
        return Idle.until(() -> {
            // Picasso hands a loaded picture back to the main thread in batches, 200 ms after it
            // is ready: the clock must run, as it does on a device
            later(20);
            List<Notification> all = notifications().getAllNotifications();
            // The last notification is taken as the one just shown; while there is none, null
            // keeps the wait going.
            return all.isEmpty() ? null : all.get(all.size() - 1);
        });
    }

    // a message push shows a notification of the conversation; its reply action sends the answer
    // to the community's conversation and takes the notification away
    @Test
    public void messagePushShowsNotificationAndReplySends() throws Exception {
        push("type", "msg", "from_id", "4", "id", "4_77", "body", "Is the garden open today?");
        Notification n = shown();
        // The ticker text is the assertion's message, so a failure shows what came instead.
        assertTrue(String.valueOf(n.tickerText), String.valueOf(n.tickerText).contains("Is the garden open today?"));
        // The sub text names the community the message came to.
        assertEquals("Garden Club", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        Notification.Action reply = n.actions[0];
        Intent typed = new Intent();
        Bundle text = new Bundle();
        // The key must match the remote input of the reply action, or the app finds no reply text.
        text.putCharSequence("key_text_reply", "Yes, until six.");
        // This puts the typed text into the intent the way the system does when the user replies.
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        reply.actionIntent.send(App.getInstance(), 0, typed);

        Idle.until(() -> apiText("messages.getHistory", "group_id=10&peer_id=4").contains("Yes, until six."));
        // After the reply is sent, the notification is taken away.
        Idle.until(() -> notifications().size() == 0);
    }

    // a message push is titled with its sender and opens the sender's conversation, named in its toolbar
    @Test
    public void messagePushNamesSenderAndOpensConversation() throws Exception {
        push("type", "msg", "from_id", "3", "id", "3_77", "body", "See you on Saturday.");
        Notification n = shown();
        // The title is matched in full, count and wording included.
        assertEquals("Clara Cook 1 new messages", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)));
        // The notification's own intent is opened, so this checks where a tap leads.
        WrapperActivity conversation = open(shadowOf(n.contentIntent).getSavedIntent());
        TextView title = conversation.findViewById(R.id.title);
        Idle.until(() -> {
            later(20);
            return "Clara Cook".equals(title.getText().toString());
        });
        // the whole name shows in the toolbar: a line high and not cut off
        Rect shown = new Rect();
        // The title must be fully visible, neither clipped nor shorter than one line.
        assertTrue(title.getGlobalVisibleRect(shown) && shown.height() == title.getHeight() && title.getHeight() >= title.getLineHeight());
    }

    // an event push (a comment) shows an event notification that opens the post, counts the
    // event, and dismissing it forgets its events
    @Test
    public void eventPushShowsNotificationThatOpensThePost() throws Exception {
        push("type", "comment", "title", "Boris Brown", "body", "Nice roses!", "url", "https://vk.com/wall-10_1?reply=5");
        Notification n = shown();
        assertEquals("Nice roses!", String.valueOf(n.tickerText));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Fragment 21 with owner -10 opens the community's post; a negative owner id is a
        // community.
        assertEquals(21, open.getIntExtra("fragment_id", 0));
        assertEquals(-10L, open.getLongExtra("owner_id", 0));
        // The one comment is counted once among the community's unread events.
        assertEquals(1, AccountManager.getGroupsManager().getUnreadCount(10, "events"));

        // Events of community 10 are kept under -10 + 9000 = 8990, apart from the conversations'
        // peers.
        assertTrue(MyFirebaseMessagingService.notificationsByPeer.containsKey(-10 + 9000));
        // Sending the delete intent stands for the user dismissing the notification.
        n.deleteIntent.send();
        Idle.until(() -> !MyFirebaseMessagingService.notificationsByPeer.containsKey(-10 + 9000));
    }

    // with pushes from the network switched off in the settings, a push shows nothing
    @Test
    public void pushesOffShowNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("allow_push_from_vk", false).commit();
        AppSettings.loadSettings();
        try {
            push("type", "comment", "title", "Boris Brown", "body", "Nice roses!");
            push("type", "msg", "from_id", "4", "id", "4_78", "body", "Hello?");
            // Idle, then real time, then idle again, so work posted from other threads also runs
            // before nothing-shown is asserted.
            Idle.until(() -> true);
            Thread.sleep(500);
            Idle.until(() -> true);
            assertEquals(0, notifications().size());
        } finally {
            // The setting is restored even when the check fails, so it does not carry over.
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("allow_push_from_vk", true).commit();
            AppSettings.loadSettings();
        }
    }

    // management's "Push events" opens the community's push events screen; the events chosen there
    // are stored at the updates server for this device. At phone size the entry shows and the list scrolls
    // to the boxes at its end
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void pushEventsSavedFromManagement() throws Exception {
        // the host's part: every device has an id
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Fragment 49 opens management directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(App.getInstance(), MainActivity.class).putExtra("fragment_id", 49)).setup().get();
        click(Idle.until(() -> onScreen(main, main.getString(R.string.push_events))));
        UpdatesServerFCMSettingsActivity events = next(main, UpdatesServerFCMSettingsActivity.class);
        // Scrolling past the end brings in the boxes at the list's end; the ScrollView stops at
        // its last child.
        findOf(events.getWindow().getDecorView(), ScrollView.class).scrollTo(0, 10000);
        onScreen(events, events.getString(R.string.label_joined)).performClick();
        onScreen(events, events.getString(R.string.new_messages)).performClick();
        click(events, R.id.button);
        assertTrue(events.isFinishing());
        // The device id sent must be the one set above, and the events come back in the order
        // group_join, message_new.
        Idle.until(() -> api("updates.getEvents", "data=" + URLEncoder.encode("{\"group_id\":10,\"device_id\":\"device-1\"}", "UTF-8"))
                .toString().equals("{\"settings\":[\"group_join\",\"message_new\"]}"));
    }
}
