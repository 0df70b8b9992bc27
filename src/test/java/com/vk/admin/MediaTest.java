/*
 * Robolectric tests that drive the media screens end to end against the local test server loaded
 * with sample data: photo albums and photos, uploads, videos and the player, documents, and
 * attachments in the post editor. Each test opens a screen hosted in WrapperActivity by its
 * fragment id and acts on its views. It then follows the intents the screen starts, building the
 * next activity or service itself and passing results back through receiveResult. Outcomes are
 * checked by what later screens show and by querying the server's API directly, mostly inside
 * Idle.until because requests finish asynchronously. Shared steps come from the statically
 * imported Session helpers.
 */
package com.vk.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.activities.VideoPlayerActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.activities.dialogs.DocumentAdderActivity;
import com.vk.admin.adapters.PhotoGridAdapter;
import com.vk.admin.api.HttpClient;
import com.vk.admin.attachments.Photo;
import com.vk.admin.model.Video;
import com.vk.admin.services.LoaderService;
import com.vk.admin.services.VideoPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Dispatcher;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media jobs (photo albums and photos, photo upload, videos, video upload, documents,
 * attachments) on the screens the app opens for them, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class MediaTest {

    /**
     * Tests store albums, photos, posts and more, so the sample data is loaded again and the user
     * signed in again before each test.
     */
    @Before
    public void signIn() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10, 20);
    }

    /** The stand-in's blank picture saved in the app's cache folder: a file a user would pick. */
    static File picture(String name) throws Exception {
        // The file goes into the app's cache folder; the server's files path is taken from its
        // method path by swapping "/method/" for "/files/" in the base URL.
        File file = new File(App.getInstance().getCacheDir(), name);
        try (InputStream in = new URL(TestApp.server.baseUrl().replace("/method/", "/files/") + "x.png").openStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read reports no more bytes; try-with-resources closes
            // both streams even when a read fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** the community's albums, a row each on screen, an album's photos, and a photo opened in the viewer. */
    @Test
    public void albumsScreenOpensAnAlbumAndItsPhotos() throws Exception {
        // The album is made through the API before the screen opens, so the list loads it with the
        // sample albums; group_id 10 is the community that owner_id -10 addresses below.
        api("photos.createAlbum", "group_id=10&title=Harvest");
        WrapperActivity albums = open(31, new Intent().putExtra("owner_id", -10L));
        // getGlobalVisibleRect is true only when part of the view is on screen, and the class's
        // 1500dp-tall configuration leaves room for several rows.
        assertTrue(shown(albums, "Harvest").getGlobalVisibleRect(new Rect()));
        // The album opens from the header view inside its row, which must itself be on screen
        // before it is clicked.
        View header = rowOf(shown(albums, "Spring planting")).findViewById(R.id.header);
        assertTrue(header.getGlobalVisibleRect(new Rect()));
        header.performClick();
        // Opening an album starts screen 34 for it.
        WrapperActivity album = next(albums, 34);
        RecyclerView grid = findOf(album.getWindow().getDecorView(), RecyclerView.class);
        // Waits for the album's two sample photos to be laid out before clicking the first one.
        Idle.until(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        // The photo opens in PhotoViewerActivity, which is built here from the very intent the
        // album screen started.
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity photo = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        // the title reads light on the viewer's dark bar
        assertTrue(Color.luminance(shown(photo, "1 of 2").getCurrentTextColor()) > 0.5f);
    }

    /** the albums screen switched to its grid shows each album's title and size. */
    @Test
    public void albumGridShowsTitlesAndSizes() throws Exception {
        WrapperActivity albums = open(31, new Intent().putExtra("owner_id", -10L));
        shown(albums, "Spring planting");
        // Switches the albums screen to its grid by picking the grid option shown on it.
        pickShown(albums, R.id.grid);
        // the grid's cells, unlike the carousel's rows, hold a lock icon
        View cell = Idle.until(() -> albums.findViewById(R.id.lock_icon) == null ? null : rowOf(albums.findViewById(R.id.lock_icon)));
        // The album holds 2 photos in the sample data, and the cell's subtitle must say so.
        assertEquals("Spring planting", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("2 photos", ((TextView) cell.findViewById(R.id.subtitle)).getText().toString());
    }

    /** a photo deleted in the viewer and an album deleted from its menu are gone from the stand-in. */
    @Test
    public void photoAndAlbumDeletedAreGone() throws Exception {
        WrapperActivity albums = open(31, new Intent().putExtra("owner_id", -10L));
        rowOf(shown(albums, "Spring planting")).findViewById(R.id.header).performClick();
        WrapperActivity album = next(albums, 34);
        RecyclerView grid = findOf(album.getWindow().getDecorView(), RecyclerView.class);
        Idle.until(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        PhotoViewerActivity viewer = next(album, PhotoViewerActivity.class);
        // Deleting the first of the album's two photos must leave the viewer at "1 of 1" and the
        // server's count for the album at 1.
        assertTrue(pickShown(viewer, R.id.delete));
        assertNotNull(shown(viewer, "1 of 1"));
        assertEquals(1, ((JSONObject) api("photos.get", "owner_id=-10&album_id=1")).getInt("count"));

        // Back on the albums screen, the album's overflow popup must offer delete before that item
        // is triggered.
        rowOf(shown(albums, "Spring planting")).findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.delete).isVisible());
        popup.getMenu().performIdentifierAction(R.id.delete, 0);
        // Deletion waits for confirmation, and only after it does the album leave the server's
        // list.
        confirm();
        Idle.until(() -> !titles("photos.getAlbums", "owner_id=-10", "title").contains("Spring planting"));
    }

    /** an album made on the albums screen is stored and shows there. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void albumCreatedFromTheAlbumsScreenIsStored() throws Exception {
        WrapperActivity albums = open(31, new Intent().putExtra("owner_id", -10L));
        shown(albums, "Spring planting");
        // The add button starts the album editor, screen 32, for a result.
        click(albums, R.id.fab);
        Intent intent = shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals(32, intent.getIntExtra("fragment_id", 0));
        WrapperActivity editor = open(intent);
        ((EditText) editor.findViewById(R.id.name_edit_text)).setText("Harvest");
        assertTrue(menuAction(editor, R.id.done));
        // The editor finishes once the album is saved, and only then is the server checked.
        Idle.until(() -> editor.isFinishing());
        assertTrue(titles("photos.getAlbums", "owner_id=-10", "title").contains("Harvest"));

        // Robolectric doesn't deliver results between activities by itself, so the editor's result
        // code and intent are handed to the albums screen here, which then must list the new
        // album.
        shadowOf(albums).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertNotNull(shown(albums, "Harvest"));
    }

    /** a photo page shows the photo's comments; a comment written there is stored. */
    @Test
    public void photoPageShowsCommentsAndStoresANewOne() throws Exception {
        // The photo page, screen 35, for photo 2 of community 10, whose sample comment must show.
        WrapperActivity photo = open(35, new Intent().putExtra("owner_id", -10L).putExtra("photo_id", 2L));
        shown(photo, "Lovely colours!");
        ((EditText) photo.findViewById(R.id.edit_text)).setText("Planted by Anna");
        click(photo, R.id.send_button);
        // Sending opens a popup asking who the comment comes from, and as_me is picked there.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.as_me, 0);
        Idle.until(() -> titles("photos.getComments", "owner_id=-10&photo_id=2", "text").contains("Planted by Anna"));
    }

    /** photos picked for an album from its menu go up through the loader service. */
    @Test
    public void photosPickedForAnAlbumAreUploadedToIt() throws Exception {
        WrapperActivity albums = open(31, new Intent().putExtra("owner_id", -10L));
        rowOf(shown(albums, "Spring planting")).findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.upload_photos).isVisible());
        popup.getMenu().performIdentifierAction(R.id.upload_photos, 0);
        Intent gallery = shadowOf(albums).getNextStartedActivityForResult().intent;
        // The upload entry starts the gallery picker, screen 36, for a result.
        assertEquals(36, gallery.getIntExtra("fragment_id", 0));

        // what the gallery answers for two chosen pictures
        ArrayList<File> files = new ArrayList<File>();
        files.add(picture("a.png"));
        files.add(picture("b.png"));
        // The album the picker was given is passed back unchanged so the upload targets it; the
        // files travel as a serializable ArrayList.
        Intent chosen = new Intent().putExtra("files", files).putExtra("album", (android.os.Parcelable) gallery.getParcelableExtra("album"));
        shadowOf(albums).receiveResult(gallery, Activity.RESULT_OK, chosen);
        // Receiving the files makes the albums screen start LoaderService; building the service
        // and sending it the start command runs the upload here.
        Intent upload = shadowOf(albums).getNextStartedService();
        assertEquals(LoaderService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(LoaderService.class, upload).create().startCommand(0, 1);
        // The two sample photos plus the two uploaded ones make a count of 4.
        Idle.until(() -> ((JSONObject) api("photos.get", "owner_id=-10&album_id=1")).getInt("count") == 4);
    }

    /** the community's videos, a video's page with its comments, and the player. */
    @Test
    public void videosScreenOpensAVideoAndThePlayer() throws Exception {
        WrapperActivity videos = open(37, new Intent().putExtra("owner_id", -10L));
        rowOf(shown(videos, "Planting potatoes")).performClick();
        // A row click opens the video's page, screen 38, where its sample comment shows.
        WrapperActivity video = next(videos, 38);
        shown(video, "Very helpful.");
        // the video's preview plays it
        click(video, R.id.image_view);
        Intent player = shadowOf(video).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // the host binds the player's service
        VideoPlayerService service = Robolectric.buildService(VideoPlayerService.class).create().get();
        // The service's binder is registered for its component name, so the player activity gets
        // this service when it binds during setup.
        shadowOf(video.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(video, VideoPlayerService.class), service.onBind(player));
        VideoPlayerActivity watching = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        // the video's length, 95 s
        assertNotNull(shown(watching, "1:35"));
    }

    /** a video started while another's links are fetched plays on when that answer comes. */
    @Test
    public void playerKeepsTheVideoStartedWhileAnotherIsFetched() throws Exception {
        VideoPlayerService service = Robolectric.buildService(VideoPlayerService.class).create().get();
        // a video without links: the player asks the API for them
        service.play(Video.fromJson(new JSONObject("{\"id\":1,\"owner_id\":-10}")), 0, false);
        // The second video copies the fetched record of video 1, links included, and takes id 2 so
        // the two differ.
        JSONObject other = ((JSONObject) api("video.get", "videos=-10_1")).getJSONArray("items").getJSONObject(0);
        service.play(Video.fromJson(other.put("id", 2)), 0, false);
        ExoPlayer playing = service.getPlayer();
        Dispatcher dispatcher = HttpClient.INSTANCE.getClient().dispatcher();
        // No running calls in OkHttp's dispatcher means the first video's fetch has been answered.
        Idle.until(() -> dispatcher.runningCallsCount() == 0);
        later(0);
        // The late answer for video 1 must neither switch playback back to it nor replace the
        // player instance.
        assertEquals(2, service.getVideoId());
        assertSame(playing, service.getPlayer());
    }

    /** a video liked on its page and put into an album from its menu in the list; both stored. */
    @Test
    public void videoLikedAndAddedToAnAlbum() throws Exception {
        WrapperActivity videos = open(37, new Intent().putExtra("owner_id", -10L));
        rowOf(shown(videos, "Planting potatoes")).performClick();
        WrapperActivity video = next(videos, 38);
        shown(video, "Very helpful.");
        // Once stored, the like shows as user_likes 1 in the video's likes on the server.
        click(video, R.id.likes_button);
        Idle.until(() -> ((JSONObject) api("video.get", "videos=-10_1")).getJSONArray("items").getJSONObject(0)
                .getJSONObject("likes").getInt("user_likes") == 1);

        // Add to album is chosen from this video's menu on the list screen.
        pick(videos, "Planting potatoes", R.id.add_to_album);
        TextView tips = Idle.until(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tips"));
        ListView list = (ListView) tips.getParent();
        // The "Tips" row is clicked as a ListView item click at its own position in the dialog's
        // list.
        list.performItemClick(tips, list.getPositionForView(tips), 0);
        confirm();
        // After confirming, album 2 on the server must list the video.
        Idle.until(() -> titles("video.get", "owner_id=-10&album_id=2", "title").contains("Planting potatoes"));
    }

    /** a video added by its link in the editor that the videos screen's add button opens is stored and fetched. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void videoAddedByLinkIsStored() throws Exception {
        WrapperActivity videos = open(37, new Intent().putExtra("owner_id", -10L));
        shown(videos, "Planting potatoes");
        View add = shownView(videos.getWindow().getDecorView(), R.id.fab);
        // the button opens its menu as the finger goes down
        add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Picks the upload-by-link entry from that menu by its text.
        click(videos, videos.getString(R.string.upload_url));
        Intent intent = shadowOf(videos).getNextStartedActivityForResult().intent;
        // The editor is screen 42, and by_url tells it to take a link.
        assertEquals(42, intent.getIntExtra("fragment_id", 0));
        assertTrue(intent.getBooleanExtra("by_url", false));
        WrapperActivity editor = open(intent);
        ((EditText) editor.findViewById(R.id.name)).setText("Pruning roses");
        ((EditText) shownView(editor.getWindow().getDecorView(), R.id.url)).setText("https://example.org/roses.mp4");
        // a link needs no file: the file chooser doesn't show
        assertFalse(editor.findViewById(R.id.choose_vid_button).isShown());
        // nor storage access
        menuAction(editor, R.id.done);
        Idle.until(() -> editor.isFinishing());
        JSONArray items = ((JSONObject) api("video.get", "owner_id=-10")).getJSONArray("items");
        // The newly added video is the last item of the owner's list and must have no processing
        // field.
        JSONObject added = items.getJSONObject(items.length() - 1);
        assertEquals("Pruning roses", added.getString("title"));
        assertTrue(!added.has("processing"));
        // the videos screen reloads and shows it
        shadowOf(videos).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertNotNull(shown(videos, "Pruning roses"));
    }

    /** the community's documents; a document uploaded for it is stored. */
    @Test
    public void documentsListAndUploadedDocumentIsStored() throws Exception {
        // The documents screen, screen 30, with a sample document listed.
        WrapperActivity docs = open(30, new Intent().putExtra("owner_id", -10L));
        shown(docs, "Seed catalogue");

        File file = picture("plan.png");
        // DocumentAdderActivity gets the file path and the owner directly, as if a file had been
        // chosen, and setup takes it through its lifecycle.
        Intent add = new Intent(App.getInstance(), DocumentAdderActivity.class).putExtra("path", file.getPath()).putExtra("owner_id", -10L);
        Robolectric.buildActivity(DocumentAdderActivity.class, add).setup();
        // The adder asks for confirmation before it uploads.
        confirm();
        // The docs object in the execute.getDocs answer must then mention the file name.
        Idle.until(() -> ((JSONObject) api("execute.getDocs", "owner_id=-10")).getJSONObject("docs").toString().contains("plan.png"));
    }

    /** a community photo and a community video, each chosen in its picker from the post editor's sheet, go out with the post. */
    @Test
    public void communityPhotoAndVideoAttachedInThePostEditorGoOutWithThePost() throws Exception {
        // The post editor, screen 59, for community 10 with is_admin set.
        WrapperActivity editor = open(59, new Intent().putExtra("owner_id", -10L).putExtra("is_admin", true));
        ((EditText) editor.findViewById(R.id.edit_text)).setText("This week in the garden");
        click(editor, R.id.attach);
        Dialog sheet = Idle.until(() -> ShadowDialog.getLatestDialog());
        // The sheet's community photos entry starts the photo picker, screen 58, for a result.
        click(Idle.until(() -> findText(sheet.getWindow().getDecorView(), editor.getString(R.string.group_photos))));
        Intent photos = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(58, photos.getIntExtra("fragment_id", 0));
        WrapperActivity picker = open(photos);
        // Polls until a grid exists with both sample photos laid out.
        RecyclerView grid = Idle.until(() -> {
            RecyclerView shownGrid = findOf(picker.getWindow().getDecorView(), RecyclerView.class);
            return shownGrid != null && shownGrid.getChildCount() == 2 ? shownGrid : null;
        });
        // Selects the first photo by its selector, then waits for the done button to show before
        // pressing it.
        grid.getChildAt(0).findViewById(R.id.selector).performClick();
        View done = picker.findViewById(R.id.fab);
        Idle.until(() -> done.isShown());
        done.performClick();
        // The picker's result goes back to the editor by hand, as the video chooser's does below.
        shadowOf(editor).receiveResult(photos, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        click(editor, R.id.attach);
        // The second sheet must be a new dialog that is showing, not the first sheet found again.
        Dialog sheet2 = Idle.until(() -> ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        click(Idle.until(() -> findText(sheet2.getWindow().getDecorView(), editor.getString(R.string.group_videos))));
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(37, chooser.getIntExtra("fragment_id", 0));
        WrapperActivity videos = open(chooser);
        rowOf(shown(videos, "Planting potatoes")).performClick();
        // Opened as a chooser, the videos screen finishes with the clicked video as its result.
        assertTrue(videos.isFinishing());
        shadowOf(editor).receiveResult(chooser, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());

        // Publishing goes through the done option; the test then polls until the first item on the
        // wall has the typed text.
        assertTrue(pickShown(editor, R.id.done));
        JSONObject post = Idle.until(() -> {
            JSONArray items = ((JSONObject) api("wall.get", "owner_id=-10")).getJSONArray("items");
            return items.getJSONObject(0).getString("text").equals("This week in the garden") ? items.getJSONObject(0) : null;
        });
        JSONArray attached = post.getJSONArray("attachments");
        // The attachments follow the order they were added: photo 1 first, then video 1.
        assertEquals("photo", attached.getJSONObject(0).getString("type"));
        assertEquals(1, attached.getJSONObject(0).getJSONObject("photo").getLong("id"));
        assertEquals("video", attached.getJSONObject(1).getString("type"));
        assertEquals(1, attached.getJSONObject(1).getJSONObject("video").getLong("id"));
    }

    /** an album chosen in the community photo picker and reversed while it loads shows its photos newest first. */
    @Test
    public void pickerShowsTheChosenAlbumInTheChosenOrder() throws Exception {
        // The community photo picker is opened directly, showing its first album's two photos.
        WrapperActivity picker = open(58, new Intent().putExtra("owner_id", -10L));
        RecyclerView grid = Idle.until(() -> {
            RecyclerView shownGrid = findOf(picker.getWindow().getDecorView(), RecyclerView.class);
            return shownGrid != null && shownGrid.getChildCount() == 2 ? shownGrid : null;
        });
        // "Spring planting", then newest first; the stand-in answers after both, as on a slow network
        synchronized (TestApp.server.state()) {
            ((Spinner) picker.findViewById(R.id.spinner)).setSelection(1);
            later(20);
            pickShown(picker, R.id.reverse);
        }
        // The grid's first item must end up as photo 2, the newest of the chosen album.
        Idle.until(() -> ((Photo) ((PhotoGridAdapter) grid.getAdapter()).getItems().get(0)).getId() == 2);
    }

    /** a document chosen in the attachment sheet of the post editor goes out with the post. */
    @Test
    public void documentAttachedInThePostEditorGoesOutWithThePost() throws Exception {
        WrapperActivity editor = open(59, new Intent().putExtra("owner_id", -10L).putExtra("is_admin", true));
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Our seed catalogue");
        editor.findViewById(R.id.attach).performClick();
        Dialog sheet = Idle.until(() -> ShadowDialog.getLatestDialog());
        // The sheet's document entry starts the documents screen, screen 30, as a chooser for a
        // result.
        click(Idle.until(() -> findText(sheet.getWindow().getDecorView(), editor.getString(R.string.document))));
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(30, chooser.getIntExtra("fragment_id", 0));

        WrapperActivity docs = open(chooser);
        // Choosing a document finishes the screen with that document as its result.
        rowOf(shown(docs, "Garden plan")).performClick();
        assertTrue(docs.isFinishing());
        shadowOf(editor).receiveResult(chooser, shadowOf(docs).getResultCode(), shadowOf(docs).getResultIntent());
        assertTrue(menuAction(editor, R.id.done));
        JSONObject post = Idle.until(() -> {
            JSONArray items = ((JSONObject) api("wall.get", "owner_id=-10")).getJSONArray("items");
            return items.getJSONObject(0).getString("text").equals("Our seed catalogue") ? items.getJSONObject(0) : null;
        });
        JSONObject doc = post.getJSONArray("attachments").getJSONObject(0);
        assertEquals("doc", doc.getString("type"));
        // The post's first attachment must be the chosen document, id 2.
        assertEquals(2, doc.getJSONObject("doc").getLong("id"));
    }
}
