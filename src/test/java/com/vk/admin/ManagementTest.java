package com.vk.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.vk.admin.activities.UpdatesServerFCMSettingsActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.dialogs.LinkCreatorActivity;
import com.vk.admin.activities.dialogs.LinkEditorActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.fragments.CommunityNotificationsFragment;
import com.vk.admin.utils.ScreenFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        signInAsAnnaFromStandIn();
    }

    /** A management screen of the Garden Club (10), by id, as the management entries open it. */
    static WrapperActivity manage(int fragmentId) {
        // group_id is passed as a long.
        return open(fragmentId, new Intent().putExtra("group_id", 10L));
    }

    static String str(int id) {
        return App.getInstance().getString(id);
    }

    /** A page's tab as it shows: its title and count, in capitals. */
    static String tab(int title, int count) {
        // For example, a title "All" with a count of 4 gives "ALL (4)".
        return (str(title) + " (" + count + ")").toUpperCase();
    }

    /** Holds the list row and drags it down by one row, as a finger does. */
    static void dragDown(View row) {
        // The row's parent must be the RecyclerView; the coordinates are in the list's space.
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the tap and long-press timeouts, plus a 100 ms margin, turns the touch into
        // a long press, which starts the drag.
        later(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        // Four moves of a quarter row each end exactly one row below the start.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 4f, 0));
            later(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + row.getHeight(), 0));
    }

    /** The ban of the user with the first name in the stand-in's black list of the Garden Club, or null. */
    static JSONObject banOf(String firstName) throws Exception {
        // This returns the ban_info of the first item whose profile has that first name.
        JSONArray items = ((JSONObject) api("execute.getGroupBanList", "group_id=10")).getJSONObject("banned").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (firstName.equals(items.getJSONObject(i).getJSONObject("profile").getString("first_name")))
                return items.getJSONObject(i).getJSONObject("ban_info");
        }
        return null;
    }

    // the management tab of the main screen lists the entries of an administrator; members opens id 4
    @Test
    public void managementTabOpensMembers() throws Exception {
        Intent i = new Intent(App.getInstance(), MainActivity.class);
        // Fragment 49 is the management tab.
        i.putExtra("fragment_id", 49);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        for (int id : new int[]{R.string.information, R.string.services, R.string.links, R.string.managers, R.string.black_list, R.string.push_events})
            assertNotNull(findText(main.getWindow().getDecorView(), str(id)));
        click(main, str(R.string.members));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(4, next.getIntExtra("fragment_id", 0));
        assertEquals(10L, next.getLongExtra("group_id", 0));
    }

    // the members screen lists members and join requests; accepting a request makes a member, removing one drops it
    @Test
    public void membersAcceptRequestAndRemoveMember() throws Exception {
        WrapperActivity w = manage(4);
        assertNotNull(Idle.until(() -> findText(w.getWindow().getDecorView(), tab(R.string.all, 4))));
        click(w, tab(R.string.requests, 1));
        row(w, "Eva Evans").findViewById(R.id.button1).performClick();
        // The accepted request adds id 5 to the members.
        Idle.until(() -> apiText("groups.getMembers", "group_id=10").contains("[1,2,3,4,5]"));

        click(w, tab(R.string.all, 4));
        pick(w, "Dmitri Dunn", R.id.remove_user);
        confirm();
        // Removing Dmitri Dunn drops id 4.
        Idle.until(() -> apiText("groups.getMembers", "group_id=10").contains("[1,2,3,5]"));
    }

    // a member's menu offers what the creator may do: to herself only the link; to a manager the role; to a plain
    // member a role, removal and a ban; copying the link copies the member's address
    @Test
    public void memberMenusFollowRoles() throws Exception {
        WrapperActivity w = manage(4);
        // The menus depend on the role: the user herself gets only the link, a manager gets a role
        // edit, a plain member gets all four entries.
        assertEquals(Arrays.asList(R.id.copy_link), menuOf(w, "Anna Admin"));
        assertEquals(Arrays.asList(R.id.copy_link, R.id.edit_admin), menuOf(w, "Boris Baker"));
        assertEquals(Arrays.asList(R.id.copy_link, R.id.make_admin, R.id.remove_user, R.id.block_user), menuOf(w, "Dmitri Dunn"));
        pick(w, "Dmitri Dunn", R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://vk.com/id4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // the managers page edits a manager's role and removes it; removing offers a ban
    @Test
    public void managersEditAndRemoveRole() throws Exception {
        WrapperActivity w = open(4, new Intent().putExtra("group_id", 10L).putExtra("admin_page", true));
        pick(w, "Boris Baker", R.id.edit_admin);
        AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.RadioGroup) roles.findViewById(R.id.role_group)).check(R.id.role_editor);
        confirm();
        Idle.until(() -> apiText("groups.getMembers", "group_id=10&filter=managers").contains("\"role\":\"editor\""));

        pick(w, "Boris Baker", R.id.remove_admin);
        confirm();
        Idle.until(() -> !apiText("groups.getMembers", "group_id=10&filter=managers").contains("Boris"));
        // Once a manager is removed, the app offers to ban them.
        assertEquals(str(R.string.ban_admin_after_dismiss), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // the black list shows the banned user with the ban; unban lifts it in the stand-in
    @Test
    public void blackListUnban() throws Exception {
        WrapperActivity w = manage(50);
        row(w, "Felix Frost").findViewById(R.id.button2).performClick();
        Idle.until(() -> !apiText("execute.getGroupBanList", "group_id=10").contains("Felix"));
    }

    // a ban set by an admin whose profile the answer doesn't carry still shows in the black list
    @Test
    public void blackListShowsABanOfAnUnknownAdmin() throws Exception {
        // Admin 99 has no profile in the answer, so the row must still show.
        TestApp.server.state().group(10).getAsJsonArray("banned").get(0).getAsJsonObject().addProperty("admin_id", 99);
        WrapperActivity w = manage(50);
        row(w, "Felix Frost");
    }

    // banning from a member's menu stores the reason and term chosen; editing a ban starts from its reason and shown
    // comment, which stays shown when saved; a ban by a profile link in the black list is stored too
    @Test
    public void banFromMembersAndByLink() throws Exception {
        WrapperActivity w = manage(4);
        pick(w, "Dmitri Dunn", R.id.block_user);
        AlertDialog ban = ShadowAlertDialog.getLatestAlertDialog();
        choose((Spinner) ban.findViewById(R.id.reasonSpinner), str(R.string.spam));
        choose((Spinner) ban.findViewById(R.id.block_time_spinner), str(R.string.ban_term_day));
        confirm();
        JSONObject stored = Idle.until(() -> banOf("Dmitri"));
        assertEquals(1, stored.getInt("reason"));
        // A one-day term: end_date is now in seconds plus 86400, within 600 s.
        assertEquals(System.currentTimeMillis() / 1000 + 86400, stored.getLong("end_date"), 600);

        WrapperActivity list = manage(50);
        row(list, "Felix Frost").findViewById(R.id.button1).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.spam), String.valueOf(((Spinner) edit.findViewById(R.id.reasonSpinner)).getSelectedItem()));
        assertTrue(((CheckBox) edit.findViewById(R.id.showComment)).isChecked());
        confirm();
        // The wait ends only when the stored date passes 1700050000, which shows the edit was
        // saved.
        JSONObject felix = Idle.until(() -> banOf("Felix").getLong("date") > 1700050000L ? banOf("Felix") : null);
        assertTrue(felix.getBoolean("comment_visible"));
        menuAction(list, R.id.add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.link_edit_text)).setText("https://vk.com/clara.cook");
        confirm();
        Idle.until(() -> apiText("execute.getGroupBanList", "group_id=10").contains("Clara"));
        row(list, "Clara Cook");
    }

    // information loads the settings; a taken short address shows on its field, a new name and age limit are saved
    @Test
    public void informationSavesName() throws Exception {
        WrapperActivity w = manage(53);
        EditText name = (EditText) Idle.until(() -> findText(w.getWindow().getDecorView(), "Garden Club"));
        // the organiser's e-mail and phone are an event's: a group's form doesn't show them
        assertFalse(w.findViewById(R.id.email).isShown());
        EditText address = (EditText) findText(w.getWindow().getDecorView(), "garden_club");
        // This address is already taken in the sample data, so saving must put an error on the
        // field.
        address.setText("city_bakery");
        menuAction(w, R.id.done);
        Idle.until(() -> str(R.string.short_address_is_taken).equals(String.valueOf(address.getError())));

        address.setText("garden_club");
        name.setText("Garden Friends");
        choose((Spinner) w.findViewById(R.id.age_limits_spinner), str(R.string.age_limit_18));
        menuAction(w, R.id.done);
        Idle.until(() -> w.isFinishing());
        assertTrue(apiText("groups.getById", "group_id=10").contains("Garden Friends"));
        // The 18+ age limit is stored as 3.
        assertTrue(apiText("execute.getGroupSettings", "group_id=10").contains("\"age_limits\":3"));
    }

    // a short address the API would refuse shows on its field: too short before sending, bad characters as answered
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void informationRefusesABadAddress() throws Exception {
        WrapperActivity w = open(53, new Intent().putExtra("group_id", 40L));
        EditText address = (EditText) shown(w, "spring_fair");
        // Three characters are refused before sending; "fair day" is sent and refused by the
        // server, and the stored address stays unchanged.
        address.setText("fai");
        menuAction(w, R.id.done);
        assertEquals(str(R.string.too_short_community_name_error), String.valueOf(address.getError()));
        address.setText("fair day");
        menuAction(w, R.id.done);
        Idle.until(() -> str(R.string.invalid_group_short_address).equals(String.valueOf(address.getError())));
        assertTrue(apiText("groups.getById", "group_id=40").contains("spring_fair"));
    }

    // an event's information shows the organiser's stored e-mail and phone; a day picked for its start is saved
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void eventInformationShowsContacts() throws Exception {
        WrapperActivity w = open(53, new Intent().putExtra("group_id", 40L));
        shown(w, "fair@example.org");
        shown(w, "+1 555 0140");
        click(w, R.id.event_start_date);
        View picker = Idle.until(() -> ShadowDialog.getLatestDialog()).getWindow().getDecorView();
        findOf(picker, DatePicker.class).updateDate(2024, Calendar.JUNE, 2);
        click(shownView(picker, android.R.id.button1));
        menuAction(w, R.id.done);
        Idle.until(() -> w.isFinishing());
        // The stored start_date must equal this value for June 2, 2024.
        assertTrue(apiText("execute.getGroupSettings", "group_id=40").contains("\"start_date\":" + (1717405200 - 86400)));
    }

    // services shows each section's state; switching the wall off is saved with groups.edit
    @Test
    public void servicesSaveSection() throws Exception {
        WrapperActivity w = manage(52);
        Spinner wall = Idle.until(() -> findOf(w.getWindow().getDecorView(), Spinner.class));
        // The wall is the first spinner and starts at position 1; position 0 is saved as wall 0.
        assertEquals(1, wall.getSelectedItemPosition());
        wall.setSelection(0);
        menuAction(w, R.id.done);
        Idle.until(() -> w.isFinishing());
        assertTrue(apiText("execute.getGroupSettings", "group_id=10").contains("\"wall\":0"));
    }

    // links: the add button opens the link creator, which stores the link; the list shows it and deletes it
    @Test
    public void linksAddAndDelete() throws Exception {
        WrapperActivity w = manage(51);
        View fab = Idle.until(() -> w.findViewById(R.id.fab));
        fab.performClick();
        Intent create = shadowOf(w).getNextStartedActivity();
        assertEquals(LinkCreatorActivity.class.getName(), create.getComponent().getClassName());
        LinkCreatorActivity creator = Robolectric.buildActivity(LinkCreatorActivity.class, create).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) (findOf(dialog.getWindow().getDecorView(), EditText.class)).getParent();
        ((EditText) fields.getChildAt(0)).setText("Seed shop");
        ((EditText) fields.getChildAt(1)).setText("example.org/seeds");
        confirm();
        Idle.until(() -> creator.isFinishing());
        assertTrue(apiText("groups.getById", "group_id=10&fields=links").contains("https://example.org/seeds"));

        // Robolectric does not pass the result back by itself, so it is handed to the list here,
        // before the new link is picked.
        shadowOf(w).receiveResult(create, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        pick(w, "Seed shop", R.id.delete);
        confirm();
        Idle.until(() -> !apiText("groups.getById", "group_id=10&fields=links").contains("seeds"));
    }

    // links: editing a link starts from its title and stores the new one; holding a link and dragging it down one row
    // puts it after the next one
    @Test
    public void linksEditAndReorder() throws Exception {
        // Seed shop is added before Tools, so dragging it down one row must put Tools first.
        apiText("groups.addLink", "group_id=10&link=https://seeds.example.org&text=Seed%20shop");
        apiText("groups.addLink", "group_id=10&link=https://tools.example.org&text=Tools");
        WrapperActivity w = manage(51);
        pick(w, "Seed shop", R.id.edit);
        assertEquals("Seed shop", answer(w, LinkEditorActivity.class, "Seed catalog"));

        dragDown(row(w, "Seed catalog"));
        Idle.until(() -> {
            String links = apiText("groups.getById", "group_id=10&fields=links");
            return links.indexOf("Tools") >= 0 && links.indexOf("Tools") < links.indexOf("Seed catalog");
        });
    }

    // community notifications (105 and 114) list the communities; a community opens its push events screen
    @Test
    public void communityPushSettings() throws Exception {
        Intent i = new Intent(App.getInstance(), MainActivity.class);
        i.putExtra("fragment_id", 105);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        row(main, "Garden Club").performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdatesServerFCMSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(10L, settings.getLongExtra("group_id", 0));
        // Screen 114 is checked through ScreenFactory alone, without opening it.
        assertEquals(CommunityNotificationsFragment.class, new ScreenFactory().createScreen(114).getClass());
    }
}
