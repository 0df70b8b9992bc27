package com.vk.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vk.admin.activities.AccountManagerActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.db.AdminGroupsCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: signing in (directly through AccountManager, or through the app's own
 * sign-in screens), opening screens, finding and tapping views, and asking the API stand-in what
 * it stored.
 */
public final class Session {
    /**
     * Holds only static helpers.
     */
    private Session() {
    }

    // Signing in

    /** Anna, user 1 of the sample data, as the sign-in screen stores her. */
    static UserProfile anna() throws Exception {
        return UserProfile.fromJson(new JSONObject("{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Admin\"}"));
    }

    /** Anna signed in, running the given communities of the sample data: the Garden Club (10), the City Bakery (20). */
    static void signInAsAnna(long... groupIds) throws Exception {
        ArrayList<Attachment> groups = new ArrayList<Attachment>();
        for (long id : groupIds) {
            groups.add(Group.fromJson(new JSONObject(id == 10
                    ? "{\"id\":10,\"name\":\"Garden Club\",\"is_admin\":1,\"admin_level\":3}"
                    : "{\"id\":20,\"name\":\"City Bakery\",\"is_admin\":1,\"admin_level\":2}")));
        }
        signIn(anna(), groups);
    }

    /** Anna signed in with her profile and the Garden Club (10) as the stand-in answers them; the Garden Club chosen. */
    static void signInAsAnnaFromStandIn() throws Exception {
        ItemList users = new ItemList(UserProfile.class);
        // Takes the first user that users.get answers with as the signed-in account.
        users.parse(new JSONObject(apiText("users.get", "")).getJSONArray("response"));
        ItemList groups = new ItemList(Group.class);
        groups.parse(new JSONObject(apiText("groups.getById", "group_id=10")).getJSONArray("response"));
        signIn((UserProfile) users.getItems().get(0), groups.getItems());
        // This runs after signIn, which has already waited until loadGroups holds the saved
        // groups, so findGroup can see community 10.
        AccountManager.setCurrentGroup(AccountManager.findGroup(10));
    }

    /** Puts the account and the communities it runs in place through AccountManager, as sign-in and the chooser do. */
    static void signIn(UserProfile user, ArrayList<Attachment> groups) throws Exception {
        // the app keeps items it has shown for the process's life; each test starts afresh
        ItemCache.getInstance().getItemCache().clear();
        // Both the item cache and the list cache are cleared.
        ItemCache.getInstance().getListCache().clear();
        // Uses the server's token, so the app's requests are accepted as this user.
        AccountManager.addAccount(user, TestApp.server.token());
        new AdminGroupsCache(user.getId(), App.getInstance()).saveGroups(groups, null);
        // Saving may finish off this thread. The wait compares counts only; an empty list passes
        // at once.
        Idle.until(() -> AccountManager.loadGroups().size() == groups.size());
        // The account is switched only after its communities can be read back.
        AccountManager.switchAccountInternal(true, false, null);
    }

    /** Starts the app, signs in with the account through its screens and returns the main screen it lands on. */
    static ActivityController<MainActivity> startSignedIn(String login) throws Exception {
        return startSignedIn(login, new Intent(App.getInstance(), MainActivity.class));
    }

    static ActivityController<MainActivity> startSignedIn(String login, Intent intent) throws Exception {
        // setup() runs the activity up to resumed. A signed-out main screen starts the sign-in
        // screen, which signIn(Activity, String) picks up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        signIn(controller.get(), login);
        return controller;
    }

