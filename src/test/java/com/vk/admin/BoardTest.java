package com.vk.admin;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.vk.admin.activities.WrapperActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import static com.vk.admin.Session.api;
import static com.vk.admin.Session.findText;
import static com.vk.admin.Session.open;
import static com.vk.admin.Session.rowOf;
import static com.vk.admin.Session.signInAsAnna;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The discussion board (survey job 44): the topics of a community (id 54) and a topic (id 57).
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
        final WrapperActivity board = open(54, new Intent().putExtra("owner_id", -10L));
        rowOf(Idle.until(() -> findText(board.getWindow().getDecorView(), "Seed swap"))).performClick();
        Intent intent = shadowOf(board).getNextStartedActivity();
        assertEquals(57, intent.getIntExtra("fragment_id", 0));
        assertEquals(1L, intent.getLongExtra("topic_id", 0));
        return open(intent);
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
        if (ShadowPopupMenu.getLatestPopupMenu() != null) {
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.as_me, 0);
        }
        JSONObject comments = Idle.until(() -> {
            JSONObject t = (JSONObject) api("execute.getTopic", "group_id=10&topic_id=1");
            return t.getJSONObject("comments").getInt("count") == 3 ? t.getJSONObject("comments") : null;
        });
        JSONArray items = comments.getJSONArray("items");
        assertEquals("Sunflowers from me", items.getJSONObject(2).getString("text"));
        assertEquals(1L, items.getJSONObject(2).getLong("from_id"));
    }
}
