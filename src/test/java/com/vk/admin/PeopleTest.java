package com.vk.admin;

import android.content.Intent;

import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.vk.admin.Session.apiText;
import static com.vk.admin.Session.confirm;
import static com.vk.admin.Session.open;
import static com.vk.admin.Session.pick;
import static com.vk.admin.Session.row;
import static com.vk.admin.Session.signInAsAnnaFromStandIn;
import static org.junit.Assert.assertNotNull;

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

    // J45: the search screen started with a query lists the people whose names match
    @Test
    public void searchFindsPeople() throws Exception {
        Intent i = new Intent(App.getInstance(), SearchActivity.class);
        i.putExtra("q", "Clara");
        i.putExtra("page", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        assertNotNull(row(search, "Clara Cook"));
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
