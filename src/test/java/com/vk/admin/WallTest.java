package com.vk.admin;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.admin.activities.RepostWallActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.VkApi;
import com.vk.admin.utils.LinkSpan;
import com.vk.admin.views.PollAnswerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wall jobs (survey jobs 7 to 15) on the screens the app opens for them, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class WallTest {

    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10, 20);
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
        final WrapperActivity post = next(wall, 21);
        Idle.until(() -> findOf(post.getWindow().getDecorView(), RecyclerView.class) != null
                && findOf(post.getWindow().getDecorView(), RecyclerView.class).getChildCount() > 1);
        return post;
    }

    /** Opens the post of the wall whose text contains the words, by its row: the post screen. */
    static WrapperActivity openPost(WrapperActivity wall, String words) throws Exception {
        View root = wall.getWindow().getDecorView();
        rowOf(Idle.until(() -> find(root, words))).performClick();
        final WrapperActivity post = next(wall, 21);
        Idle.until(() -> find(post.getWindow().getDecorView(), words) != null);
        return post;
    }

    /** The window of the bottom sheet the activity shows under the tag, once it shows. */
    static View sheet(WrapperActivity activity, String tag) throws Exception {
        return Idle.until(() -> ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView());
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
        final WrapperActivity editor = next(wall, 59);
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Seed swap on Sunday");
        assertTrue(menuAction(editor, R.id.done));
        Idle.until(() -> titles("wall.get", "owner_id=-10", "text").contains("Seed swap on Sunday"));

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
        rowOf(Idle.until(() -> findText(root, "I have three."))).performClick();
        clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), post.getString(R.string.delete));
        confirm();
        Idle.until(() -> !titles("wall.getComments", "owner_id=-10&post_id=2", "text").contains("I have three."));
    }

    @Test
    public void likeOnTheWallIsStoredAndTakenBack() throws Exception {
        WrapperActivity wall = wall(10);
        RecyclerView list = wall.findViewById(R.id.recyclerView);
        View likes = list.getChildAt(0).findViewById(R.id.likes_button);
        likes.performClick();
        Idle.until(() -> ((JSONArray) api("wall.getById", "posts=-10_2")).getJSONObject(0).getJSONObject("likes").getInt("user_likes") == 1);
        // A tap while the like request is still in flight is dropped: wait until the app has its answer.
        Idle.until(() -> VkApi.getRequest("wall_-10_2_likes") == null);
        likes.performClick();
        Idle.until(() -> ((JSONArray) api("wall.getById", "posts=-10_2")).getJSONObject(0).getJSONObject("likes").getInt("user_likes") == 0);
    }

    @Test
    public void postDeletedFromItsScreenLeavesTheWall() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        menuAction(post, R.id.delete);
        confirm();
        Idle.until(() -> post.isFinishing());
        assertTrue(!titles("wall.get", "owner_id=-10", "text").contains("Who has tomato seedlings to spare?"));
        assertTrue(titles("wall.get", "owner_id=-10", "text").contains("Welcome to the Garden Club!"));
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

    @Test
    public void pollMadeInThePostEditorIsPostedWithIt() throws Exception {
        WrapperActivity wall = wall(10);
        wall.findViewById(R.id.fab).performClick();
        final WrapperActivity editor = next(wall, 59);
        editor.findViewById(R.id.attach).performClick();
        View sheet = sheet(editor, "dialog");
        click(Idle.until(() -> findText(sheet, editor.getString(R.string.poll))));
        Intent request = started(editor, WrapperActivity.class);
        final WrapperActivity creator = open(request);
        ((EditText) creator.findViewById(R.id.title)).setText("Meeting day?");
        ViewGroup answers = creator.findViewById(R.id.answers_layout);
        findOf(answers.getChildAt(0), EditText.class).setText("Tuesday");
        findOf(answers.getChildAt(1), EditText.class).setText("Thursday");
        menuAction(creator, R.id.done);
        Idle.until(() -> creator.isFinishing());
        shadowOf(editor).receiveResult(request, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Vote for the meeting day");
        assertTrue(menuAction(editor, R.id.done));
        JSONObject post = Idle.until(() -> {
            JSONObject p = ((JSONObject) api("wall.get", "owner_id=-10")).getJSONArray("items").getJSONObject(0);
            return p.getString("text").equals("Vote for the meeting day") ? p : null;
        });
        JSONObject attached = post.getJSONArray("attachments").getJSONObject(0).getJSONObject("poll");
        JSONObject poll = (JSONObject) api("polls.getById", "owner_id=-10&poll_id=" + attached.getLong("id"));
        assertEquals("Meeting day?", poll.getString("question"));
        assertEquals("Thursday", poll.getJSONArray("answers").getJSONObject(1).getString("text"));
    }

    @Test
    public void likersOfAPostAreListed() throws Exception {
        WrapperActivity post = openPost(wall(10), "Welcome to the Garden Club!");
        Idle.until(() -> post.findViewById(R.id.likes_avatars_layout).isShown());
        post.findViewById(R.id.likes_avatars_layout).performClick();
        WrapperActivity liked = next(post, 2);
        assertNotNull(shown(liked, "Boris Baker"));
        assertNotNull(shown(liked, "Clara Cook"));
    }

    @Test
    public void postReportedFromItsMenuIsSent() throws Exception {
        WrapperActivity post = openFirstPost(wall(10));
        menuAction(post, R.id.claim);
        confirm();
        Idle.until(() -> post.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void postSharedToTheWallIsRepostedThere() throws Exception {
        WrapperActivity post = openFirstPost(wall(10));
        post.findViewById(R.id.repost_button).performClick();
        View sheet = sheet(post, "share_dialog");
        click(Idle.until(() -> findText(sheet, post.getString(R.string.wall))));
        WrapperActivity editor = next(post, RepostWallActivity.class);
        assertTrue(menuAction(editor, R.id.done));
        JSONObject repost = Idle.until(() -> {
            JSONArray items = ((JSONObject) api("wall.get", "owner_id=1")).getJSONArray("items");
            return items.getJSONObject(0).has("attachments") ? items.getJSONObject(0) : null;
        });
        JSONObject shared = repost.getJSONArray("attachments").getJSONObject(0);
        assertEquals("wall", shared.getString("type"));
        assertEquals(2, shared.getJSONObject("wall").getLong("id"));
    }

    @Test
    public void linksInAPostOpenTheirScreenOrTheBrowser() throws Exception {
        WrapperActivity post = openPost(wall(10), "Welcome to the Garden Club!");
        TextView text = (TextView) find(post.getWindow().getDecorView(), "Welcome to the Garden Club!");
        LinkSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class);
        links[0].onClick(text);
        WrapperActivity linked = next(post, 21);
        assertNotNull(Idle.until(() -> find(linked.getWindow().getDecorView(), "Who has tomato seedlings to spare?")));
        links[1].onClick(text);
        Intent browser = Idle.until(() -> shadowOf(post).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://seeds.example.org/catalog"), browser.getData());
    }
}
