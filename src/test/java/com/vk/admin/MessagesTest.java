package com.vk.admin;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.TemplatesActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.services.LongPollService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MessagesTest {

    @Before
    public void freshStandIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
    }

    /** Starts the app on the screen with the id, signs in as Anna and keeps the first community (as ShellTest does). */
    static MainActivity startSignedIn(int fragmentId) throws Exception {
        Intent intent = new Intent(App.getInstance(), MainActivity.class);
        intent.putExtra("fragment_id", fragmentId);
        MainActivity main = Session.startSignedIn("anna@example.org", intent).get();
        runServices(main);
        return main;
    }

    private static final ArrayList<LongPollService> services = new ArrayList<>();

    /** Does the host's part: runs the long-poll service for each start the screens asked for. */
    static void runServices(Activity activity) {
        for (Intent intent = shadowOf(activity).getNextStartedService(); intent != null; intent = shadowOf(activity).getNextStartedService()) {
            if (!LongPollService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (services.isEmpty())
                services.add(Robolectric.buildService(LongPollService.class, intent).create().get());
            services.get(0).onStartCommand(intent, 0, 1);
        }
    }

    @After
    public void stopLongPolls() {
        for (LongPollService service : services)
            service.stopAllPolls();
        services.clear();
    }

    /** The messages the stand-in holds in the community's conversation with the peer, as JSON text. */
    static String history(long peerId) throws Exception {
        return apiText("messages.getHistory", "group_id=10&peer_id=" + peerId);
    }

    /** Opens the community's conversation with Dmitri (unread message 3) from the dialogs tab. */
    static WrapperActivity openDmitri() throws Exception {
        return openDmitri(startSignedIn(62));
    }

    static WrapperActivity openDmitri(MainActivity main) throws Exception {
        View row = Idle.until(() -> find(main.findViewById(R.id.container), "Dmitri Dunn"));
        click(row);
        WrapperActivity conversation = next(main, WrapperActivity.class);
        Idle.until(() -> find(conversation.findViewById(R.id.recyclerView), "Can I bring a friend?"));
        return conversation;
    }

    // J26: the dialogs tab lists the community's conversations, newest first, with names and last messages
    @Test
    public void dialogsTabListsCommunityConversations() throws Exception {
        MainActivity main = startSignedIn(62);
        View list = main.findViewById(R.id.container);
        Idle.until(() -> find(list, "Can I bring a friend?"));
        assertNotNull(find(list, "Dmitri Dunn"));
        Idle.until(() -> find(list, "Clara Cook"));
        assertNotNull(find(list, "Saturday at ten."));
    }

    // J27: a dialog row opens the conversation; the composer's send stores the answer at the stand-in
    @Test
    public void conversationSendsAnswer() throws Exception {
        WrapperActivity conversation = openDmitri();
        EditText composer = conversation.findViewById(R.id.edit_text);
        composer.setText("Yes, bring them along.");
        conversation.findViewById(R.id.send_button).performClick();
        later(300);
        Idle.until(() -> history(4).contains("Yes, bring them along."));
        Idle.until(() -> find(conversation.findViewById(R.id.recyclerView), "Yes, bring them along."));
    }

    // J27: opening a conversation marks its incoming messages read; spy mode leaves them unread
    @Test
    public void openingConversationMarksAsReadUnlessSpyMode() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("spy_mode", true).commit();
        AppSettings.loadSettings();
        MainActivity main = startSignedIn(62);
        openDmitri(main).finish();
        later(5000);
        Idle.until(() -> true);
        assertTrue(history(4).contains("\"read_state\":0"));

        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("spy_mode", false).commit();
        AppSettings.loadSettings();
        openDmitri(main);
        later(5000);
        Idle.until(() -> !history(4).contains("\"read_state\":0"));
    }

    // J28: with an empty composer the send button opens the templates; a chosen one fills the composer
    @Test
    public void templateFillsComposer() throws Exception {
        WrapperActivity conversation = openDmitri();
        conversation.findViewById(R.id.send_button).performClick();
        Intent pick = started(conversation, TemplatesActivity.class);
        TemplatesActivity templates = Robolectric.buildActivity(TemplatesActivity.class, pick).setup().get();
        click(Idle.until(() -> find(templates.findViewById(R.id.templates_list), "Meeting time")));
        assertTrue(templates.isFinishing());
        shadowOf(conversation).receiveResult(pick, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
        EditText composer = conversation.findViewById(R.id.edit_text);
        assertEquals("We meet on Saturdays at ten.", composer.getText().toString());
    }

    // J27: a selected message is forwarded to another conversation of the community
    @Test
    public void messageForwardedToAnotherConversation() throws Exception {
        WrapperActivity conversation = openDmitri();
        longClick(find(conversation.findViewById(R.id.recyclerView), "Can I bring a friend?"));
        Toolbar selection = conversation.findViewById(R.id.toolbar2);
        Idle.until(() -> selection.getVisibility() == View.VISIBLE);
        selection.getMenu().performIdentifierAction(R.id.fwd, 0);
        // The sheet's dialog shows once its fragment transaction has run.
        String toCommunity = conversation.getString(R.string.forward_messages_to_community_messages);
        click(Idle.until(() -> ShadowDialog.getLatestDialog() == null ? null : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), toCommunity)));

        WrapperActivity chooser = next(conversation, WrapperActivity.class);
        click(Idle.until(() -> find(chooser.findViewById(android.R.id.content), "Clara Cook")));
        WrapperActivity target = next(chooser, WrapperActivity.class);
        Idle.until(() -> find(target.findViewById(R.id.recyclerView), "Saturday at ten."));
        ((EditText) target.findViewById(R.id.edit_text)).setText("See the question below.");
        target.findViewById(R.id.send_button).performClick();
        later(300);
        Idle.until(() -> history(3).contains("See the question below.") && history(3).contains("Can I bring a friend?"));
    }

    // J29: with the dialogs tab open, the long poll brings a new message from the stand-in's long-poll server
    @Test
    public void longPollDeliversNewMessage() throws Exception {
        MainActivity main = startSignedIn(62);
        View list = main.findViewById(R.id.container);
        Idle.until(() -> find(list, "Can I bring a friend?"));
        Idle.until(() -> LongPollService.isLongPollActive(-10));
        Thread.sleep(500);
        apiAs("sample-token-2", "messages.send", "peer_id=-10&random_id=77&message=Fresh+rye+today%3F");
        Idle.until(() -> find(list, "Fresh rye today?"));
    }
}
