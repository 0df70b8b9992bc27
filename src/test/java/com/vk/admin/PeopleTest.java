package com.vk.admin;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.vk.admin.Session.apiText;
import static com.vk.admin.Session.choose;
import static com.vk.admin.Session.click;
import static com.vk.admin.Session.confirm;
import static com.vk.admin.Session.menuAction;
import static com.vk.admin.Session.menuOf;
import static com.vk.admin.Session.next;
import static com.vk.admin.Session.findOf;
import static com.vk.admin.Session.findText;
import static com.vk.admin.Session.later;
import static com.vk.admin.Session.open;
import static com.vk.admin.Session.pick;
import static com.vk.admin.Session.row;
import static com.vk.admin.Session.shownView;
import static com.vk.admin.Session.signInAsAnnaFromStandIn;
import static com.vk.admin.Session.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Search and people (jobs.md 3.J): the global search screen and the friends screen, against the API
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PeopleTest {

    @Before
    public void setUp() throws Exception {
        TestApp.server.load(new File(TestApp.SAMPLE_DATA));
        signInAsAnnaFromStandIn();
    }

    @After
    public void stopLongPolls() {
        new MessagesTest().stopLongPolls();
    }

    // the search screen, as the drawer's search button opens it, finds a sample item in each
    // mode; a query typed right after a chip change shows its own answer
    @Test
    public void searchFindsASampleItemInEachMode() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(App.getInstance(), SearchActivity.class)).setup().get();
        String[][] modes = {{"People", "Clara", "Clara Cook"}, {"Groups", "Bakery", "City Bakery"}, {"Goods", "Clay", "Clay pots"},
                {"Videos", "potatoes", "Planting potatoes"}, {"Documents", "catalogue", "Seed catalogue"},
                {"Posts", "tomato", "Who has tomato seedlings to spare?"}, {"Audio", "dew", "Morning dew"}};
        for (String[] mode : modes) {
            click(search, mode[0]);
            search.searchView.getEditText().setText(mode[1]);
            search.searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            row(search, mode[2]);
        }
    }

    // people of the sex picked in the folded-out parameters panel; the panel folds back to its header
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void peopleSearchWithTheSexOfThePanel() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(App.getInstance(), SearchActivity.class)).setup().get();
        click(search, search.getString(R.string.search_parameters));
        later(500);
        choose((Spinner) shownView(search.getWindow().getDecorView(), R.id.sex_spinner), "Male");
        search.searchView.getEditText().setText("a");
        search.searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        row(search, "Boris Baker");
        assertNull(findText(search.getWindow().getDecorView(), "Clara Cook"));
        later(500);
        Rect panel = new Rect();
        search.findViewById(R.id.bottom_sheet).getGlobalVisibleRect(panel);
        assertEquals(search.findViewById(R.id.bottom_sheet_header).getHeight(), panel.height());
    }

    // a city name finished right after the last search of the city dialog is still searched once typing stops
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void cityDialogSearchesTheFinishedName() throws Exception {
        TestApp.server.state().list("cities").add(JsonParser.parseString("{\"id\":4,\"country_id\":1,\"title\":\"Murmansk\"}"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(App.getInstance(), SearchActivity.class)).setup().get();
        click(search, search.getString(R.string.search_parameters));
        later(500);
        Spinner countries = (Spinner) shownView(search.getWindow().getDecorView(), R.id.counties_spinner);
        Idle.until(() -> countries.getCount() > 1);
        choose(countries, "Russia");
        // the button opens the dialog once the country's cities are there
        View dialog = Idle.until(() -> {
            click(search, R.id.cities_spinner);
            return ShadowDialog.getLatestDialog();
        }).getWindow().getDecorView();
        EditText input = findOf(dialog, EditText.class);
        ListView list = findOf(dialog, ListView.class);
        input.setText("M");
        // "not selected", Moscow and Murmansk
        Idle.until(() -> list.getAdapter().getCount() == 3);
        input.setText("Moscow");
        later(700);
        Idle.until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Moscow", list.getAdapter().getItem(1));
    }

    // the row menu of a people search offers what it handles; "message" opens the conversation
    @Test
    public void peopleSearchMenuMessagesThePerson() throws Exception {
        Intent i = new Intent(App.getInstance(), SearchActivity.class).putExtra("q", "Clara");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        assertEquals(Arrays.asList(R.id.message, R.id.block_user), menuOf(search, "Clara Cook"));
        pick(search, "Clara Cook", R.id.message);
        Intent conversation = started(search, WrapperActivity.class);
        assertEquals(64, conversation.getIntExtra("fragment_id", 0));
        assertEquals(3L, conversation.getLongExtra("peer_id", 0));
        assertEquals(1L, conversation.getLongExtra("owner_id", 0));
    }

    // the search of a community conversation's menu finds that conversation's messages only
    @Test
    public void searchInConversationFindsItsMessages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class).putExtra("fragment_id", 62)).setup().get();
        MessagesTest.runServices(main);
        WrapperActivity conversation = MessagesTest.openDmitri(main);
        menuAction(conversation, R.id.search_in_dialog);
        SearchActivity search = next(conversation, SearchActivity.class);
        search.searchView.getEditText().setText("e");
        search.searchView.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        row(search, "Can I bring a friend?");
        assertNull(findText(search.getWindow().getDecorView(), "When is the next meeting?"));
    }

    // blocking a person from a people search result stores the block and drops the row
    @Test
    public void blockFromSearchResults() throws Exception {
        Intent i = new Intent(App.getInstance(), SearchActivity.class);
        i.putExtra("q", "Clara");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        pick(search, "Clara Cook", R.id.block_user);
        confirm();
        Idle.until(() -> apiText("account.getBanned", "").contains("Clara"));
        Idle.until(() -> findText(search.getWindow().getDecorView(), "Clara Cook") == null);
    }

    // friends (23) lists the user's friends; blocking one from the row menu stores the block
    @Test
    public void friendsListAndBlock() throws Exception {
        WrapperActivity w = open(23, new Intent());
        row(w, "Boris Baker");
        pick(w, "Clara Cook", R.id.block_user);
        confirm();
        Idle.until(() -> apiText("account.getBanned", "").contains("Clara"));
    }
}
