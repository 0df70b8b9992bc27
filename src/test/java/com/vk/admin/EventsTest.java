package com.vk.admin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.fragments.GroupNotificationsFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community's events feed: the "updates" tab of the main screen and the event
 * notifications open it; its rows open what they name, and a join request is answered from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class EventsTest {

    @Before
    public void freshStandIn() {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
    }

    // the "updates" tab shows the sample's events and clears its badge; the post's row opens the post
    @Test
    public void updatesTabShowsEventsAndOpensPost() throws Exception {
        final MainActivity main = startSignedIn("anna@example.org").get();
        final View bar = main.findViewById(R.id.bottom_navigation);
        // Before the tab opens, the bottom bar shows the unread badge "3".
        Idle.until(() -> find(bar, "3"));
        click(updatesTab(main));
        Idle.until(() -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT") instanceof GroupNotificationsFragment);
        View feed = main.findViewById(R.id.recycler_view);
        Idle.until(() -> find(feed, "Eva Evans asked to join the community"));
        Idle.until(() -> find(feed, "I have three."));
        Idle.until(() -> find(feed, "Who has tomato seedlings to spare?"));

        // Opening the tab must clear the unread count both in the app and on the server.
        Idle.until(() -> AccountManager.getGroupsManager().getUnreadCount(10, "events") == 0 && find(bar, "3") == null);
        assertEquals(0, ((JSONObject) api("execute.getMainUserData", "group_id=10")).getInt("notifications_count"));

        click(find(feed, "Who has tomato seedlings to spare?"));
        // A post row opens screen 21 with owner -10 and item 2.
        WrapperActivity post = next(main, 21);
        assertEquals(-10L, post.getIntent().getLongExtra("owner_id", 0));
        assertEquals(2L, post.getIntent().getLongExtra("item_id", 0));
    }

    // accepting a join request from the feed lets the user in and takes the request off the feed
    @Test
    public void acceptingJoinRequestFromFeedLetsUserIn() throws Exception {
        final MainActivity main = startSignedIn("anna@example.org").get();
        click(updatesTab(main));
        View row = rowOf(Idle.until(() -> find(main.findViewById(R.id.recycler_view), "Eva Evans")));
        click(find(row, "Accept"));

        // Accepting the request adds id 5 to the server's member list.
        Idle.until(() -> apiText("groups.getMembers", "group_id=10").contains("[1,2,3,4,5]"));
        Idle.until(() -> find(main.findViewById(R.id.recycler_view), "Eva Evans") == null);
        // The accepted request leaves the feed, while the other events stay.
        assertTrue(find(main.findViewById(R.id.recycler_view), "I have three.") != null);
    }

    // with two events of the current community, the notification opens the feed on the main screen
    @Test
    public void eventNotificationOpensFeed() throws Exception {
        startSignedIn("anna@example.org");
        NotificationsTest.push("type", "comment", "title", "Clara Cook", "body", "Seedlings are ready.", "url", "https://vk.com/wall-10_2");
        NotificationsTest.push("type", "comment", "title", "Clara Cook", "body", "And basil too.", "url", "https://vk.com/wall-10_2");
        // This waits until the shown notification points at screen 115; it may not do so after the
        // first push alone.
        Intent open = Idle.until(() -> {
            Intent saved = shadowOf(NotificationsTest.shown().contentIntent).getSavedIntent();
            return saved.getIntExtra("fragment_id", 0) == 115 ? saved : null;
        });
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Starting the saved intent must show the feed itself.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Idle.until(() -> find(main.findViewById(R.id.recycler_view), "Eva Evans asked to join the community"));
    }

    /** The "updates" tab of the main screen's bottom bar (its icon is described by the title). */
    private static View updatesTab(Activity main) throws Exception {
        final View bar = main.findViewById(R.id.bottom_navigation);
        return Idle.until(() -> {
            ArrayList<View> found = new ArrayList<>();
            // The tab is found by its content description and is returned only once it is shown.
            bar.findViewsWithText(found, main.getString(R.string.updates), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return found.isEmpty() || !found.get(0).isShown() ? null : found.get(0);
        });
    }
}
