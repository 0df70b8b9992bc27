/*
 * Board screens are opened by fragment id: fragment 54 with owner_id -10 shows the topics of group
 * 10, and fragment 57 shows a topic. openTopic checks the intent the board starts before opening
 * the topic it names. page() waits for the page selector's number and the page's first comment,
 * then drags the list so the selector shows again. Topics of 44 or 45 comments are built through
 * the api helper, so paging runs in steps of 20: pages start at comments 1, 21 and 41. Replies and
 * new topics are checked both on screen and in what the server stores.
 */
package com.vk.admin;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.activities.dialogs.TopicCreatorActivity;
import com.vk.admin.activities.dialogs.TopicPageSelectorActivity;
import com.vk.admin.api.model.feed.LinkAction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static com.vk.admin.Session.answer;
import static com.vk.admin.Session.api;
import static com.vk.admin.Session.click;
import static com.vk.admin.Session.findText;
import static com.vk.admin.Session.next;
import static com.vk.admin.Session.open;
import static com.vk.admin.Session.rowOf;
import static com.vk.admin.Session.shownView;
import static com.vk.admin.Session.signInAsAnna;
import static com.vk.admin.Session.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The discussion board: the topics of a community (id 54) and a topic (id 57).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class BoardTest {

    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10, 20);
    }

    /** The board of the Garden Club as a board link opens it; its topic opened by a click on its row. */
    static WrapperActivity openTopic() throws Exception {
        return openTopic("Seed swap", 1);
    }

    static WrapperActivity openTopic(String title, long id) throws Exception {
        // owner_id -10 pairs with group_id=10 in the API calls below.
        final WrapperActivity board = open(54, new Intent().putExtra("owner_id", -10L));
        // Waits until the title shows anywhere on the board, then clicks the row that holds it.
        rowOf(Idle.until(() -> findText(board.getWindow().getDecorView(), title))).performClick();
        // The row click must start fragment 57 with the expected topic id before the topic is
        // opened from that intent.
        Intent intent = shadowOf(board).getNextStartedActivity();
        assertEquals(57, intent.getIntExtra("fragment_id", 0));
        assertEquals(id, intent.getLongExtra("topic_id", 0));
        return open(intent);
    }

    /**
     * The page selector's number once it reads the page, with the page's first comment on the
     * screen; a touch on the list brings the selector up, as it fades out after two idle seconds.
     */
    static Button page(WrapperActivity topic, String page, String firstComment) throws Exception {
        Button number = topic.findViewById(R.id.go_new_page);
        // The number changes once the page is read; then the page's first comment must also be on
        // screen.
        Idle.until(() -> number.getText().toString().equals(page));
        assertNotNull(Idle.until(() -> findText(topic.getWindow().getDecorView(), firstComment)));
        View list = topic.findViewById(R.id.recyclerView);
        // A downward drag of 100 px over 20 ms counts as a touch on the list, which brings the
        // faded selector back so the button is shown.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(number.isShown());
        return number;
    }

    @Test
    public void topicOpensFromTheBoardWithItsComments() throws Exception {
        final WrapperActivity topic = openTopic();
        final View root = topic.getWindow().getDecorView();
        assertNotNull(Idle.until(() -> findText(root, "Bring your spare seeds here.")));
        assertNotNull(findText(root, "I bring marigolds."));
    }

    @Test
    public void replyInATopicIsStored() throws Exception {
        final WrapperActivity topic = openTopic();
        final View root = topic.getWindow().getDecorView();
        Idle.until(() -> findText(root, "I bring marigolds."));
        ((EditText) topic.findViewById(R.id.edit_text)).setText("Sunflowers from me");
        topic.findViewById(R.id.send_button).performClick();
        // The author popup may not appear; when it does, posting as oneself is chosen.
        if (ShadowPopupMenu.getLatestPopupMenu() != null) {
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.as_me, 0);
        }
        JSONObject comments = Idle.until(() -> {
            JSONObject t = (JSONObject) api("execute.getTopic", "group_id=10&topic_id=1");
            // Returning null until the third comment is stored keeps Idle.until polling.
            return t.getJSONObject("comments").getInt("count") == 3 ? t.getJSONObject("comments") : null;
        });
        JSONArray items = comments.getJSONArray("items");
        // Index 2 is the third comment, the reply, stored with from_id 1.
        assertEquals("Sunflowers from me", items.getJSONObject(2).getString("text"));
        assertEquals(1L, items.getJSONObject(2).getLong("from_id"));
    }

    /** A topic of 45 comments, three pages, opened from the board. */
    static WrapperActivity longTopic() throws Exception {
        // The new topic gets id 2 and Comment 1; 44 more comments make 45, that is pages 1 to 20,
        // 21 to 40 and 41 to 45.
        api("board.addTopic", "group_id=10&title=Meeting+times&text=Comment+1");
        for (int i = 2; i <= 45; i++) {
            api("board.createComment", "group_id=10&topic_id=2&message=Comment+" + i);
        }
        return openTopic("Meeting times", 2);
    }

    @Test
    public void longTopicPagesWithTheRightLabel() throws Exception {
        WrapperActivity topic = longTopic();
        page(topic, "1", "Comment 1");
        // the toolbar's title
        assertTrue(findText(topic.getWindow().getDecorView(), "Meeting times").getParent() instanceof Toolbar);
        // On the first page the previous-page button is hidden.
        assertFalse(topic.findViewById(R.id.go_prev_page).isShown());

        click(topic, R.id.go_next_page);
        page(topic, "2", "Comment 21");
        click(topic, R.id.go_last_page);
        page(topic, "3", "Comment 41");
        // On the last page, next and last are hidden.
        assertFalse(topic.findViewById(R.id.go_next_page).isShown());
        assertFalse(topic.findViewById(R.id.go_last_page).isShown());
        click(topic, R.id.go_prev_page);
        // Clicking the page number opens the page selector, which is answered with page 1.
        page(topic, "2", "Comment 21").performClick();

        answer(topic, TopicPageSelectorActivity.class, "1");
        page(topic, "1", "Comment 1");
    }

    /** A link to a topic's last post opens the topic at its end, which reads as its last page (41 to 44 at a phone's size). */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void linkToTheLastPostOfALongTopicOpensItsLastPage() throws Exception {
        // 44 comments in all, so the last page holds comments 41 to 44.
        api("board.addTopic", "group_id=10&title=Meeting+times&text=Comment+1");
        for (int i = 2; i <= 44; i++) {
            api("board.createComment", "group_id=10&topic_id=2&message=Comment+" + i);
        }
        // The id of the topic's last comment goes into the link's post parameter.
        long last = ((JSONObject) api("execute.getTopic", "group_id=10&topic_id=2")).getLong("last_comment_id");
        WrapperActivity topic = open(LinkAction.getIntent(App.getInstance(), "https://vk.com/topic-10_2?post=" + last));
        page(topic, "3", "Comment 44");
    }

    /** On a middle page every page button fits a phone's width. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void middlePageShowsEveryPageButton() throws Exception {
        WrapperActivity topic = longTopic();
        page(topic, "1", "Comment 1");
        click(topic, R.id.go_next_page);
        page(topic, "2", "Comment 21");
        for (int button : new int[]{R.id.go_first_page, R.id.go_prev_page, R.id.go_next_page, R.id.go_last_page}) {
            // Each of the four buttons must be shown at a 360dp width.
            shownView(topic.getWindow().getDecorView(), button);
        }
    }

    @Test
    public void newTopicShowsItsFirstPost() throws Exception {
        WrapperActivity board = open(54, new Intent().putExtra("owner_id", -10L));
        Idle.until(() -> findText(board.getWindow().getDecorView(), "Seed swap"));
        click(board, R.id.fab);
        // The floating button opens the topic creator, which is answered with the title; the board
        // then starts fragment 57 for the new topic.
        answer(board, TopicCreatorActivity.class, "Plant swap");
        WrapperActivity topic = next(board, 57);
        ((EditText) topic.findViewById(R.id.edit_text)).setText("Bring cuttings on Sunday.");
        click(topic, R.id.send_button);
        // Unlike the reply test, this popup is always expected, so a missing one makes this line
        // fail.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.as_me, 0);
        View root = topic.getWindow().getDecorView();
        Idle.until(() -> {
            TextView post = findText(root, "Bring cuttings on Sunday.");
            // The typed text also sits in the edit field, so only a visible non-edit view holding
            // it counts as the posted first post.
            return post != null && !(post instanceof EditText) && post.getGlobalVisibleRect(new Rect());
        });
        // The new title must also be stored among the group's topics on the server.
        assertTrue(titles("board.getTopics", "group_id=10", "title").contains("Plant swap"));
    }
}
