package com.vk.admin;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;
import com.vk.admin.activities.AccountManagerActivity;
import com.vk.admin.activities.GroupCreatorActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.CommunityFragment;
import com.vk.admin.fragments.DialogsListFragment;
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
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ShellTest {

    @Before
    public void freshStandIn() {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        // Picasso's aar declares this provider in its own manifest, which the build does not merge
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void signInThroughStandInOpensCommunityChooser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountManagerActivity.class.getName(), signIn.getComponent().getClassName());

        final AccountManagerActivity login = fillIn(signIn, "anna@example.org", "sample-pass");
        Intent chooser = Idle.until(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(WrapperActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(106, chooser.getIntExtra("fragment_id", 0));
        assertEquals(1, AccountManager.getCurrentUser().getId());

        // J2: the chooser moves the first community the user runs into the connected list; done saves it
        choose(chooser);
        assertEquals(10L, (long) ((Group) AccountManager.getGroupsFor(false, 1).get(0)).getId());
    }

    @Test
    public void leavingSignInWithoutAccountClosesTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsErrorAndKeepsForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AccountManagerActivity login = fillIn(shadowOf(main).getNextStartedActivity(), "anna@example.org", "wrong-pass");
        Idle.until(() -> login.getString(R.string.pass_or_login_incorrent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.main).getVisibility());
        assertEquals("anna@example.org", ((EditText) login.findViewById(R.id.username_edit_text)).getText().toString());
        assertEquals(null, AccountManager.getCurrentUser());
    }

    @Test
    public void mainScreenShowsCommunityWallDrawerAndTabs() throws Exception {
        final MainActivity main = startSignedIn("anna@example.org").get();
        assertTrue(content(main) instanceof CommunityFragment);
        Idle.until(() -> find(main.findViewById(R.id.container), "Who has tomato seedlings to spare?"));
        View drawer = main.findViewById(R.id.drawer_recycler);
        Idle.until(() -> find(drawer, "Garden Club"));
        Idle.until(() -> find(drawer, "City Bakery"));

        View bar = main.findViewById(R.id.bottom_navigation);
        click(find(bar, main.getString(R.string.dialogs)));
        Idle.until(() -> content(main) instanceof DialogsListFragment);
        click(find(bar, main.getString(R.string.stats)));
        Idle.until(() -> content(main) instanceof GroupStatsFragment);
        click(find(bar, main.getString(R.string.management)));
        Idle.until(() -> content(main) instanceof GroupManageFragment);
        click(find(bar, main.getString(R.string.wall)));
        Idle.until(() -> content(main) instanceof CommunityFragment);
    }

    @Test
    public void createCommunityFromDrawerStoresIt() throws Exception {
        ActivityController<MainActivity> controller = startSignedIn("dmitri@example.org");
        final MainActivity main = controller.get();
        click(Idle.until(() -> find(main.findViewById(R.id.drawer_recycler), main.getString(R.string.create_group))));
        Intent creator = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupCreatorActivity.class.getName(), creator.getComponent().getClassName());

        final GroupCreatorActivity screen = Robolectric.buildActivity(GroupCreatorActivity.class, creator).setup().get();
        ((EditText) screen.findViewById(R.id.title)).setText("Bee Keepers");
        screen.findViewById(R.id.button).performClick();
        Idle.until(() -> screen.isFinishing());
        assertEquals("Bee Keepers", ((Group) AccountManager.getGroupsFor(false, 4).get(0)).getName());
        assertEquals("Bee Keepers", AccountManager.getCurrentGroup().getName());

        controller.pause().resume();
        Idle.until(() -> find(main.findViewById(R.id.container), "Bee Keepers"));
    }

    @Test
    public void drawerSwitchesAccountAndCommunity() throws Exception {
        final MainActivity main = startSignedIn("anna@example.org").get();
        final View drawer = main.findViewById(R.id.drawer_recycler);
        Idle.until(() -> find(drawer, "City Bakery"));
        main.findViewById(R.id.account_switcher).performClick();
        click(Idle.until(() -> find(drawer, main.getString(R.string.account_management))));
        signIn(main, "boris@example.org");
        assertEquals(2, AccountManager.getCurrentUser().getId());
        Idle.until(() -> find(drawer, "Boris Baker"));

        main.findViewById(R.id.account_switcher).performClick();
        click(Idle.until(() -> find(drawer, "Anna Admin")));
        assertEquals(1, AccountManager.getCurrentUser().getId());

        click(Idle.until(() -> find(drawer, "City Bakery")));
        assertEquals(20L, AccountManager.getCurrentGroupId());
        Idle.until(() -> find(main.findViewById(R.id.container), "Rye loaves are back on Friday."));
    }

    @Test
    public void mainDataSyncFillsCounters() throws Exception {
        final MainActivity main = startSignedIn("anna@example.org").get();
        // the sample data holds one unread conversation of the Garden Club (community 10)
        Idle.until(() -> AccountManager.getGroupsManager().getUnreadCount(10, "unread_dialogs") == 1);
        Idle.until(() -> find(main.findViewById(R.id.bottom_navigation), "1"));
        Idle.until(() -> find(main.findViewById(R.id.drawer_recycler), "Anna's ads"));
    }

    /** Starts the app, signs in with the account and returns the main screen it lands on. */
    private static ActivityController<MainActivity> startSignedIn(String login) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(controller.get(), login);
        return controller;
    }

    /**
     * Signs in on the screen the activity opened last, keeps the first community the chooser offers
     * and hands the sign-in result back to the activity.
     */
    private static void signIn(Activity opener, String login) throws Exception {
        Intent signIn = shadowOf(opener).getNextStartedActivity();
        final AccountManagerActivity screen = fillIn(signIn, login, "sample-pass");
        Intent chooser = Idle.until(() -> shadowOf(screen).getNextStartedActivity());
        WrapperActivity wrapper = choose(chooser);
        shadowOf(screen).receiveResult(chooser, shadowOf(wrapper).getResultCode(), shadowOf(wrapper).getResultIntent());
        Idle.until(() -> screen.isFinishing());
        shadowOf(opener).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Idle.until(() -> true);
    }

    private static AccountManagerActivity fillIn(Intent signIn, String login, String password) {
        AccountManagerActivity screen = Robolectric.buildActivity(AccountManagerActivity.class, signIn).setup().get();
        ((EditText) screen.findViewById(R.id.username_edit_text)).setText(login);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    /** The chooser moves the first community the user runs into the connected list; done saves it. */
    private static WrapperActivity choose(Intent chooser) throws Exception {
        final WrapperActivity wrapper = Robolectric.buildActivity(WrapperActivity.class, chooser).setup().get();
        final Toolbar toolbar = wrapper.findViewById(R.id.toolbar);
        Idle.until(() -> toolbar.getMenu().findItem(R.id.done) != null);
        Idle.until(() -> wrapper.findViewById(R.id.main_layout) != null);
        Thread.sleep(500);
        Idle.until(() -> true);
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        Idle.until(() -> wrapper.isFinishing());
        return wrapper;
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("FRAGMENT");
    }

    /** The last shown view under root with the text (or, for a tab, the description), or null. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Taps the view, or the row or tab around it that takes the tap. */
    private static void click(View view) {
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }
}
