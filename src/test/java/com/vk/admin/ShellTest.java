package com.vk.admin;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.vk.admin.activities.AccountManagerActivity;
import com.vk.admin.activities.GroupCreatorActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.fragments.ads.CampaignsFragment;
import com.vk.admin.api.VkApi;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.CommunityFragment;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.fragments.GroupFragment;
import com.vk.admin.fragments.GroupManageFragment;
import com.vk.admin.fragments.GroupStatsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import static com.vk.admin.Session.apiText;
import static com.vk.admin.Session.choose;
import static com.vk.admin.Session.click;
import static com.vk.admin.Session.fillIn;
import static com.vk.admin.Session.later;
import static com.vk.admin.Session.onScreen;
import static com.vk.admin.Session.open;
import static com.vk.admin.Session.row;
import static com.vk.admin.Session.rowOf;
import static com.vk.admin.Session.shown;
import static com.vk.admin.Session.signIn;
import static com.vk.admin.Session.signInAsAnna;
import static com.vk.admin.Session.startSignedIn;
import static com.vk.admin.Session.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs on a 360 by 1200 dp screen unless it sets its own qualifiers, as the drawer
 * search test and drawerSearchButtonOpensSearch do with an 800 dp height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShellTest {

    @Before
    public void freshStandIn() {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
    }

    @Test
    public void signInThroughStandInOpensCommunityChooser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account stored, main's first started activity is the sign-in screen;
        // getNextStartedActivity takes that recorded intent off the shadow's queue.
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountManagerActivity.class.getName(), signIn.getComponent().getClassName());

        final AccountManagerActivity login = fillIn(signIn, "anna@example.org", "sample-pass");
        // The sign-in answer comes back asynchronously, so the test polls until the login screen
        // has started its next activity instead of reading it at once.
        Intent chooser = Idle.until(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(WrapperActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is a WrapperActivity told by fragment_id 106 which screen to host; the
        // groups button test expects the same id.
        assertEquals(106, chooser.getIntExtra("fragment_id", 0));
        assertEquals(1, AccountManager.getCurrentUser().getId());

        // the chooser moves the first community the user runs into the connected list; done saves it
        choose(chooser);
        // After choose, the first connected community of user 1 must be the Garden Club, community
        // 10.
        assertEquals(10L, (long) ((Group) AccountManager.getGroupsFor(false, 1).get(0)).getId());
    }

    // the push settings the account keeps at the network for the chosen community stay as they were
    @Test
    public void signInKeepsStoredPushSettings() throws Exception {
        apiText("groups.setPushSettings", "group_id=10&settings=" + URLEncoder.encode("[{\"name\":\"message_new\",\"enabled\":false}]", "UTF-8"));
        startSignedIn("anna@example.org");
        Idle.until(() -> PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("fcm_checked_10", false));
        assertTrue(apiText("execute.checkNotificationsSettings", "group_id=10").contains("{\"name\":\"message_new\",\"enabled\":false}"));
    }

    @Test
    public void leavingSignInWithoutAccountClosesTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        // Cancelling the sign-in screen while no account exists must finish main rather than leave
        // an empty shell.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsErrorAndKeepsForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AccountManagerActivity login = fillIn(shadowOf(main).getNextStartedActivity(), "anna@example.org", "wrong-pass");
        // The failure shows only as a toast, so the test waits for that text; after it the form
        // stays visible, the typed email stays, and no user is current.
        Idle.until(() -> login.getString(R.string.pass_or_login_incorrent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.main).getVisibility());
        assertEquals("anna@example.org", ((EditText) login.findViewById(R.id.username_edit_text)).getText().toString());
        assertEquals(null, AccountManager.getCurrentUser());
    }

    @Test
    public void mainScreenShowsCommunityWallDrawerAndTabs() throws Exception {
        final MainActivity main = startSignedIn("anna@example.org").get();
        // startSignedIn returns a controller; get gives its activity, whose content fragment must
        // already be the community wall.
        assertTrue(content(main) instanceof CommunityFragment);
        Idle.until(() -> findLast(main.findViewById(R.id.container), "Who has tomato seedlings to spare?"));
        View drawer = main.findViewById(R.id.drawer_recycler);
        Idle.until(() -> findLast(drawer, "Garden Club"));
        // the data sync keeps the one community chosen at sign-in, stored once
        synced();
        assertEquals(1, AccountManager.getGroups(false).size());
        assertNull(findLast(drawer, "City Bakery"));

        View bar = main.findViewById(R.id.bottom_navigation);
        // Each bottom tab swaps the fragment tagged FRAGMENT; the test waits after each tap
        // because the swap is not read back at once.
        click(findLast(bar, main.getString(R.string.dialogs)));
        Idle.until(() -> content(main) instanceof DialogsListFragment);
        click(findLast(bar, main.getString(R.string.stats)));
        Idle.until(() -> content(main) instanceof GroupStatsFragment);
        click(findLast(bar, main.getString(R.string.management)));
        Idle.until(() -> content(main) instanceof GroupManageFragment);
        click(findLast(bar, main.getString(R.string.wall)));
        Idle.until(() -> content(main) instanceof CommunityFragment);
    }

    @Test
    public void noCommunityShowsEmptyStateThatCreatesOne() throws Exception {
        // This account runs no community, so main is expected to show GroupFragment's empty state
        // with no error text.
        ActivityController<MainActivity> controller = startSignedIn("dmitri@example.org");
        final MainActivity main = controller.get();
        Idle.until(() -> content(main) instanceof GroupFragment);
        assertNull(onScreen(main, main.getString(R.string.error_occurred)));
        click(Idle.until(() -> onScreen(main, main.getString(R.string.create_group))));
        // The shadow only records the started intent, so the creator screen is built and run
        // separately from it.
        Intent creator = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupCreatorActivity.class.getName(), creator.getComponent().getClassName());

        final GroupCreatorActivity screen = Robolectric.buildActivity(GroupCreatorActivity.class, creator).setup().get();
        ((EditText) screen.findViewById(R.id.title)).setText("Bee Keepers");
        screen.findViewById(R.id.button).performClick();
        Idle.until(() -> screen.isFinishing());
        // User 4 is the account signed in for this test; its first group must be the one just
        // created.
        assertEquals("Bee Keepers", ((Group) AccountManager.getGroupsFor(false, 4).get(0)).getName());
        assertEquals("Bee Keepers", AccountManager.getCurrentGroup().getName());

        // Pausing and resuming main is what the test uses to make it pick up the new current group
        // and show the wall.
        controller.pause().resume();
        Idle.until(() -> content(main) instanceof CommunityFragment);
        Idle.until(() -> findLast(main.findViewById(R.id.container), "Bee Keepers"));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void drawerSearchButtonOpensSearch() throws Exception {
        MainActivity main = startSignedIn("anna@example.org").get();
        openDrawer(main);
        // a community row takes the tap as a whole: it shows no button that does nothing
        assertFalse(rowOf(Idle.until(() -> findLast(main.findViewById(R.id.drawer_recycler), "Garden Club"))).findViewById(R.id.chat_button).isShown());
        click(Idle.until(() -> onScreen(main, main.getString(R.string.label_search_button))));
        started(main, SearchActivity.class);
    }

    @Test
    public void groupsButtonChangesManagedCommunities() throws Exception {
        ActivityController<MainActivity> controller = startSignedIn("anna@example.org");
        final MainActivity main = controller.get();
        synced();
        // this device gets the pushes of Spring Fair, which stays out of the connected list
        apiText("groups.registerDevice", "group_ids=40&token=push-token&device_id=" + Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID));
        openDrawer(main);
        View groups = rowOf(Idle.until(() -> onScreen(main, main.getString(R.string.groups))));
        click(groups.findViewById(R.id.button));
        Intent intent = started(main, WrapperActivity.class);
        assertEquals(106, intent.getIntExtra("fragment_id", 0));
        assertEquals(1L, intent.getLongExtra("owner_id", 0));

        WrapperActivity chooser = open(intent);
        click(row(chooser, "City Bakery").findViewById(R.id.button));
        click(shown(chooser, chooser.getString(R.string.save)));
        Idle.until(() -> chooser.isFinishing());
        // Two connected communities are expected: the Garden Club from sign-in and City Bakery
        // just added.
        assertEquals(2, AccountManager.getGroupsFor(false, 1).size());
        Idle.until(() -> TestApp.server.state().list("devices").size() == 0);
        controller.pause().resume();
        openDrawer(main);
        Idle.until(() -> onScreen(main, "City Bakery"));
    }

    @Test
    public void communityRowLeavesAdsCabinet() throws Exception {
        // Anna is signed in with communities 10 and 20 connected, so the drawer lists both and her
        // ads cabinet.
        signInAsAnna(10, 20);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawer(main);
        click(Idle.until(() -> onScreen(main, "Anna's ads")));
        Idle.until(() -> content(main) instanceof CampaignsFragment);
        // In the ads cabinet the bottom navigation is pushed down off screen; returning to a
        // community brings its translation back to zero.
        assertTrue(main.findViewById(R.id.bottom_navigation).getTranslationY() > 0);

        openDrawer(main);
        click(Idle.until(() -> onScreen(main, "City Bakery")));
        Idle.until(() -> content(main) instanceof CommunityFragment);
        // Choosing a community row must leave no current dialog behind and make community 20
        // current.
        assertNull(AccountManager.getCurrentDialog());
        assertEquals(20L, AccountManager.getCurrentGroupId());
        Idle.until(() -> findLast(main.findViewById(R.id.container), "Rye loaves are back on Friday."));
        Idle.until(() -> main.findViewById(R.id.bottom_navigation).getTranslationY() == 0);
    }

    @Test
    public void drawerSwitchesAccountAndCommunity() throws Exception {
        signInAsAnna(10, 20);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View drawer = main.findViewById(R.id.drawer_recycler);
        Idle.until(() -> findLast(drawer, "City Bakery"));
        // This wait must come before opening the account list, since the sync's answer would close
        // a list opened earlier.
        synced();
        main.findViewById(R.id.account_switcher).performClick();
        click(Idle.until(() -> findLast(drawer, main.getString(R.string.account_management))));
        // Boris's sign-in goes through the account management entry; the current user then becomes
        // id 2.
        signIn(main, "boris@example.org");
        assertEquals(2, AccountManager.getCurrentUser().getId());
        Idle.until(() -> findLast(drawer, "Boris Baker"));

        synced();
        main.findViewById(R.id.account_switcher).performClick();
        click(Idle.until(() -> findLast(drawer, "Anna Admin")));
        assertEquals(1, AccountManager.getCurrentUser().getId());

        click(Idle.until(() -> findLast(drawer, "City Bakery")));
        assertEquals(20L, AccountManager.getCurrentGroupId());
        Idle.until(() -> findLast(main.findViewById(R.id.container), "Rye loaves are back on Friday."));
    }

    // a link on a loaded web page that no app of the device opens leaves the page as it is
    @Test
    public void webPageLinkNoAppOpensKeepsThePage() throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent(App.getInstance(), WebViewActivity.class)
                .putExtra("url", "https://vk.com/page-10_1").putExtra("title", "Wiki")).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page is reported as finished first, so the link below is handled as one tapped on a
        // loaded page.
        client.onPageFinished(web, "https://vk.com/page-10_1");
        // With activity checking on, starting an intent no installed activity resolves fails, as
        // the tg link does here.
        shadowOf(App.getInstance()).checkActivities(true);
        // Returning true means the web view does not load the link itself, and the page must stay
        // open.
        assertTrue(client.shouldOverrideUrlLoading(web, "tg://resolve?domain=gardenclub"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void mainDataSyncFillsCounters() throws Exception {
        final MainActivity main = startSignedIn("anna@example.org").get();
        // the sample data holds one unread conversation of the Garden Club (community 10)
        Idle.until(() -> AccountManager.getGroupsManager().getUnreadCount(10, "unread_dialogs") == 1);
        Idle.until(() -> findLast(main.findViewById(R.id.bottom_navigation), "1"));
        Idle.until(() -> findLast(main.findViewById(R.id.drawer_recycler), "Anna's ads"));
    }

    /**
     * Waits until the account's main data sync has come back: its answer rebuilds the drawer, which
     * closes an account list opened before.
     */
    private static void synced() throws Exception {
        // A null request under the my_data key means the main data sync is no longer pending.
        Idle.until(() -> VkApi.getRequest("my_data") == null);
        Idle.until(() -> true);
    }

    /** Opens the drawer as a user does, with a swipe in from the screen's start edge. */
    private static void openDrawer(MainActivity main) throws Exception {
        View drawers = main.findViewById(R.id.drawer_layout);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Arguments are down time, event time, action, x, y and meta state: the press starts
            // at x 4, inside the left edge zone, and the move and release end at x 200, all at y
            // 400.
            drawers.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 4 : 200, 400, 0));
        }
        // later lets 500 ms pass so the drawer has opened before callers look for its rows.
        later(500);
    }

    private static Fragment content(MainActivity main) {
        // Main keeps its current content fragment under the FRAGMENT tag, so tests check its class
        // to know which screen is shown.
        return main.getSupportFragmentManager().findFragmentByTag("FRAGMENT");
    }

    /** The last view under root with the text (or, for a tab, the description), shown or not (a closed drawer's rows), or null. */
    private static View findLast(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searching content descriptions too lets bottom tabs match by their label; when several
        // views carry the text, the last found is returned.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
