package com.vk.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.db.AdminGroupsCache;
import com.vk.admin.views.PollAnswerView;

import org.json.JSONArray;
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
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wall jobs (survey jobs 7 to 11) on the screens the app opens for them, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class WallTest {

    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        // Picasso's aar declares this provider in its own manifest, which the build does not merge
        Robolectric.setupContentProvider(PicassoProvider.class);
        signInAsAnna();
    }

    /** Anna (user 1 of the sample data) signed in, running the Garden Club (10) and the City Bakery (20). */
    static void signInAsAnna() throws Exception {
        // the app keeps posts and comments it has shown for the process's life; each test starts afresh
        ItemCache.getInstance().getItemCache().clear();
        ItemCache.getInstance().getListCache().clear();
        AccountManager.addAccount(UserProfile.fromJson(new JSONObject("{\"id\":1,\"first_name\":\"Anna\",\"last_name\":\"Admin\"}")),
                TestApp.server.token());
        ArrayList<Attachment> groups = new ArrayList<Attachment>();
        groups.add(Group.fromJson(new JSONObject("{\"id\":10,\"name\":\"Garden Club\",\"is_admin\":1,\"admin_level\":3}")));
        groups.add(Group.fromJson(new JSONObject("{\"id\":20,\"name\":\"City Bakery\",\"is_admin\":1,\"admin_level\":2}")));
        new AdminGroupsCache(1L, App.getInstance()).saveGroups(groups, null);
        Idle.until(() -> AccountManager.loadGroups().size() == 2);
        AccountManager.switchAccountInternal(true, false, null);
    }

    static WrapperActivity open(Intent intent) {
        return Robolectric.buildActivity(WrapperActivity.class, intent).setup().get();
    }

    static WrapperActivity open(int fragmentId, Intent extras) {
        return open(new Intent(App.getInstance(), WrapperActivity.class).putExtras(extras).putExtra("fragment_id", fragmentId));
    }

    /** The first shown view under root that shows the text. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText())) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T findOf(View root, Class<T> type) {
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

    /** Asks the stand-in directly, as Anna: the "response" of a method. */
    static Object api(String method, String query) throws Exception {
        URL url = new URL(TestApp.server.baseUrl() + method + "?access_token=" + TestApp.server.token() + "&" + query);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).get("response");
        }
    }

    static String wallTexts(long ownerId) throws Exception {
        JSONArray items = ((JSONObject) api("wall.get", "owner_id=" + ownerId)).getJSONArray("items");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            out.append(items.getJSONObject(i).getString("text")).append('\n');
        }
        return out.toString();
    }

    static String commentTexts(long ownerId, long postId) throws Exception {
        JSONArray items = ((JSONObject) api("wall.getComments", "owner_id=" + ownerId + "&post_id=" + postId)).getJSONArray("items");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            out.append(items.getJSONObject(i).getString("text")).append('\n');
        }
        return out.toString();
    }

    /** The stand-in's comment of the post with the text, or null. */
    static JSONObject lastComment(long ownerId, long postId, String text) throws Exception {
        JSONArray items = ((JSONObject) api("wall.getComments", "owner_id=" + ownerId + "&post_id=" + postId)).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("text").equals(text)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The community's wall (id 3) from the sample data. */
    static WrapperActivity wall(long groupId) throws Exception {
        final WrapperActivity activity = open(3, new Intent().putExtra("id", groupId));
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        Idle.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    /** Opens the newest post of the wall as a user does, by its row: the post screen. */
    static WrapperActivity openFirstPost(WrapperActivity wall) throws Exception {
        RecyclerView list = wall.findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(wall).getNextStartedActivity();
        assertEquals(21, intent.getIntExtra("fragment_id", 0));
        final WrapperActivity post = open(intent);
        Idle.until(() -> findOf(post.getWindow().getDecorView(), RecyclerView.class) != null
                && findOf(post.getWindow().getDecorView(), RecyclerView.class).getChildCount() > 1);
        return post;
    }

    /** Clicks the dialog's list item that shows the text. */
    static void clickItem(AlertDialog dialog, String text) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static boolean menuAction(WrapperActivity activity, int itemId) {
        for (int id : new int[]{R.id.toolbar, R.id.toolbar2}) {
            Toolbar toolbar = activity.findViewById(id);
            if (toolbar != null && toolbar.getMenu().findItem(itemId) != null) {
                return toolbar.getMenu().performIdentifierAction(itemId, 0);
            }
        }
        return activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(itemId));
    }

    @Test
    public void wallShowsTheCommunityPosts() throws Exception {
        WrapperActivity activity = wall(10);
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, "Who has tomato seedlings to spare?"));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void newPostFromTheWallIsStoredAndShowsOnTheWall() throws Exception {
        WrapperActivity wall = wall(10);
        wall.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(wall).getNextStartedActivity();
        assertEquals(59, intent.getIntExtra("fragment_id", 0));
        final WrapperActivity editor = open(intent);
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Seed swap on Sunday");
        assertTrue(menuAction(editor, R.id.done));
        Idle.until(() -> wallTexts(-10).contains("Seed swap on Sunday"));

        final WrapperActivity again = wall(10);
        assertNotNull(Idle.until(() -> findText(again.getWindow().getDecorView(), "Seed swap on Sunday")));
    }

    @Test
    public void postScreenShowsThePostWithItsComments() throws Exception {
        WrapperActivity post = openFirstPost(wall(10));
        View root = post.getWindow().getDecorView();
        assertNotNull(findText(root, "Who has tomato seedlings to spare?"));
        assertNotNull(Idle.until(() -> findText(root, "I have three.")));
    }

    @Test
    public void commentWrittenOnThePostScreenIsStored() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        ((EditText) post.findViewById(R.id.edit_text)).setText("Two for me, please");
        post.findViewById(R.id.send_button).performClick();
        // Anna runs the community: she chooses to answer in its name
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.as_admin, 0);
        JSONObject comment = Idle.until(() -> lastComment(-10, 2, "Two for me, please"));
        assertEquals(-10, comment.getLong("from_id"));
    }

    @Test
    public void commentDeletedFromItsMenuLeavesTheStandIn() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        final View root = post.getWindow().getDecorView();
        View row = Idle.until(() -> findText(root, "I have three."));
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), post.getString(R.string.delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !commentTexts(-10, 2).contains("I have three."));
    }

    @Test
    public void likeOnTheWallIsStoredAndTakenBack() throws Exception {
        WrapperActivity wall = wall(10);
        RecyclerView list = wall.findViewById(R.id.recyclerView);
        View likes = list.getChildAt(0).findViewById(R.id.likes_button);
        likes.performClick();
        Idle.until(() -> ((JSONArray) api("wall.getById", "posts=-10_2")).getJSONObject(0).getJSONObject("likes").getInt("user_likes") == 1);
        likes.performClick();
        Idle.until(() -> ((JSONArray) api("wall.getById", "posts=-10_2")).getJSONObject(0).getJSONObject("likes").getInt("user_likes") == 0);
    }

    @Test
    public void postDeletedFromItsScreenLeavesTheWall() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        menuAction(post, R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> post.isFinishing());
        assertTrue(!wallTexts(-10).contains("Who has tomato seedlings to spare?"));
        assertTrue(wallTexts(-10).contains("Welcome to the Garden Club!"));
    }

    @Test
    public void voteInAPollOnTheWallIsCounted() throws Exception {
        WrapperActivity wall = wall(20);
        final View root = wall.getWindow().getDecorView();
        assertNotNull(findText(root, "Bread of the week"));
        View spelt = findText(root, "Spelt");
        while (!(spelt instanceof PollAnswerView)) {
            spelt = (View) spelt.getParent();
        }
        spelt.findViewById(R.id.button).performClick();
        JSONObject poll = Idle.until(() -> {
            JSONObject p = ((JSONArray) api("wall.getById", "posts=-20_3")).getJSONObject(0).getJSONArray("attachments").getJSONObject(0).getJSONObject("poll");
            return p.getJSONArray("answers").getJSONObject(1).getJSONArray("voters").length() == 1 ? p : null;
        });
        assertEquals(1, poll.getJSONArray("answers").getJSONObject(1).getJSONArray("voters").getInt(0));
    }
}
