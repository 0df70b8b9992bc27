package com.vk.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.vk.admin.activities.GroupNotificationsSettingsActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.dialogs.LinkCreatorActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.CommunityNotificationsFragment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.ScreenFactory;
import com.vk.admin.utils.db.AdminGroupsCache;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Community management (jobs.md 3.C, 3.E): the management tab and the screens it opens, against the
 * API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ManagementTest {

    @Before
    public void setUp() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signIn();
    }

    /** Puts Anna's account and the Garden Club (10) in place through AccountManager, as sign-in and the chooser do. */
    static void signIn() throws Exception {
        // Picasso.get() reads its context from this provider, which the aar's own manifest declares.
        Robolectric.setupContentProvider(PicassoProvider.class);
        String token = TestApp.server.token();
        ItemList users = new ItemList(UserProfile.class);
        users.parse(new JSONObject(api("users.get", "")).getJSONArray("response"));
        AccountManager.addAccount((UserProfile) users.getItems().get(0), token);
        ItemList groups = new ItemList(Group.class);
        groups.parse(new JSONObject(api("groups.getById", "group_id=10")).getJSONArray("response"));
        new AdminGroupsCache(1L, App.getInstance()).saveGroups(groups.getItems(), null);
        Idle.until(() -> new AdminGroupsCache(1L, App.getInstance()).loadGroups().size() > 0);
        AccountManager.switchAccountInternal(true, false, null);
        AccountManager.setCurrentGroup(AccountManager.findGroup(10));
    }

    /** A call to the stand-in with Anna's token, as a check of what it stored. */
    static String api(String method, String query) throws Exception {
        URL url = new URL(TestApp.server.baseUrl() + method + "?v=5.131&access_token=" + TestApp.server.token() + "&" + query);
        try (InputStream in = url.openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** Opens a screen of WrapperActivity by id, as the management entries do. */
    static WrapperActivity open(int fragmentId, long groupId) {
        Intent i = new Intent(App.getInstance(), WrapperActivity.class);
        i.putExtra("fragment_id", fragmentId);
        i.putExtra("group_id", groupId);
        return Robolectric.buildActivity(WrapperActivity.class, i).setup().get();
    }

    /** The shown view whose text is the given one, one on screen first (pages of a pager lie side by side), or null. */
    static TextView find(View v, String text) {
        List<TextView> all = new ArrayList<>();
        collect(v, text, all);
        for (TextView t : all) {
            if (t.getGlobalVisibleRect(new Rect()))
                return t;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    static void collect(View v, String text, List<TextView> out) {
        if (v instanceof TextView && v.isShown() && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText())))
            out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    /** The first shown view of the class under v, whatever its text ("" for any). */
    static View find(View v, String text, Class<?> cls) {
        if (cls.isInstance(v) && v.isShown())
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, cls);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the first clickable view that holds the text, as a user taps it. */
    static void click(Activity a, final String text) throws Exception {
        final View root = a.getWindow().getDecorView();
        View v = Idle.until(() -> find(root, text));
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
    }

    static String str(int id) {
        return App.getInstance().getString(id);
    }

    // J16: the management tab of the main screen lists the entries of an administrator; members opens id 4
    @Test
    public void managementTabOpensMembers() throws Exception {
        Intent i = new Intent(App.getInstance(), MainActivity.class);
        i.putExtra("fragment_id", 49);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        for (int id : new int[]{R.string.information, R.string.services, R.string.links, R.string.managers, R.string.black_list, R.string.push_events})
            assertNotNull(find(main.getWindow().getDecorView(), str(id)));
        click(main, str(R.string.members));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(4, next.getIntExtra("fragment_id", 0));
        assertEquals(10L, next.getLongExtra("group_id", 0));
    }

    /** The list row (the child of the list) that shows the text. */
    static View row(Activity a, String text) throws Exception {
        final View root = a.getWindow().getDecorView();
        View v = Idle.until(() -> frame(find(root, text)));
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    /** Lets the clock run one frame, so that views laid out anew (new adapters, new rows) are drawn. */
    static <T> T frame(T value) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return value;
    }

    /** Opens a row's overflow menu and picks an item, as a user does. */
    static void pick(Activity a, String rowText, int itemId) throws Exception {
        row(a, rowText).findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Picks a toolbar menu item of the screen, as a user taps it. */
    static void menu(Activity a, int itemId) throws Exception {
        Toolbar toolbar = (Toolbar) Idle.until(() -> {
            return findToolbar(a.getWindow().getDecorView(), itemId);
        });
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    static Toolbar findToolbar(View v, int itemId) {
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().findItem(itemId) != null)
            return (Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i), itemId);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Presses the positive button of the dialog shown last. */
    static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    // J17: the members screen lists members and join requests; accepting a request makes a member, removing one drops it
    @Test
    public void membersAcceptRequestAndRemoveMember() throws Exception {
        WrapperActivity w = open(4, 10);
        assertNotNull(Idle.until(() -> find(w.getWindow().getDecorView(), str(R.string.all) + " (4)")));
        click(w, str(R.string.requests) + " (1)");
        row(w, "Eva Evans").findViewById(R.id.button1).performClick();
        Idle.until(() -> api("groups.getMembers", "group_id=10").contains("[1,2,3,4,5]"));

        click(w, str(R.string.all) + " (4)");
        pick(w, "Dmitri Dunn", R.id.remove_user);
        confirm();
        Idle.until(() -> api("groups.getMembers", "group_id=10").contains("[1,2,3,5]"));
    }

    // J18: the managers page edits a manager's role and removes it; removing offers a ban
    @Test
    public void managersEditAndRemoveRole() throws Exception {
        Intent i = new Intent(App.getInstance(), WrapperActivity.class);
        i.putExtra("fragment_id", 4);
        i.putExtra("group_id", 10L);
        i.putExtra("admin_page", true);
        WrapperActivity w = Robolectric.buildActivity(WrapperActivity.class, i).setup().get();
        pick(w, "Boris Baker", R.id.edit_admin);
        AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RadioGroup) roles.findViewById(R.id.role_group)).check(R.id.role_editor);
        confirm();
        Idle.until(() -> api("groups.getMembers", "group_id=10&filter=managers").contains("\"role\":\"editor\""));

        pick(w, "Boris Baker", R.id.remove_admin);
        confirm();
        Idle.until(() -> !api("groups.getMembers", "group_id=10&filter=managers").contains("Boris"));
        assertEquals(str(R.string.ban_admin_after_dismiss), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // J19: the black list shows the banned user with the ban; unban lifts it in the stand-in
    @Test
    public void blackListUnban() throws Exception {
        WrapperActivity w = open(50, 10);
        row(w, "Felix Frost").findViewById(R.id.button2).performClick();
        Idle.until(() -> !api("execute.getGroupBanList", "group_id=10").contains("Felix"));
    }

    // J20: banning from a member's menu and by a profile link in the black list both store the ban
    @Test
    public void banFromMembersAndByLink() throws Exception {
        WrapperActivity w = open(4, 10);
        pick(w, "Dmitri Dunn", R.id.block_user);
        confirm();
        Idle.until(() -> api("execute.getGroupBanList", "group_id=10").contains("Dmitri"));

        WrapperActivity list = open(50, 10);
        row(list, "Felix Frost");
        menu(list, R.id.add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.link_edit_text)).setText("https://vk.com/clara.cook");
        confirm();
        Idle.until(() -> api("execute.getGroupBanList", "group_id=10").contains("Clara"));
        row(list, "Clara Cook");
    }

    // J22: information loads the settings; a taken short address shows on its field, a new name is saved
    @Test
    public void informationSavesName() throws Exception {
        WrapperActivity w = open(53, 10);
        EditText name = (EditText) Idle.until(() -> find(w.getWindow().getDecorView(), "Garden Club"));
        EditText address = (EditText) find(w.getWindow().getDecorView(), "garden_club");
        address.setText("city_bakery");
        menu(w, R.id.done);
        Idle.until(() -> str(R.string.short_address_is_taken).equals(String.valueOf(address.getError())));

        address.setText("garden_club");
        name.setText("Garden Friends");
        menu(w, R.id.done);
        Idle.until(() -> w.isFinishing());
        assertTrue(api("groups.getById", "group_id=10").contains("Garden Friends"));
    }

    // J25: services shows each section's state; switching the wall off is saved with groups.edit
    @Test
    public void servicesSaveSection() throws Exception {
        WrapperActivity w = open(52, 10);
        Spinner wall = Idle.until(() -> (Spinner) find(w.getWindow().getDecorView(), "", Spinner.class));
        assertEquals(1, wall.getSelectedItemPosition());
        wall.setSelection(0);
        menu(w, R.id.done);
        Idle.until(() -> w.isFinishing());
        assertTrue(api("execute.getGroupSettings", "group_id=10").contains("\"wall\":0"));
    }

    // J24: links: the add button opens the link creator, which stores the link; the list shows it and deletes it
    @Test
    public void linksAddAndDelete() throws Exception {
        WrapperActivity w = open(51, 10);
        View fab = Idle.until(() -> w.findViewById(R.id.fab));
        fab.performClick();
        Intent create = shadowOf(w).getNextStartedActivity();
        assertEquals(LinkCreatorActivity.class.getName(), create.getComponent().getClassName());
        LinkCreatorActivity creator = Robolectric.buildActivity(LinkCreatorActivity.class, create).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) ((EditText) find(dialog.getWindow().getDecorView(), "", EditText.class)).getParent();
        ((EditText) fields.getChildAt(0)).setText("Seed shop");
        ((EditText) fields.getChildAt(1)).setText("example.org/seeds");
        confirm();
        Idle.until(() -> creator.isFinishing());
        assertTrue(api("groups.getById", "group_id=10&fields=links").contains("https://example.org/seeds"));

        shadowOf(w).receiveResult(create, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        pick(w, "Seed shop", R.id.delete);
        confirm();
        Idle.until(() -> !api("groups.getById", "group_id=10&fields=links").contains("seeds"));
    }

    // J32: community notifications (105 and 114) list the communities; a community's push events switch is saved
    @Test
    public void communityPushSettings() throws Exception {
        Intent i = new Intent(App.getInstance(), MainActivity.class);
        i.putExtra("fragment_id", 105);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        row(main, "Garden Club").performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupNotificationsSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(10L, settings.getLongExtra("group_id", 0));
        GroupNotificationsSettingsActivity a = Robolectric.buildActivity(GroupNotificationsSettingsActivity.class, settings).setup().get();
        row(a, "New posts").performClick();
        Idle.until(() -> api("execute.checkNotificationsSettings", "group_id=10").contains("{\"name\":\"wall_post\",\"enabled\":true}"));
        assertEquals(CommunityNotificationsFragment.class, new ScreenFactory().createScreen(114).getClass());
    }
}
