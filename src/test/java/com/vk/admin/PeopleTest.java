package com.vk.admin;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;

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

import java.io.File;

import static com.vk.admin.Session.apiText;
import static com.vk.admin.Session.confirm;
import static com.vk.admin.Session.menuAction;
import static com.vk.admin.Session.next;
import static com.vk.admin.Session.findText;
import static com.vk.admin.Session.open;
import static com.vk.admin.Session.pick;
import static com.vk.admin.Session.row;
import static com.vk.admin.Session.signInAsAnnaFromStandIn;
import static org.junit.Assert.assertNotNull;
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

    // J45: the search screen started with a query lists the people whose names match
    @Test
    public void searchFindsPeople() throws Exception {
        Intent i = new Intent(App.getInstance(), SearchActivity.class);
        i.putExtra("q", "Clara");
        i.putExtra("page", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        assertNotNull(row(search, "Clara Cook"));
    }

    // J45: the community mode lists the communities whose names match
    @Test
    public void searchFindsCommunities() throws Exception {
        Intent i = new Intent(App.getInstance(), SearchActivity.class);
        i.putExtra("q", "Bakery");
        i.putExtra("page", 1);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        assertNotNull(row(search, "City Bakery"));
    }

    // J45: the search of a community conversation's menu finds that conversation's messages only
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

    // J46: blocking a person from a people search result stores the block and drops the row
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

    // J46: friends (23) lists the user's friends; blocking one from the row menu stores the block
    @Test
    public void friendsListAndBlock() throws Exception {
        WrapperActivity w = open(23, new Intent());
        row(w, "Boris Baker");
        pick(w, "Clara Cook", R.id.block_user);
        confirm();
        Idle.until(() -> apiText("account.getBanned", "").contains("Clara"));
    }
}