    /**
     * Signs in on the screen the activity opened last, keeps the first community the chooser offers
     * and hands the sign-in result back to the activity.
     */
    static void signIn(Activity opener, String login) throws Exception {
        // The intent the opener started. If it started none, this is null and fillIn cannot build
        // the screen.
        Intent signIn = shadowOf(opener).getNextStartedActivity();
        final AccountManagerActivity screen = fillIn(signIn, login, "sample-pass");
        Intent chooser = Idle.until(() -> shadowOf(screen).getNextStartedActivity());
        WrapperActivity wrapper = choose(chooser);
        // Each activity is built on its own, so results reach the screen that started it only
        // through receiveResult.
        shadowOf(screen).receiveResult(chooser, shadowOf(wrapper).getResultCode(), shadowOf(wrapper).getResultIntent());
        // The result code and intent are read only after the screen has finished.
        Idle.until(() -> screen.isFinishing());
        shadowOf(opener).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The condition holds at once. It is used only for Idle.until's pass over pending work.
        Idle.until(() -> true);
    }

    /** The sign-in screen, filled in and sent. */
    static AccountManagerActivity fillIn(Intent signIn, String login, String password) {
        AccountManagerActivity screen = Robolectric.buildActivity(AccountManagerActivity.class, signIn).setup().get();
        ((EditText) screen.findViewById(R.id.username_edit_text)).setText(login);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
        // Only sends the form; the caller waits for what the sign-in screen starts next.
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    /** The chooser moves the first community the user runs into the connected list; done saves it. */
    static WrapperActivity choose(Intent chooser) throws Exception {
        final WrapperActivity wrapper = Robolectric.buildActivity(WrapperActivity.class, chooser).setup().get();
        final Toolbar toolbar = wrapper.findViewById(R.id.toolbar);
        Idle.until(() -> toolbar.getMenu().findItem(R.id.done) != null);
        Idle.until(() -> wrapper.findViewById(R.id.main_layout) != null);
        // Thread.sleep lets real time pass for work on other threads. later() would only advance
        // the main looper's clock.
        Thread.sleep(500);
        Idle.until(() -> true);
        // Presses done through the toolbar menu, as a user's tap does.
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        Idle.until(() -> wrapper.isFinishing());
        return wrapper;
    }

    // Screens

    static WrapperActivity open(Intent intent) {
        return Robolectric.buildActivity(WrapperActivity.class, intent).setup().get();
    }

    /** The screen of WrapperActivity with the id, as the app's links and entries open it. */
    static WrapperActivity open(int fragmentId, Intent extras) {
        // fragment_id is put after the extras, so a fragment_id in the extras is overridden by the
        // argument.
        return open(new Intent(App.getInstance(), WrapperActivity.class).putExtras(extras).putExtra("fragment_id", fragmentId));
    }

    /** The screen of WrapperActivity (with the id) the activity started last, opened. */
    static WrapperActivity next(Activity from, int fragmentId) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the started screen has another id. If nothing was started, the intent is null.
        assertEquals(fragmentId, intent.getIntExtra("fragment_id", 0));
        return open(intent);
    }

    /** The screen the activity started last, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** What the activity started last, once it has, checked to be the activity of the type. */
    static Intent started(Activity from, Class<? extends Activity> type) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so a second call returns the next
        // one started.
        Intent intent = Idle.until(() -> shadowOf(from).getNextStartedActivity());
        // Screens are matched by class name.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper on for the given time, for the screens' delayed work. */
    static void later(long millis) {
        // Advances the main looper's clock, running the tasks posted for up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Finding views

    /**
     * The shown view whose text is the given one, one on screen first (pages of a pager lie side by
     * side), or null.
     */
    static TextView findText(View root, String text) {
        List<TextView> all = new ArrayList<>();
        collect(root, text, all);
        for (TextView view : all) {
            // A match on screen is returned first. Otherwise the first match in tree order is
            // returned, which may lie off screen, for example on a neighbouring pager page.
            if (view.getGlobalVisibleRect(new Rect())) {
                return view;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /** The shown view of the activity whose text is the given one, if it is on the screen (not off an edge, not on a page beside), or null. */
    static TextView onScreen(Activity activity, String text) {
        TextView view = findText(activity.getWindow().getDecorView(), text);
        // Unlike findText, this drops a match that lies off screen.
        return view != null && view.getGlobalVisibleRect(new Rect()) ? view : null;
    }

    private static void collect(View root, String text, List<TextView> out) {
        // The whole text must match exactly. Views hidden themselves or through an ancestor are
        // skipped.
        if (root instanceof TextView && root.isShown() && text.equals(String.valueOf(((TextView) root).getText()))) {
            out.add((TextView) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), text, out);
            }
        }
    }

    /** The view of the activity that shows the text, once it shows. */
    static TextView shown(Activity activity, String text) throws Exception {
        return Idle.until(() -> findText(activity.getWindow().getDecorView(), text));
    }

    /** The first shown view under root that contains the text, or null. */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the given text, ignoring case, unlike
        // findText's exact match.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The first shown view of the type under root, or null. */
    static <T extends View> T findOf(View root, Class<T> type) {
        // Depth first, parent before children, so the outermost match wins.
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view with the id under root that a user sees: shown and on screen. */
    static View shownView(View root, int id) {
        List<View> all = new ArrayList<>();
        collectIds(root, id, all);
        for (View view : all) {
            if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                return view;
            }
        }
        // Throws instead of returning null, naming the resource id.
        throw new AssertionError("no shown view " + root.getResources().getResourceEntryName(id));
    }

    private static void collectIds(View root, int id, List<View> out) {
        // The root itself can match.
        if (root.getId() == id) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collectIds(((ViewGroup) root).getChildAt(i), id, out);
            }
        }
    }

