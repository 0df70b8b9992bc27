package com.vk.admin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.utils.MediaUploader;
import com.vk.admin.views.SearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.vk.admin.Session.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The market jobs: goods, market albums and comments on goods, on the screens
 * the app opens for them, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class MarketTest {

    @Before
    public void signIn() throws Exception {
        // Reloading the sample data gives every test the same goods, with ids 1 and 2 taken, so a
        // newly created good is expected under id 3 (see 654 and 676).
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnna(10);
    }

    /** The Garden Club's shop (id 48, as market links open it), once its goods show. */
    static WrapperActivity shop() throws Exception {
        // A negative owner id names a community in the VK API, so -10 is the Garden Club's own
        // shop rather than a user's.
        WrapperActivity shop = open(48, new Intent().putExtra("id", -10L));
        // Waiting for a known good's title hands callers a shop whose list has already loaded, so
        // they can click cards right away.
        shown(shop, "Tomato seedlings");
        return shop;
    }

    /** A good's screen (id 1), opened from its card in the shop, once it shows the good. */
    static WrapperActivity good(WrapperActivity shop, String title) throws Exception {
        click(shop, title);
        // The good's screen is a separate activity started by the shop; next takes that started
        // screen of id 1 so the test can go on inside it.
        WrapperActivity good = next(shop, 1);
        shown(good, title);
        return good;
    }

    /** The opened submenu entry of the shop's button: new album or new good. */
    static void fabItem(WrapperActivity shop, int title) throws Exception {
        // Only an ACTION_DOWN touch goes to the button, with no up or click. The submenu entries
        // then show and are clicked by their titles.
        shownView(shop.getWindow().getDecorView(), R.id.fab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        click(shop, shop.getString(title));
    }

    /** Picks a picture of the size for the screen's photo button, as the system picker returns it. */
    static String pickPicture(Activity screen, View button, int width, int height) throws Exception {
        // The PNG is blank but has real dimensions, so an editor that reads the picture's size
        // sees the requested width and height, as 751 relies on.
        File file = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        button.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The chooser's result is delivered by hand with the file's URI as its data, the way a
        // system picker answers. The returned path is the key the tests later poll in
        // MediaUploader's status maps.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file.getPath();
    }

    /**
     * Returns null when no stored good has the id. This lets tests wait for a deletion (702) or
     * confirm that nothing was created (676).
     */
    static JSONObject storedGood(long id) throws Exception {
        JSONArray items = ((JSONObject) api("market.get", "owner_id=-10")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Matches the title exactly. After a rename, the old title finds nothing, which 769 checks.
     */
    static JSONObject storedAlbum(String title) throws Exception {
        JSONArray items = ((JSONObject) api("market.getAlbums", "owner_id=-10")).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("title").equals(title)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    static void setText(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void shopShowsTheGoodsAndAlbumsOfTheCommunity() throws Exception {
        View root = shop().getWindow().getDecorView();
        assertNotNull(findText(root, "Clay pots"));
        assertNotNull(findText(root, "400 rub."));
        // the album strip above the goods, drawn on the screen
        assertTrue(findText(root, "Seedlings").getGlobalVisibleRect(new Rect()));
        assertTrue(findText(root, "1 items").getGlobalVisibleRect(new Rect()));
        // a good's card holds no button that does nothing
        assertNull(findText(root, "OK"));
    }

    @Test
    public void goodsSearchInTheShopFindsItsGoodsWithoutTheFilters() throws Exception {
        WrapperActivity shop = shop();
        pickShown(shop, R.id.search);
        SearchView search = findOf(shop.getWindow().getDecorView(), SearchView.class);
        search.getEditText().setText("pots");
        search.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivity results = next(shop, SearchActivity.class);
        row(results, "Clay pots");
        assertNull(findText(results.getWindow().getDecorView(), "Tomato seedlings"));
        // The filter panel's holder stays hidden, so this search runs without the price filters.
        assertFalse(results.findViewById(R.id.search_view_holder).isShown());
    }

    // the global goods search runs with the price range typed in its panel, which stays filled in
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void goodsSearchWithThePriceRangeOfThePanel() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(App.getInstance(), SearchActivity.class).putExtra("page", 2)).setup().get();
        click(search, R.id.bottom_sheet_header);
        // Gives the bottom sheet time to open, so its price fields are shown before they are typed
        // into.
        later(500);
        EditText from = (EditText) shownView(search.getWindow().getDecorView(), R.id.price_from);
        from.setText("100");
        ((EditText) shownView(search.getWindow().getDecorView(), R.id.price_to)).setText("200");
        search.searchView.getEditText().setText("pot");
        search.searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        row(search, "Tomato seedlings");
        // Clay pots is listed at 400 rub. in the shop, outside the 100 to 200 range, so its
        // absence shows the range was applied.
        assertNull(findText(search.getWindow().getDecorView(), "Clay pots"));
        assertEquals("100", from.getText().toString());
    }

    @Test
    public void newGoodIsStoredAndShowsInTheShopWithTheCommunityCurrency() throws Exception {
        WrapperActivity shop = shop();
        fabItem(shop, R.string.new_item);
        WrapperActivity editor = next(shop, 7);
        Spinner categories = editor.findViewById(R.id.cat_spinner);
        // The category spinner fills in the background; selecting before both entries arrive would
        // pick nothing. Entry 1 is stored as "Tools" (656).
        Idle.until(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 2);
        categories.setSelection(1);
        setText(editor, R.id.name_edit_text, "Basil in pots");
        setText(editor, R.id.desc_edit_text, "Fragrant basil, three plants a pot.");
        setText(editor, R.id.price_edit_text, "250");
        ViewGroup photos = editor.findViewById(R.id.photos_layout);
        String path = pickPicture(editor, photos.getChildAt(0), 400, 400);
        // The photo must have finished uploading before done is pressed, or the good would be sent
        // without it. The map is keyed by the picked file's path.
        Idle.until(() -> MediaUploader.getInstance().getDocStatus().get(path));
        menuAction(editor, R.id.done);

        JSONObject good = Idle.until(() -> storedGood(3));
        assertEquals("Basil in pots", good.getString("title"));
        assertEquals("Tools", good.getJSONObject("category").getString("name"));
        assertEquals("25000", good.getJSONObject("price").getString("amount"));
        assertEquals(1, good.getJSONArray("photos").length());
        View root = shop.getWindow().getDecorView();
        assertNotNull(Idle.until(() -> findText(root, "Basil in pots")));
        assertNotNull(findText(root, "250.0 rub."));
    }

    @Test
    public void goodTooShortlyNamedIsNotSent() throws Exception {
        WrapperActivity shop = shop();
        fabItem(shop, R.string.new_item);
        WrapperActivity editor = next(shop, 7);
        setText(editor, R.id.name_edit_text, "Pot");
        setText(editor, R.id.desc_edit_text, "A pot.");
        menuAction(editor, R.id.done);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.name_warn).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.desc_warn).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.photos_warn).getVisibility());
        assertFalse(editor.isFinishing());
        assertNull(storedGood(3));
    }

    @Test
    public void goodEditedFromItsScreenIsStoredAndShown() throws Exception {
        WrapperActivity good = good(shop(), "Tomato seedlings");
        menuAction(good, R.id.edit);
        WrapperActivity editor = next(good, 7);
        EditText name = editor.findViewById(R.id.name_edit_text);
        assertEquals("Tomato seedlings", name.getText().toString());
        name.setText("Tomato seedlings, large");
        setText(editor, R.id.price_edit_text, "180");
        menuAction(editor, R.id.done);

        // Only the name and price change, so the good keeps its category: 180 becomes amount 18000
        // and the category stays Plants.
        Idle.until(() -> storedGood(1).getString("title").equals("Tomato seedlings, large"));
        assertEquals("18000", storedGood(1).getJSONObject("price").getString("amount"));
        assertEquals("Plants", storedGood(1).getJSONObject("category").getString("name"));
        assertNotNull(shown(good, "Tomato seedlings, large"));
    }

    @Test
    public void goodDeletedFromItsScreenLeavesTheShop() throws Exception {
        WrapperActivity shop = shop();
        WrapperActivity good = good(shop, "Clay pots");
        menuAction(good, R.id.delete);
        confirm();
        // The deleted good's screen finishes itself, and the still-open shop drops the card
        // without being reopened.
        Idle.until(() -> storedGood(2) == null);
        assertTrue(good.isFinishing());
        Idle.until(() -> findText(shop.getWindow().getDecorView(), "Clay pots") == null);
        assertNotNull(findText(shop.getWindow().getDecorView(), "Tomato seedlings"));
    }

    /** Chooses the album in the chooser the good's menu opens; the good's screen gets the result. */
    static void addToAlbum(WrapperActivity good, String album) throws Exception {
        menuAction(good, R.id.add_to_album);
        // The chooser is started for a result, as screen 14. Clicking an album finishes it, and
        // its result code and data are passed back to the good's screen with receiveResult.
        Intent intent = shadowOf(good).getNextStartedActivityForResult().intent;
        assertEquals(14, intent.getIntExtra("fragment_id", 0));
        WrapperActivity chooser = open(intent);
        click(chooser, album);
        assertTrue(chooser.isFinishing());
        shadowOf(good).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void goodAddedToAnAlbumShowsInTheAlbum() throws Exception {
        WrapperActivity shop = shop();
        addToAlbum(good(shop, "Clay pots"), "Seedlings");
        // Clay pots starts in no album. After the choice, its albums_ids holds just the Seedlings
        // album, [1].
        Idle.until(() -> storedGood(2).getJSONArray("albums_ids").toString().equals("[1]"));

        click(shop, "Seedlings");
        WrapperActivity album = next(shop, 5);
        shown(album, "Clay pots");
        assertNotNull(findText(album.getWindow().getDecorView(), "Tomato seedlings"));
    }

    @Test
    public void goodAlreadyInTheAlbumIsNotAddedTwice() throws Exception {
        addToAlbum(good(shop(), "Tomato seedlings"), "Seedlings");
        String message = App.getInstance().getString(R.string.item_already_in_album);
        Idle.until(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // Tomato seedlings is already in album 1. The app only shows a toast, and albums_ids stays
        // a single entry rather than a duplicate.
        assertEquals("[1]", storedGood(1).getJSONArray("albums_ids").toString());
    }

    @Test
    public void newAlbumIsStoredAndShowsInTheShop() throws Exception {
        WrapperActivity shop = shop();
        fabItem(shop, R.string.new_album);
        WrapperActivity editor = next(shop, 19);
        setText(editor, R.id.name_edit_text, "Herbs");
        ViewGroup photos = editor.findViewById(R.id.photos_layout);
        // A wide 1280 by 720 picture is picked for the cover, and the stored album's photo keeps
        // width 1280.
        String path = pickPicture(editor, photos.getChildAt(0), 1280, 720);
        Idle.until(() -> MediaUploader.getInstance().getAlbumStatus().get(path));
        menuAction(editor, R.id.done);

        JSONObject album = Idle.until(() -> storedAlbum("Herbs"));
        assertEquals(1280, album.getJSONObject("photo").getInt("width"));
        assertNotNull(shown(shop, "Herbs"));
    }

    @Test
    public void albumEditedFromItsScreenIsStoredAndShowsInTheShop() throws Exception {
        WrapperActivity shop = shop();
        click(shop, "Seedlings");
        WrapperActivity album = next(shop, 5);
        shown(album, "Tomato seedlings");
        menuAction(album, R.id.edit);
        WrapperActivity editor = next(album, 19);
        EditText name = editor.findViewById(R.id.name_edit_text);
        assertEquals("Seedlings", name.getText().toString());
        name.setText("Young plants");
        menuAction(editor, R.id.done);

        Idle.until(() -> storedAlbum("Young plants"));
        // Renaming edits the album in place rather than adding one, so the old title no longer
        // exists.
        assertNull(storedAlbum("Seedlings"));
        assertNotNull(shown(shop, "Young plants"));
    }

    @Test
    public void goodScreenShowsItsCommentsAndStoresANewOne() throws Exception {
        WrapperActivity good = good(shop(), "Tomato seedlings");
        assertNotNull(shown(good, "Are they grown without chemicals?"));
        setText(good, R.id.edit_text, "Yes, no chemicals at all.");
        good.findViewById(R.id.send_button).performClick();
        // Anna runs the shop's community: she answers in its name
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.as_admin, 0);
        JSONObject comment = Idle.until(() -> {
            JSONArray items = ((JSONObject) api("market.getComments", "owner_id=-10&item_id=1")).getJSONArray("items");
            // The good starts with one comment, so a second item means the new comment has been
            // stored.
            return items.length() == 2 ? items.getJSONObject(1) : null;
        });
        assertEquals("Yes, no chemicals at all.", comment.getString("text"));
        assertEquals(-10, comment.getLong("from_id"));
    }
}
