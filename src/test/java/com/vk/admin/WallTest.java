/*
 * Drives the app's wall features end to end under Robolectric, on a tall screen unless a test sets
 * its own size. Each test starts from the sample data loaded into the test server, signed in as
 * Anna. It acts through the real screens by tapping rows, menus, sheets and link spans, then
 * checks the outcome on screen and in the server's answers to API calls. The static helpers open a
 * community wall, a post screen or the post editor's attach sheet, and each waits with Idle.until
 * for the screen to be ready. Screens started for a result are driven by hand: the test opens the
 * started intent, then passes the result back with receiveResult.
 */
package com.vk.admin;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spanned;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vk.admin.activities.RepostWallActivity;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.AttachmentItem;
import com.vk.admin.utils.AttachmentsLayoutBuilder;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.LinkSpan;
import com.vk.admin.views.CollageView;
import com.vk.admin.views.PollAnswerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wall jobs on the screens the app opens for them, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class WallTest {

    /**
     * Runs before each test: the server state is reloaded from the sample file first, so no test
     * sees changes another test made.
     */
    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10, 20);
    }

    /**
     * Reuses MessagesTest's teardown after each test, so long polls started by one test do not
     * keep running into the next.
     */
    @After
    public void stopLongPolls() {
        new MessagesTest().stopLongPolls();
    }

    /** The community's wall (id 3) from the sample data. */
    static WrapperActivity wall(long groupId) throws Exception {
        // Returns as soon as the list has an adapter and at least one laid-out row. Callers can
        // then look up rows straight away.
        final WrapperActivity activity = open(3, new Intent().putExtra("id", groupId));
        final RecyclerView list = activity.findViewById(R.id.recyclerView);
        Idle.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    /** Opens the newest post of the wall as a user does, by its row: the post screen. */
    static WrapperActivity openFirstPost(WrapperActivity wall) throws Exception {
        // Child 0 is the topmost laid-out row, which is the newest post as long as the list has
        // not been scrolled.
        RecyclerView list = wall.findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        final WrapperActivity post = next(wall, 21);
        // The post screen counts as loaded only when its list has more than one row, so the post's
        // own header alone does not end the wait.
        Idle.until(() -> findOf(post.getWindow().getDecorView(), RecyclerView.class) != null
                && findOf(post.getWindow().getDecorView(), RecyclerView.class).getChildCount() > 1);
        return post;
    }

    /** Opens the post of the wall whose text contains the words, by its row: the post screen. */
    static WrapperActivity openPost(WrapperActivity wall, String words) throws Exception {
        View root = wall.getWindow().getDecorView();
        // The text may not be bound yet, so the lookup is retried until it is found. The tap then
        // goes to the row that holds the text, not to the text view itself.
        rowOf(Idle.until(() -> find(root, words))).performClick();
        final WrapperActivity post = next(wall, 21);
        Idle.until(() -> find(post.getWindow().getDecorView(), words) != null);
        return post;
    }

    /** The window of the bottom sheet the activity shows under the tag, once it shows. */
    static View sheet(WrapperActivity activity, String tag) throws Exception {
        // The fragment is looked up by its tag again on each try, so a sheet added some time after
        // the tap is still found.
        return Idle.until(() -> ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView());
    }

    /** The post editor opened by the Garden Club wall's new-post button, with its attach sheet shown. */
    static WrapperActivity editorWithAttachSheet() throws Exception {
        // Community 10 is the Garden Club. The editor screen is expected to open right after the
        // button tap.
        WrapperActivity wall = wall(10);
        wall.findViewById(R.id.fab).performClick();
        WrapperActivity editor = next(wall, 59);
        editor.findViewById(R.id.attach).performClick();
        // Waits for the "dialog" sheet, so callers can look for its buttons at once.
        sheet(editor, "dialog");
        return editor;
    }

    /** Taps the attach sheet's button with the title, once it is on screen: the request of the screen it starts. */
    static Intent attach(WrapperActivity editor, int title) throws Exception {
        View sheet = sheet(editor, "dialog");
        click(Idle.until(() -> {
            TextView button = findText(sheet, editor.getString(title));
            // getGlobalVisibleRect is false while the button is off screen. The wait therefore
            // goes on until the button is both found and at least partly visible.
            return button != null && button.getGlobalVisibleRect(new Rect()) ? button : null;
        }));
        // Returns the intent the tap started, so the test can open that screen and later hand its
        // result back to the editor.
        return started(editor, WrapperActivity.class);
    }

    /** Posts the editor's post with the text: the post as the Garden Club's wall then answers it. */
    static JSONObject posted(WrapperActivity editor, String text) throws Exception {
        ((EditText) editor.findViewById(R.id.edit_text)).setText(text);
        // menuAction must report the done action as handled; otherwise no post is sent and the
        // wait below could never end.
        assertTrue(menuAction(editor, R.id.done));
        // Item 0 of wall.get is taken as the newest post. The wait ends once its text matches,
        // which tells the new post apart from older ones.
        return Idle.until(() -> {
            JSONObject p = ((JSONObject) api("wall.get", "owner_id=-10")).getJSONArray("items").getJSONObject(0);
            return p.getString("text").equals(text) ? p : null;
        });
    }

    /** Clicks the dialog's list item that shows the text. */
    static void clickItem(AlertDialog dialog, String text) {
        // Each adapter item is compared as text with String.valueOf, so plain string items and
        // CharSequence titles both match.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Passes the index as both position and id, with no row view. The dialog's item
                // listener gets the same position a tap would give it.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // An absent item fails the test and names the text that was missing.
        throw new AssertionError("no item " + text);
    }

    @Test
    public void wallShowsTheCommunityPosts() throws Exception {
        // Community 10's wall in the sample data has two posts, and the assertion below expects
        // exactly two rows, with no extra header or footer row.
        WrapperActivity activity = wall(10);
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, "Who has tomato seedlings to spare?"));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void newPostFromTheWallIsStoredAndShowsOnTheWall() throws Exception {
        WrapperActivity wall = wall(10);
        // The floating button on the community wall opens the post editor.
        click(wall, R.id.fab);
        final WrapperActivity editor = next(wall, 59);
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Seed swap on Sunday");
        assertTrue(menuAction(editor, R.id.done));
        // The post is checked in the server's wall.get answer, not on screen, so the test shows
        // the post was stored.
        Idle.until(() -> titles("wall.get", "owner_id=-10", "text").contains("Seed swap on Sunday"));
        // not scheduled (publish_date=0): published at once
        assertEquals("post", ((JSONObject) api("wall.get", "owner_id=-10")).getJSONArray("items").getJSONObject(0).getString("post_type"));

        // A freshly opened wall must load the new post from the server as well.
        final WrapperActivity again = wall(10);
        assertNotNull(Idle.until(() -> findText(again.getWindow().getDecorView(), "Seed swap on Sunday")));
    }

    @Test
    public void likeFromTheWallRowIsStoredAndTakenBack() throws Exception {
        WrapperActivity wall = wall(10);
        // Posts are addressed as owner_post, so "-10_2" is post 2 of the Garden Club (owner -10).
        View likes = shownView(row(wall, "Who has tomato seedlings to spare?"), R.id.likes_button);
        likes.performClick();
        // user_likes 1 on wall.getById means the first tap stored the like.
        Idle.until(() -> ((JSONArray) api("wall.getById", "posts=-10_2")).getJSONObject(0).getJSONObject("likes").getInt("user_likes") == 1);
        // A tap while the like request is still in flight is dropped: wait until the app has its answer.
        Idle.until(() -> VkApi.getRequest("wall_-10_2_likes") == null);
        likes.performClick();
        // The second tap on the same button takes the like back, so user_likes returns to 0.
        Idle.until(() -> ((JSONArray) api("wall.getById", "posts=-10_2")).getJSONObject(0).getJSONObject("likes").getInt("user_likes") == 0);
    }

    @Test
    public void postDeletedFromItsRowMenuLeavesTheWall() throws Exception {
        final WrapperActivity wall = wall(10);
        // The overflow button of the post's row opens a PopupMenu, which the shadow can fetch as
        // the latest one.
        shownView(row(wall, "Who has tomato seedlings to spare?"), R.id.overflow_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // the post menu's items for a plain post that a manager of level 3 sees
        assertTrue(popup.getMenu().findItem(R.id.delete).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.publish_now).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.go_to_photos).isVisible());
        // Calls the popup's click listener directly with the delete item, the same path a tap on
        // that item takes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete));
        confirm();
        // The row must leave the screen first; the check after that confirms the server no longer
        // lists the post.
        Idle.until(() -> findText(wall.getWindow().getDecorView(), "Who has tomato seedlings to spare?") == null);
        assertFalse(titles("wall.get", "owner_id=-10", "text").contains("Who has tomato seedlings to spare?"));
    }

    // the stand-in refuses the delete (the user is now only a moderator of the community): the post stays
    @Test
    public void postWhoseDeleteIsRefusedStaysOnTheWall() throws Exception {
        final WrapperActivity wall = wall(10);
        shownView(row(wall, "Who has tomato seedlings to spare?"), R.id.overflow_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.delete));
        // The user's manager level is lowered after the menu was built with delete in it, but
        // before the delete is confirmed. So only the server's answer decides the outcome.
        TestApp.server.state().group(10).getAsJsonObject("managers").addProperty("1", 1);
        confirm();
        // Waits until no delete request is pending under this key, that is, until the app has
        // handled the refusal.
        Idle.until(() -> VkApi.getRequest("delete_wall_item_2_-10") == null);
        later(0);
        assertNotNull(findText(wall.getWindow().getDecorView(), "Who has tomato seedlings to spare?"));
    }

    @Test
    public void postScreenShowsThePostAndTakesItsLike() throws Exception {
        WrapperActivity post = openFirstPost(wall(10));
        View root = post.getWindow().getDecorView();
        View header = rowOf(findText(root, "Who has tomato seedlings to spare?"));
        // The post header must be as wide as its parent, so it fills the list's width.
        assertEquals(((View) header.getParent()).getWidth(), header.getWidth());
        assertNotNull(shownView(header, R.id.name_text_view));
        assertNotNull(Idle.until(() -> findText(root, "I have three.")));
        // The go-back view stays hidden when the post screen was opened from the wall.
        assertFalse(post.findViewById(R.id.go_back_view).isShown());
        shownView(header, R.id.likes_button).performClick();
        // A like on the post screen reaches the same server record as a like from the wall row.
        Idle.until(() -> ((JSONArray) api("wall.getById", "posts=-10_2")).getJSONObject(0).getJSONObject("likes").getInt("user_likes") == 1);
    }

    @Test
    public void replyWrittenOnThePostScreenIsStored() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        // The reply button on Dmitri's comment fills the answer target shown above the input
        // field.
        shownView(row(post, "I have three."), R.id.reply_button).performClick();
        assertNotNull(shown(post, "Answer to Dmitri Dunn"));
        ((EditText) post.findViewById(R.id.edit_text)).append("two for me, please");
        post.findViewById(R.id.send_button).performClick();
        // Anna runs the community: she chooses to answer in its name
        Menu senders = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The sender menu offers Anna's own name as one choice; as_admin then sends in the
        // community's name.
        assertEquals("Send as Anna Admin", String.valueOf(senders.findItem(R.id.as_me).getTitle()));
        senders.performIdentifierAction(R.id.as_admin, 0);
        JSONObject comment = Idle.until(() -> {
            // Comments are taken in order with the newest last, so the last item is checked for
            // the reply's text.
            JSONArray items = ((JSONObject) api("wall.getComments", "owner_id=-10&post_id=2")).getJSONArray("items");
            JSONObject last = items.getJSONObject(items.length() - 1);
            return last.getString("text").contains("two for me, please") ? last : null;
        });
        // A comment sent as admin carries the community's negative id as its author, and it points
        // to comment 1, the one answered.
        assertEquals(-10, comment.getLong("from_id"));
        assertEquals(1, comment.getLong("reply_to_comment"));
    }

    // a comment whose send failed goes again from its menu, under the name it was written in
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void failedCommentIsSentAgainFromItsMenu() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        // Taking post 2 out of the server state makes the comment request fail. The test then
        // waits for the app's sending-error toast.
        JsonObject stored = TestApp.server.state().owned("posts", -10, 2);
        TestApp.server.state().list("posts").remove(stored);
        ((EditText) post.findViewById(R.id.edit_text)).append("one for me");
        click(post, R.id.send_button);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.as_me, 0);
        Idle.until(() -> post.getString(R.string.error_white_sending_comment).equals(ShadowToast.getTextOfLatestToast()));
        // The post is restored before the retry, so the second attempt can succeed.
        TestApp.server.state().list("posts").add(stored);
        RecyclerView list = findOf(post.getWindow().getDecorView(), RecyclerView.class);
        // The failed comment sits at the end of the list; scrolling there makes its row exist, so
        // it can be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        click(row(post, "one for me"));
        clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), post.getString(R.string.retry));
        JSONObject comment = Idle.until(() -> {
            JSONArray items = ((JSONObject) api("wall.getComments", "owner_id=-10&post_id=2")).getJSONArray("items");
            JSONObject last = items.getJSONObject(items.length() - 1);
            return last.getString("text").equals("one for me") ? last : null;
        });
        // from_id 1 is Anna's own id: the retry keeps the as_me choice made before the failure.
        assertEquals(1, comment.getLong("from_id"));
    }

    // a post's two photos share its row side by side
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void postPhotosShareTheRow() throws Exception {
        // Both photos are 400 by 300, the same shape, so the collage must give them equal widths
        // in one row.
        String photo = "{\"type\":\"photo\",\"photo\":{\"id\":%d,\"owner_id\":-10,\"width\":400,\"height\":300}}";
        // Attachments are added straight to the stored post before the wall opens, so the wall
        // loads them with the post.
        TestApp.server.state().owned("posts", -10, 2).add("attachments",
                JsonParser.parseString("[" + String.format(photo, 1) + "," + String.format(photo, 2) + "]"));
        CollageView collage = findOf(row(wall(10), "Who has tomato seedlings to spare?"), CollageView.class);
        // A width above zero shows the frame was laid out, so the equal widths below are not
        // simply zero twice.
        assertTrue(collage.getItemFrame(0).getWidth() > 0);
        assertEquals(collage.getItemFrame(0).getWidth(), collage.getItemFrame(1).getWidth());
    }

    // a collage frame that showed a sticker shares its row by weight again when photos come into it
    @Test
    public void collageFrameAfterAStickerSharesItsRowWithPhotos() throws Exception {
        CollageView collage = new CollageView(App.getInstance());
        // The builder gets a 300dp width, the same width used to measure the collage below.
        AttachmentsLayoutBuilder builder = new AttachmentsLayoutBuilder(App.getInstance(), CommonUtils.dpToPx(300));
        ItemList sticker = new ItemList(AttachmentItem.class);
        sticker.parse(new JSONArray("[{\"type\":\"sticker\",\"sticker\":{\"id\":1,\"width\":256,\"height\":256}}]"));
        // The same CollageView is bound twice, first with a square sticker and then with two
        // photos, as a recycled view would be.
        builder.bindCollage(collage, sticker);
        ItemList photos = new ItemList(AttachmentItem.class);
        photos.parse(new JSONArray("[{\"type\":\"photo\",\"photo\":{\"id\":1,\"width\":400,\"height\":300}},"
                + "{\"type\":\"photo\",\"photo\":{\"id\":2,\"width\":400,\"height\":300}}]"));
        builder.bindCollage(collage, photos);
        // An exact 300dp width with an unspecified height is enough to measure the frames without
        // laying them out on a screen.
        collage.measure(View.MeasureSpec.makeMeasureSpec(CommonUtils.dpToPx(300), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(collage.getItemFrame(1).getMeasuredWidth(), collage.getItemFrame(0).getMeasuredWidth());
    }

    @Test
    public void replyNamesWhomItAnswersAndLinksToThem() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        // The reply's date line ends with the name of the person it answers, and that name carries
        // a LinkSpan.
        TextView date = (TextView) shownView(row(post, "Great, thanks!"), R.id.date_text_view);
        assertTrue(date.getText().toString().endsWith(" Dmitri Dunn"));
        ((Spanned) date.getText()).getSpans(0, date.length(), LinkSpan.class)[0].onClick(date);
        // The link starts an activity whose data is the profile address, id4.
        Intent browser = Idle.until(() -> shadowOf(post).getNextStartedActivity());
        assertEquals(Uri.parse("https://vk.com/id4"), browser.getData());
    }

    @Test
    public void commentDeletedFromItsMenuLeavesTheStandIn() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        final View root = post.getWindow().getDecorView();
        // Tapping a comment row opens an AlertDialog list of comment actions, and the delete item
        // is chosen from it.
        rowOf(Idle.until(() -> findText(root, "I have three."))).performClick();
        clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), post.getString(R.string.delete));
        confirm();
        // Succeeds only once the server's comment list no longer has the deleted text.
        Idle.until(() -> !titles("wall.getComments", "owner_id=-10&post_id=2", "text").contains("I have three."));
    }

    // a comment's menu copies its text, and edits the user's own comment
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void commentCopiedAndEditedFromItsMenu() throws Exception {
        // The comment is created through the API as the signed-in user before the post opens, so
        // it is her own comment and shows the edit item.
        api("wall.createComment", "owner_id=-10&post_id=2&message=mine%20too");
        final WrapperActivity post = openFirstPost(wall(10));
        click(row(post, "I have three."));
        clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), post.getString(R.string.copy_text));
        ClipboardManager clipboard = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("I have three.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // the user scrolls down to her own comment (the list takes no second tap within half a second)
        Thread.sleep(500);
        RecyclerView list = findOf(post.getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        click(row(post, "mine too"));
        clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), post.getString(R.string.edit));
        EditText field = post.findViewById(R.id.edit_text);
        // Choosing edit puts the comment's current text into the input field; sending then updates
        // the comment instead of adding one.
        assertEquals("mine too", field.getText().toString());
        field.setText("mine three");
        click(post, R.id.send_button);
        Idle.until(() -> titles("wall.getComments", "owner_id=-10&post_id=2", "text").contains("mine three"));
    }

    // a comment left in editing on one post's screen does not hold back the back button on another's
    @Test
    public void backLeavesAPostWhileACommentIsEditedOnAnother() throws Exception {
        // Puts one of Anna's own comments on post 1, the welcome post, so it can be edited there.
        api("wall.createComment", "owner_id=-10&post_id=1&message=mine%20too");
        WrapperActivity welcome = openPost(wall(10), "Welcome to the Garden Club!");
        click(row(welcome, "mine too"));
        clickItem((AlertDialog) ShadowAlertDialog.getLatestDialog(), welcome.getString(R.string.edit));
        TextView text = (TextView) find(welcome.getWindow().getDecorView(), "Welcome to the Garden Club!");
        ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class)[0].onClick(text);
        WrapperActivity post = next(welcome, 21);
        Idle.until(() -> find(post.getWindow().getDecorView(), "Who has tomato seedlings to spare?") != null);
        post.onBackPressed();
        // Back on the second post must finish it, even though an edit is still open on the first
        // post's screen.
        assertTrue(post.isFinishing());
        // back on the welcome post cancels its edit, so none is left over
        welcome.onBackPressed();
    }

    @Test
    public void postDeletedFromItsScreenLeavesTheWall() throws Exception {
        final WrapperActivity post = openFirstPost(wall(10));
        // pickShown chooses delete from the menu the post screen shows; after the confirm the
        // screen closes itself.
        pickShown(post, R.id.delete);
        confirm();
        Idle.until(() -> post.isFinishing());
        assertTrue(!titles("wall.get", "owner_id=-10", "text").contains("Who has tomato seedlings to spare?"));
        // Only the deleted post leaves the wall; the welcome post stays stored.
        assertTrue(titles("wall.get", "owner_id=-10", "text").contains("Welcome to the Garden Club!"));
    }

    @Test
    public void voteInAPollIsCountedAndItsVotersListed() throws Exception {
        WrapperActivity wall = wall(20);
        final View root = wall.getWindow().getDecorView();
        // Community 20's wall holds a public poll with one vote in the sample data.
        assertNotNull(findText(root, "Public poll, 1 people voted"));
        View spelt = findText(root, "Spelt");
        // Climbs from the answer's text view up to its PollAnswerView, whose button casts the
        // vote.
        while (!(spelt instanceof PollAnswerView)) {
            spelt = (View) spelt.getParent();
        }
        shownView(spelt, R.id.button).performClick();
        assertNotNull(Idle.until(() -> findText(root, "Public poll, 2 people voted")));
        JSONObject poll = ((JSONArray) api("wall.getById", "posts=-20_3")).getJSONObject(0).getJSONArray("attachments").getJSONObject(0).getJSONObject("poll");
        // The stored vote is answer 12, the id of the "Spelt" answer in the sample data.
        assertEquals(12, poll.getLong("answer_id"));
        // with the results shown, the answer's row opens its voters
        spelt.performClick();
        // After voting the answer row shows results, so a tap on it opens the voters screen, which
        // lists Anna.
        WrapperActivity voters = next(wall, 14);
        assertNotNull(shown(voters, "Anna Admin"));
    }

    // a poll with a third answer added by its button
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void pollMadeInThePostEditorIsPostedWithIt() throws Exception {
        WrapperActivity editor = editorWithAttachSheet();
        Intent request = attach(editor, R.string.poll);
        final WrapperActivity creator = open(request);
        ((EditText) creator.findViewById(R.id.title)).setText("Meeting day?");
        // The form starts with two answer fields; this tap adds the third, so children 0 to 2 all
        // exist.
        click(creator, R.id.add_answer_button);
        ViewGroup answers = creator.findViewById(R.id.answers_layout);
        findOf(answers.getChildAt(0), EditText.class).setText("Tuesday");
        findOf(answers.getChildAt(1), EditText.class).setText("Thursday");
        findOf(answers.getChildAt(2), EditText.class).setText("Saturday");
        menuAction(creator, R.id.done);
        Idle.until(() -> creator.isFinishing());
        // The creator's result code and data are handed back to the editor by hand, as the app's
        // onActivityResult would get them.
        shadowOf(editor).receiveResult(request, shadowOf(creator).getResultCode(), shadowOf(creator).getResultIntent());
        JSONObject post = posted(editor, "Vote for the meeting day");
        JSONObject attached = post.getJSONArray("attachments").getJSONObject(0).getJSONObject("poll");
        // The post keeps only the poll's id, so the question and answers are read with
        // polls.getById.
        JSONObject poll = (JSONObject) api("polls.getById", "owner_id=-10&poll_id=" + attached.getLong("id"));
        assertEquals("Meeting day?", poll.getString("question"));
        assertEquals("Saturday", poll.getJSONArray("answers").getJSONObject(2).getString("text"));
    }

    // attach -> location -> a place near the user: the post is stored with its coordinates and shows the place
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void placeAttachedInThePostEditorIsPostedWithIt() throws Exception {
        WrapperActivity editor = editorWithAttachSheet();
        // the user stands near the community garden
        shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The user's position is close to, but not the same as, the coordinates the post is
        // expected to carry.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.751);
        here.setLongitude(37.618);
        LocationManager locations = (LocationManager) editor.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Permission, an enabled provider and a last known position are set before the picker
        // opens, so it can list places at once.
        Intent request = attach(editor, R.string.location);
        final WrapperActivity picker = open(request);
        click(row(picker, "Community garden"));
        confirm();
        Idle.until(() -> picker.isFinishing());
        shadowOf(editor).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JSONObject post = posted(editor, "Meet at the garden");
        assertFalse(post.has("attachments"));
        // The place goes into the post's geo field, not its attachments. Its coordinates are the
        // place's, not the user's own position.
        assertEquals("55.7512 37.6184", post.getJSONObject("geo").getString("coordinates"));
        // The wall row of the new post shows the place's name.
        assertNotNull(find(row(wall(10), "Meet at the garden"), "Community garden"));
    }

    // with no last known position the picker lists the places near the first position that comes in
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void placePickerListsPlacesOnceThePositionComesIn() throws Exception {
        WrapperActivity editor = editorWithAttachSheet();
        shadowOf(editor.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) editor.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final WrapperActivity picker = open(attach(editor, R.string.location));
        // The picker opens with no known position and waits; the position comes in only after this
        // pause.
        later(200);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.751);
        here.setLongitude(37.618);
        // simulateLocation delivers the position to the app's listeners, and the picker then loads
        // places near it.
        shadowOf(locations).simulateLocation(here);
        assertNotNull(row(picker, "Community garden"));
    }

    // attach -> goods -> a community -> a good of its shop: the post is stored with the good
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void goodAttachedInThePostEditorIsPostedWithIt() throws Exception {
        WrapperActivity editor = editorWithAttachSheet();
        // The goods button opens a community list; picking a community opens its shop.
        Intent request = attach(editor, R.string.goods);
        WrapperActivity groups = open(request);
        click(row(groups, "Garden Club"));
        Intent choose = started(groups, WrapperActivity.class);
        WrapperActivity shop = open(choose);
        click(shop, "Clay pots");
        Idle.until(() -> shop.isFinishing());
        // Results go back one level at a time: from the shop to the community list, then from the
        // list to the editor.
        shadowOf(groups).receiveResult(choose, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        Idle.until(() -> groups.isFinishing());
        shadowOf(editor).receiveResult(request, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        // A good is attached as a market item, with its community's owner id and the good's id.
        JSONObject good = posted(editor, "Pots are back").getJSONArray("attachments").getJSONObject(0).getJSONObject("market");
        assertEquals(-10, good.getLong("owner_id"));
        assertEquals(2, good.getLong("id"));
        assertNotNull(find(row(wall(10), "Pots are back"), "Clay pots"));
    }

    @Test
    public void likersAndSharersOfAPostAreListed() throws Exception {
        // the City Bakery shares the Garden Club's welcome post
        api("wall.post", "owner_id=-20&from_group=1&attachments=wall-10_1");
        WrapperActivity post = openPost(wall(10), "Welcome to the Garden Club!");
        // The likers' avatars show only once the post's likes have loaded.
        Idle.until(() -> post.findViewById(R.id.likes_avatars_layout).isShown());
        post.findViewById(R.id.likes_avatars_layout).performClick();
        WrapperActivity liked = next(post, 2);
        assertNotNull(shown(liked, "Boris Baker"));
        assertNotNull(shown(liked, "Clara Cook"));
        // the tabs show their titles in capitals
        click(liked, liked.getString(R.string.shared).toUpperCase());
        // City Bakery must be on screen after the tab switch, not only present in a hidden page.
        assertTrue(shown(liked, "City Bakery").getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void postReportedFromItsMenuGoesWithTheReason() throws Exception {
        WrapperActivity post = openFirstPost(wall(10));
        pickShown(post, R.id.claim);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A short pause lets the dialog settle before its free-text field is checked.
        later(20);
        // The free-text field stays hidden while no reason that needs it is picked.
        assertFalse(dialog.findViewById(R.id.edit_text).isShown());
        choose((Spinner) shownView(dialog.getWindow().getDecorView(), R.id.spinner), "Violence");
        confirm();
        Idle.until(() -> post.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject report = TestApp.server.state().list("reports").get(0).getAsJsonObject();
        assertEquals(2, report.get("item_id").getAsLong());
        // The report is read from the server's state: it names post 2 and stores "Violence" as
        // reason 3.
        assertEquals(3, report.get("reason").getAsInt());
    }

    @Test
    public void postSharedFromItsRowToACommunityIsRepostedThere() throws Exception {
        WrapperActivity wall = wall(10);
        shownView(row(wall, "Who has tomato seedlings to spare?"), R.id.reposts_button).performClick();
        // The share button opens a bottom sheet under the tag "share_dialog".
        View sheet = sheet(wall, "share_dialog");
        click(Idle.until(() -> findText(sheet, wall.getString(R.string.community))));
        // The community choice starts a picker for a result; the picked community comes back to
        // the wall.
        Intent pick = Idle.until(() -> shadowOf(wall).getNextStartedActivityForResult()).intent;
        WrapperActivity picker = open(pick);
        click(row(picker, "City Bakery"));
        Idle.until(() -> picker.isFinishing());
        shadowOf(wall).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The wall opens the repost editor; done sends the repost to the chosen community.
        WrapperActivity editor = next(wall, RepostWallActivity.class);
        assertTrue(menuAction(editor, R.id.done));
        JSONObject repost = Idle.until(() -> {
            // The wait ends once the newest post on community 20's wall has a wall attachment,
            // that is, the repost.
            JSONObject first = ((JSONObject) api("wall.get", "owner_id=-20")).getJSONArray("items").getJSONObject(0);
            return first.has("attachments") && first.getJSONArray("attachments").getJSONObject(0).has("wall") ? first : null;
        });
        JSONObject shared = repost.getJSONArray("attachments").getJSONObject(0).getJSONObject("wall");
        assertEquals(-10, shared.getLong("owner_id"));
        assertEquals(2, shared.getLong("id"));
    }

    // share -> message lists the user's conversations (through the long poll); the one picked gets the post
    @Test
    public void postSharedFromItsRowInAMessageIsSentWithThePost() throws Exception {
        WrapperActivity wall = wall(10);
        shownView(row(wall, "Who has tomato seedlings to spare?"), R.id.reposts_button).performClick();
        View sheet = sheet(wall, "share_dialog");
        click(Idle.until(() -> findText(sheet, wall.getString(R.string.message))));
        WrapperActivity chooser = next(wall, 62);
        // The chooser lists conversations only once the message services run, which is what
        // MessagesTest.runServices starts.
        MessagesTest.runServices(chooser);
        click(row(chooser, "Boris Baker"));
        WrapperActivity conversation = next(chooser, 64);
        // The conversation opens with the post already attached, so send with an empty text still
        // sends it.
        click(conversation, R.id.send_button);
        later(300);
        JSONObject sent = Idle.until(() -> {
            // Item 0 of the history is taken as the newest message; the wait ends once it has
            // attachments.
            JSONObject last = ((JSONObject) api("messages.getHistory", "peer_id=2")).getJSONArray("items").getJSONObject(0);
            return last.has("attachments") ? last : null;
        });
        JSONObject post = sent.getJSONArray("attachments").getJSONObject(0).getJSONObject("wall");
        assertEquals(-10, post.getLong("owner_id"));
        assertEquals(2, post.getLong("id"));
    }

    @Test
    public void linksInAPostOpenTheirScreenOrTheBrowser() throws Exception {
        WrapperActivity post = openPost(wall(10), "Welcome to the Garden Club!");
        TextView text = (TextView) find(post.getWindow().getDecorView(), "Welcome to the Garden Club!");
        // The welcome post's text has two links: a post on vk.com, and an outside address.
        LinkSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class);
        links[0].onClick(text);
        // A link to a post opens the app's post screen, not the browser.
        WrapperActivity linked = next(post, 21);
        assertNotNull(Idle.until(() -> find(linked.getWindow().getDecorView(), "Who has tomato seedlings to spare?")));
        links[1].onClick(text);
        Intent browser = Idle.until(() -> shadowOf(post).getNextStartedActivity());
        // An outside link starts a plain ACTION_VIEW intent with the link's address.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://seeds.example.org/catalog"), browser.getData());
    }

    // a link to a post that is gone opens the post screen with "Post not found"
    @Test
    public void linkToAMissingPostShowsPostNotFound() throws Exception {
        // Post 99 is not in the Garden Club's sample data, so the link in this new post points to
        // a post that does not exist.
        api("wall.post", "owner_id=-10&from_group=1&message=" + Uri.encode("Old news: https://vk.com/wall-10_99"));
        WrapperActivity wall = wall(10);
        TextView text = (TextView) find(wall.getWindow().getDecorView(), "Old news:");
        ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class)[0].onClick(text);
        WrapperActivity post = next(wall, 21);
        assertTrue(shown(post, post.getString(R.string.post_not_found)).getGlobalVisibleRect(new Rect()));
        // With no post found, the comment input field stays hidden.
        assertFalse(post.findViewById(R.id.edit_text).isShown());
    }

    @Test
    public void wikiPageAndShortNameLinksOpenTheirScreens() throws Exception {
        WrapperActivity wall = wall(20);
        TextView text = (TextView) find(wall.getWindow().getDecorView(), "Our recipes:");
        LinkSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), LinkSpan.class);
        links[0].onClick(text);
        WebViewActivity page = next(wall, WebViewActivity.class);
        // The wiki-page link opens a WebView screen loaded with the page's address on vk.com.
        assertEquals("https://vk.com/page-20_1", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // a community by its short name (garden_club) opens its wall
        links[1].onClick(text);
        Intent community = Idle.until(() -> shadowOf(wall).getNextStartedActivity());
        // The short name opens fragment 3, the same fragment wall() opens. The id's sign is not
        // checked, so the assertion takes its absolute value.
        assertEquals(3, community.getIntExtra("fragment_id", 0));
        assertEquals(10, Math.abs(community.getLongExtra("id", 0)));
    }
}
