package com.vk.admin;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.ListView;

import com.vk.admin.activities.AboutActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.PrefsActivity;
import com.vk.admin.activities.UpdatesServerFCMSettingsActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.VkApi;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.fragments.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import apiserver.NotificationHandlers;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings jobs: the settings screen and its entries, the
 * preference screens, and the push events kept by the updates server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsTest {

    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10, 20);
    }

    @After
    public void backToStandIn() {
        VkApi.baseUrl = TestApp.server.baseUrl();
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class)).setup().get();
    }

    /** Taps the row of a preference screen that shows the title. */
    static void tapPreference(PrefsActivity prefs, int title) throws Exception {
        ListView list = Idle.until(() -> (ListView) prefs.findViewById(android.R.id.list));
        // find may return a text view inside the row rather than the row itself.
        View row = Idle.until(() -> find(list, prefs.getString(title)));
        // Climbs to the list's direct child, so the item click is made with the row view and its
        // own position.
        while (row.getParent() != list)
            row = (View) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    // the drawer's settings button opens the settings screen; its entries open the
    // communities' notifications, the system's channel settings and the about screen
    @Test
    public void settingsScreenOpensItsEntries() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.settings_button).performClick();
        // The settings button swaps the fragment tagged "FRAGMENT", and the swap may land a little
        // later, so the test waits for it.
        Idle.until(() -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT") instanceof SettingsFragment);
        View content = main.findViewById(R.id.container);

        click(Idle.until(() -> find(content, main.getString(R.string.communities_notifications))));
        Intent communities = started(main, WrapperActivity.class);
        assertEquals(114, communities.getIntExtra("fragment_id", 0));

        click(find(content, main.getString(R.string.notification_settings)));
        Intent channel = Idle.until(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        // Besides naming the app's channel, the channel must exist in the NotificationManager, or
        // the system screen would have nothing to show.
        assertEquals("vk_admin_notifications", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertNotNull(((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("vk_admin_notifications"));

        click(find(content, main.getString(R.string.about_app)));
        // next waits for the started intent, checks it names AboutActivity, and builds that
        // screen.
        AboutActivity about = next(main, AboutActivity.class);
        assertNotNull(find(about.findViewById(android.R.id.content), about.getString(R.string.app_name)));
    }

    // a new API address typed into the developer preferences is the one the app calls from then on
    @Test
    public void devPreferenceVkServerTakesEffect() throws Exception {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class,
                new Intent(App.getInstance(), PrefsActivity.class).putExtra("dev", true)).setup().get();
        tapPreference(prefs, R.string.pref_vk_server);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String elsewhere = TestApp.server.baseUrl().replace("127.0.0.1", "localhost");
        ((android.widget.EditText) dialog.findViewById(android.R.id.edit)).setText(elsewhere);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the preference's change handling run before VkApi.baseUrl is read.
        Idle.until(() -> true);
        assertEquals(elsewhere, VkApi.baseUrl);
        assertEquals(elsewhere, PreferenceManager.getDefaultSharedPreferences(prefs).getString("vk_server", null));
    }

    // the screen chosen under "open at startup" is the one the app starts on
    @Test
    public void openAtStartupChoosesFirstScreen() throws Exception {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, new Intent(App.getInstance(), PrefsActivity.class)).setup().get();
        tapPreference(prefs, R.string.pref_open_at_startup);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 of the list dialog is the dialogs screen; its entry value is set next.
        assertEquals(prefs.getString(R.string.dialogs), String.valueOf(dialog.getListView().getAdapter().getItem(1)));
        // what the list dialog does with the choice (its item click does not reach the preference under Robolectric)
        ListPreference open = (ListPreference) ((PreferenceFragment) prefs.getFragmentManager().findFragmentById(R.id.prefs_container)).findPreference("open_at_startup");
        // Setting the value on the ListPreference itself stores entry value 1 in the default
        // shared preferences, as the assertion below checks.
        open.setValue(open.getEntryValues()[1].toString());
        assertEquals("62", PreferenceManager.getDefaultSharedPreferences(prefs).getString("open_at_startup", null));

        // The new main screen reads "open_at_startup" on setup and shows the fragment for the
        // stored value.
        MainActivity main = main();
        Idle.until(() -> true);
        assertEquals(DialogsListFragment.class, main.getSupportFragmentManager().findFragmentByTag("FRAGMENT").getClass());
    }

    /** Asks the updates server stand-in directly, with the device data the app sends. */
    static String updates(String method, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(NotificationHandlers.serve(TestApp.server) + method).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("access_token=" + TestApp.server.token() + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // The "\A" delimiter makes Scanner return the whole body as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * The group id goes in as a long extra, for community 10.
     */
    static UpdatesServerFCMSettingsActivity openEvents() {
        return Robolectric.buildActivity(UpdatesServerFCMSettingsActivity.class,
                new Intent(App.getInstance(), UpdatesServerFCMSettingsActivity.class).putExtra("group_id", 10L)).setup().get();
    }

    // the community's push events are read from the updates server, saved back in checkbox
    // order, and switched off from the menu
    @Test
    public void pushEventsLoadSaveAndDisable() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("updates_server", NotificationHandlers.serve(TestApp.server)).commit();
        // the host's part: every device has an id
        Settings.Secure.putString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Left without its closing brace so each call can append its own fields or just "}".
        String device = "{\"group_id\":10,\"device_id\":\"device-1\"";
        // Seeds the server so the screen has events to load: group_join and wall_reply_new tick
        // the joined and new comments boxes.
        updates("updates.setEvents", device + ",\"events\":\"group_join,wall_reply_new\"}");

        UpdatesServerFCMSettingsActivity screen = openEvents();
        AppCompatCheckBox joined = screen.findViewById(R.id.joined);
        Idle.until(() -> joined.isChecked() && ((AppCompatCheckBox) screen.findViewById(R.id.new_comments)).isChecked());
        assertFalse(((AppCompatCheckBox) screen.findViewById(R.id.new_photos)).isChecked());

        ((AppCompatCheckBox) screen.findViewById(R.id.new_photos)).setChecked(true);
        joined.setChecked(false);
        // Saving finishes the screen at once while the request goes out on its own, so the stored
        // events are polled for below.
        screen.findViewById(R.id.button).performClick();
        assertTrue(screen.isFinishing());
        // Ticking new_photos and clearing joined gives photo_new then wall_reply_new, in checkbox
        // order rather than the seeded order.
        Idle.until(() -> updates("updates.getEvents", device + "}").equals("{\"settings\":[\"photo_new\",\"wall_reply_new\"]}"));

        UpdatesServerFCMSettingsActivity again = openEvents();
        Idle.until(() -> ((AppCompatCheckBox) again.findViewById(R.id.new_photos)).isChecked());
        // The notifications menu item asks for confirmation before switching off the community's
        // events.
        shadowOf(again).clickMenuItem(R.id.notifications);
        confirm();
        // After the switch-off the server keeps an empty event list for the device.
        Idle.until(() -> updates("updates.getEvents", device + "}").equals("{\"settings\":[]}"));
        assertTrue(updates("updates.disable", device + "}").contains("\"error_code\":100"));
    }
}
