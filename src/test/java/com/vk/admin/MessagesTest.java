package com.vk.admin;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.TemplatesActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.services.LongPollService;
import com.vk.admin.views.AttachmentDocView;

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
import java.util.Arrays;
import java.util.List;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    // the dialogs tab lists the community's conversations, newest first, with names and last messages
    @Test
    public void dialogsTabListsCommunityConversations() throws Exception {
        MainActivity main = startSignedIn(62);
        View list = main.findViewById(R.id.container);
        Idle.until(() -> find(list, "Can I bring a friend?"));
        assertNotNull(find(list, "Dmitri Dunn"));
        Idle.until(() -> find(list, "Clara Cook"));
        assertNotNull(find(list, "Saturday at ten."));
    }

    /** The people of the sample's conversations with the Garden Club. */
    static final String[] PEOPLE = {"Clara Cook", "Dmitri Dunn", "Eva Evans", "Felix Frost"};

    /** Taps the tab and waits until it lists just these of the sample's people. */
    static void tab(MainActivity main, int title, String... listed) throws Exception {
        click(main, main.getString(title).toUpperCase());
        List<String> expected = Arrays.asList(listed);
        Idle.until(() -> {
            later(20);
            for (String name : PEOPLE) {
                if ((onScreen(main, name) != null) != expected.contains(name))
                    return false;
            }
            return true;
        });
    }

    // each tab loads its own conversations from the stand-in: all, unread, important, unanswered
    @Test
    public void dialogTabsListTheirConversations() throws Exception {
        MainActivity main = startSignedIn(62);
        tab(main, R.string.all_dialogs, PEOPLE);
        tab(main, R.string.unreadMessages, "Dmitri Dunn");
        tab(main, R.string.important, "Eva Evans");
        tab(main, R.string.unanswered, "Dmitri Dunn", "Felix Frost");
        tab(main, R.string.all_dialogs, PEOPLE);
    }

    // disabling the community's messages puts a notice in place of the list; Enable brings the list back
    @Test
    public void messagesDisabledAndEnabledAgain() throws Exception {
        MainActivity main = startSignedIn(62);
        Idle.until(() -> onScreen(main, "Dmitri Dunn"));
        pickShown(main, R.id.disable);
        confirm();
        Idle.until(() -> onScreen(main, main.getString(R.string.messages_temp_disabled)) != null && onScreen(main, "Dmitri Dunn") == null);
        click(main, main.getString(R.string.enable));
        Idle.until(() -> {
            later(20);
            return onScreen(main, "Dmitri Dunn") != null && onScreen(main, main.getString(R.string.all_dialogs).toUpperCase()) != null;
        });
        assertTrue(main.findViewById(R.id.bottom_navigation).isShown());
    }

    /** Holds the conversation's row and picks the item of the sheet that opens. */
    static void rowAction(MainActivity main, String name, int item) throws Exception {
        longClick(find(main.findViewById(R.id.container), name));
        String text = main.getString(item);
        click(Idle.until(() -> ShadowDialog.getLatestDialog() == null ? null : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)));
    }

    // a conversation's menu marks it important and clears its history, both stored at the stand-in
    @Test
    public void conversationMarkedImportantAndCleared() throws Exception {
        MainActivity main = startSignedIn(62);
        Idle.until(() -> find(main.findViewById(R.id.container), "Dmitri Dunn"));
        rowAction(main, "Dmitri Dunn", R.string.mark_dialog_as_important);
        Idle.until(() -> apiText("messages.getConversations", "group_id=10&filter=important").contains("Can I bring a friend?"));

        rowAction(main, "Dmitri Dunn", R.string.clear_history);
        confirm();
        Idle.until(() -> !history(4).contains("Can I bring a friend?"));
        Idle.until(() -> find(main.findViewById(R.id.container), "Dmitri Dunn") == null);
    }

    // a dialog row opens the conversation; the composer's send stores the answer at the stand-in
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

    // a voice message that comes without its waveform still shows in the conversation, with its player
    @Test
    public void voiceMessageWithoutWaveformShows() throws Exception {
        TestApp.server.state().list("messages").add(JsonParser.parseString("{\"id\":8,\"mailbox\":-10,\"peer_id\":4,\"from_id\":4,\"date\":1700030100,\"text\":\"\","
                + "\"attachments\":[{\"type\":\"doc\",\"doc\":{\"id\":3,\"owner_id\":4,\"title\":\"voice.ogg\",\"ext\":\"ogg\",\"preview\":{\"audio_msg\":{\"duration\":3}}}}]}"));
        WrapperActivity conversation = openDmitri();
        AttachmentDocView voice = Idle.until(() -> findOf(conversation.findViewById(R.id.recyclerView), AttachmentDocView.class));
        // in place of the text block, the bar that plays it
        assertTrue(voice.findViewById(R.id.waveform).isShown());
    }

    // opening a conversation marks its incoming messages read; spy mode leaves them unread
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

    // with an empty composer the send button opens the templates; a chosen one fills the composer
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

    // the templates screen (titled) adds a template and edits one, both stored at the stand-in
    @Test
    public void templatesAddedAndEdited() throws Exception {
        WrapperActivity conversation = openDmitri();
        click(conversation, R.id.send_button);
        TemplatesActivity templates = next(conversation, TemplatesActivity.class);
        assertNotNull(findText(templates.findViewById(R.id.toolbar), templates.getString(R.string.templates)));

        click(templates, R.id.templates_add);
        saveTemplate(templates, "Opening hours", "Open daily from nine.");
        Idle.until(() -> titles("messages.getTemplates", "group_id=10", "text").contains("Open daily from nine."));

        row(templates, "Meeting time").findViewById(R.id.button).performClick();
        saveTemplate(templates, "Meeting time", "We meet on Sundays at ten.");
        Idle.until(() -> titles("messages.getTemplates", "group_id=10", "text").contains("We meet on Sundays at ten."));
        Idle.until(() -> findText(templates.findViewById(R.id.templates_list), "We meet on Sundays at ten."));
    }

    /** Fills in the template editor the screen opened, saves it and hands its result back. */
    static void saveTemplate(Activity templates, String name, String text) throws Exception {
        Intent edit = started(templates, WrapperActivity.class);
        assertEquals(119, edit.getIntExtra("fragment_id", 0));
        WrapperActivity editor = open(edit);
        ((EditText) editor.findViewById(R.id.title)).setText(name);
        ((EditText) editor.findViewById(R.id.text)).setText(text);
        pickShown(editor, R.id.done);
        Idle.until(() -> editor.isFinishing());
        shadowOf(templates).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    // a selected message is forwarded to another conversation of the community
    @Test
    public void messageForwardedToAnotherConversation() throws Exception {
        WrapperActivity conversation = openDmitri();
        Toolbar selection = conversation.findViewById(R.id.toolbar2);
        // the selection's toolbar shows only once a message is held
        assertFalse(selection.isShown());
        longClick(find(conversation.findViewById(R.id.recyclerView), "Can I bring a friend?"));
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

    // with the dialogs tab open, the long poll brings new messages from the stand-in's long-poll server: Boris, with no
    // dialog yet, writes again while his new dialog is being fetched; it shows once, with his later message
    @Test
    public void longPollDeliversNewMessage() throws Exception {
        MainActivity main = startSignedIn(62);
        View list = main.findViewById(R.id.container);
        Idle.until(() -> find(list, "Can I bring a friend?"));
        Idle.until(() -> LongPollService.isLongPollActive(-10));
        Thread.sleep(500);
        apiAs("sample-token-2", "messages.send", "peer_id=-10&random_id=76&message=Is+the+shop+open%3F");
        Thread.sleep(500);
        // the stand-in answers late, as on a slow network: Boris's profile is asked for with the first message,
        // his dialog with the profile, and the second message comes meanwhile
        synchronized (TestApp.server.state()) {
            later(0);
        }
        Thread.sleep(500);
        apiAs("sample-token-2", "messages.send", "peer_id=-10&random_id=77&message=Fresh+rye+today%3F");
        Thread.sleep(500);
        synchronized (TestApp.server.state()) {
            later(0);
        }
        Idle.until(() -> find(list, "Fresh rye today?"));
        // the dialog moves to the top 100 ms later
        later(200);
        ArrayList<View> shown = new ArrayList<>();
        list.findViewsWithText(shown, "Fresh rye today?", View.FIND_VIEWS_WITH_TEXT);
        list.findViewsWithText(shown, "Is the shop open?", View.FIND_VIEWS_WITH_TEXT);
        shown.removeIf(view -> !view.isShown());
        assertEquals(1, shown.size());
        // the new dialog is named after Boris
        assertEquals("Boris Baker", ((TextView) rowOf(shown.get(0)).findViewById(R.id.text_view)).getText().toString());
    }
}