    /** The row of a list that holds the view. */
    static View rowOf(View view) {
        // Only for views inside a RecyclerView. Above the window's root the parent is not a View
        // and the cast fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list row of the activity that shows the text, once it is drawn. */
    static View row(Activity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each poll runs the looper 20 ms, so a row bound after the data arrives gets drawn.
        return rowOf(Idle.until(() -> {
            // lets the clock run one frame, so that views laid out anew (new adapters, new rows) are drawn
            later(20);
            return findText(root, text);
        }));
    }

    // Tapping

    /** Taps the view, or the row or tab around it that takes the tap. */
    static void click(View view) {
        // Climbs to the nearest ancestor with a click listener. If there is none, the cast fails
        // at the window's root.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the view of the activity that shows the text, once it shows. */
    static void click(Activity activity, String text) throws Exception {
        click(shown(activity, text));
    }

    /** Taps the view of the activity with the id that a user sees. */
    static void click(Activity activity, int id) {
        click(shownView(activity.getWindow().getDecorView(), id));
    }

    /** Holds the view, or the row around it that takes the long tap. */
    static void longClick(View view) {
        while (!view.hasOnLongClickListeners()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }

    /** Picks an item of the screen's menu, in the toolbar that shows it or else the options menu, once it is there. */
    static boolean menuAction(Activity activity, int itemId) throws Exception {
        // A toolbar holding the item wins over the options menu. A null result, with neither
        // present, keeps the wait going.
        Object holder = Idle.until(() -> {
            Toolbar toolbar = toolbarWith(activity.getWindow().getDecorView(), itemId);
            Menu options = shadowOf(activity).getOptionsMenu();
            return toolbar != null ? toolbar : options == null ? null : options.findItem(itemId);
        });
        if (holder instanceof Toolbar) {
            return ((Toolbar) holder).getMenu().performIdentifierAction(itemId, 0);
        }
        // An options-menu item goes straight to onOptionsItemSelected.
        return activity.onOptionsItemSelected((android.view.MenuItem) holder);
    }

    /** Picks an item of the screen's toolbar menu once the menu shows it. */
    static boolean pickShown(Activity activity, int itemId) throws Exception {
        Idle.until(() -> {
            Toolbar toolbar = toolbarWith(activity.getWindow().getDecorView(), itemId);
            // findItem cannot be null here, since toolbarWith only returns a toolbar that holds
            // the item. The wait is for visibility.
            return toolbar != null && toolbar.getMenu().findItem(itemId).isVisible();
        });
        return menuAction(activity, itemId);
    }

    private static Toolbar toolbarWith(View root, int itemId) {
        if (root instanceof Toolbar && ((Toolbar) root).getMenu().findItem(itemId) != null) {
            return (Toolbar) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Toolbar found = toolbarWith(((ViewGroup) root).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the overflow menu of a list row and picks an item, as a user does. */
    static void pick(Activity activity, String rowText, int itemId) throws Exception {
        // The overflow is the row's view with id button. The popup is taken as the latest one
        // shown, so it must be opened right before.
        row(activity, rowText).findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picking a hidden item fails, since a user could not pick it.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        // Calls the popup's listener as a tap on the item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The items a list row's menu shows, as a user opens it. */
    static List<Integer> menuOf(Activity activity, String rowText) throws Exception {
        row(activity, rowText).findViewById(R.id.button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<Integer> shown = new ArrayList<>();
        // Hidden items are left out; order is kept.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getItemId());
            }
        }
        return shown;
    }

    /** Picks the entry of the shown spinner that reads the text, as a user picks it from the list. */
    static void choose(Spinner spinner, String text) {
        assertTrue(spinner.isShown());
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                // Runs the looper for a frame, so selection listeners posted by setSelection are
                // called.
                later(20);
                return;
            }
        }
        // Fails when no entry reads exactly the text.
        fail("no entry " + text);
    }

    /**
     * Types the text into the field of the dialog screen of the type the activity started last, confirms
     * it and hands its result back: what the field held before.
     */
    static String answer(Activity opener, Class<? extends Activity> type, String text) throws Exception {
        Intent intent = started(opener, type);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // The first EditText of the latest alert dialog is the field.
        EditText field = findOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
        // Read before overwriting, since this old value is what the method returns.
        String before = field.getText().toString();
        field.setText(text);
        confirm();
        Idle.until(() -> screen.isFinishing());
        // Handed back only after the screen has finished, so its result is set.
        shadowOf(opener).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return before;
    }

    /** Presses the positive button of the dialog shown last. */
    static AlertDialog confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Acts on the latest dialog, even one shown by an earlier step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    // The stand-in

    /** Asks the stand-in directly with the account's token: its whole answer as text. */
    static String apiAs(String token, String method, String query) throws Exception {
        // The query is appended unencoded after '&', so callers pass it already encoded. An empty
        // query leaves a trailing '&'.
        URL url = new URL(TestApp.server.baseUrl() + method + "?v=5.131&access_token=" + token + "&" + query);
        try (InputStream in = url.openStream()) {
            // The "\\A" delimiter reads the whole body as one token. An empty body throws
            // NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** Asks the stand-in directly, as Anna: its whole answer as text. */
    static String apiText(String method, String query) throws Exception {
        return apiAs(TestApp.server.token(), method, query);
    }

    /** Asks the stand-in directly, as Anna: the "response" of a method. */
    static Object api(String method, String query) throws Exception {
        // Throws if the answer has no "response", as with an error answer.
        return new JSONObject(apiText(method, query)).get("response");
    }

    /** The titles (or texts) of the stand-in's items of a method's answer, one a line. */
    static String titles(String method, String query, String key) throws Exception {
        JSONArray items = ((JSONObject) api(method, query)).getJSONArray("items");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            // optString gives "" for a missing key, so every item adds a line. Two titles give
            // "a\nb\n".
            out.append(items.getJSONObject(i).optString(key)).append('\n');
        }
        return out.toString();
    }

    /** Loads the sample data with the method listed under the given list ("captcha", "validation"). */
    static void listMethod(String list, String method) throws Exception {
        JsonObject root = JsonParser.parseReader(new FileReader(TestApp.SAMPLE_DATA)).getAsJsonObject();
        JsonArray methods = new JsonArray();
        methods.add(method);
        // Replaces the named list with only this method; other lists in the file stay as loaded.
        root.add(list, methods);
        // Writes to a temporary copy, so the sample data file is never changed; the copy is
        // deleted when the JVM exits.
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        try (FileWriter out = new FileWriter(data)) {
            out.write(root.toString());
        }
        TestApp.server.load(data);
    }
}
