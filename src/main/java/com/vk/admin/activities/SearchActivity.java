package com.vk.admin.activities;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.fragments.SearchFragment;
import com.vk.admin.utils.BottomNavigationHelper;
import com.vk.admin.views.ChipSwitcher;
import com.vk.admin.views.SearchView;

/**
 * Global search: a search box over one SearchFragment per content type, picked with chips.
 * Extras: "q" the query to run at once; "page" the mode to start on; "local_mode_num" a single
 * mode without chips; "choose" pick results instead of opening them; "owner_id" search one
 * owner's goods or wall; "auto_expand_search" open the search box. The fragments read "owner",
 * "peer_id", "only_stores" and "pick_item" from this intent themselves and set the result.
 */
public class SearchActivity extends BaseActivity {

    /** Modes offered as chips, in order: people, groups, goods, videos, documents, wall, audio. */
    private static final int[] MODES = {0, 1, 2, 3, 4, 5, 7};
    /**
     * Runs parallel to MODES: the same length and order, with one title per chip. Mode 6 is not
     * offered.
     */
    private static final int[] MODE_TITLES = {R.string.search_people, R.string.groups, R.string.goods,
            R.string.videos, R.string.search_documents, R.string.posts, R.string.audio};

    /** Read by SearchFragment, which listens to it and collapses it. */
    public SearchView searchView;
    private CoordinatorLayout coordinatorLayout;
    /** The fragment shown; a query runs in it with the parameters the user set there. */
    private SearchFragment currentFragment;
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setMode(0);
        searchView.setDuplicateText(true);
        searchView.setGlobalSearchButtonVisible(false);
        searchView.getMenuButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchView.addListener(new SearchView.SearchViewListener() {
            @Override
            public void onClose() {
            }

            @Override
            public void onQuerySubmit(String q) {
                // A fragment whose views are still to come runs the query once it is ready; the
                // fragment drops the answer to a query it no longer shows.
                query = q;
                // A null view means the new fragment is not ready yet. Its ready listener reads
                // the saved query instead.
                if (currentFragment.getView() != null) {
                    currentFragment.performSearch(q);
                }
            }

            @Override
            public void onOpen() {
            }

            @Override
            public void onTextChanged2(CharSequence newText) {
            }
        });

        // The query is set before showMode, so the first fragment's ready listener runs it.
        query = getIntent().getStringExtra("q");
        if (query != null) {
            searchView.setText(query);
        }

        ChipSwitcher chips = (ChipSwitcher) findViewById(R.id.chips);
        if (getIntent().hasExtra("local_mode_num")) {
            chips.setVisibility(View.GONE);
            // This extra is a mode number used as-is, not an index into MODES.
            showMode(getIntent().getIntExtra("local_mode_num", 0));
        } else {
            String[] labels = new String[MODES.length];
            int[] colors = new int[MODES.length];
            for (int i = 0; i < MODES.length; i++) {
                labels[i] = getString(MODE_TITLES[i]);
                colors[i] = ThemeColors.getColorPrimary();
            }
            chips.setChips(labels, colors);
            int page = getIntent().getIntExtra("page", 0);
            int position = 0;
            // A "page" not found in MODES, such as 6, falls back to position 0 (people).
            for (int i = 0; i < MODES.length; i++) {
                if (MODES[i] == page) {
                    position = i;
                }
            }
            // The first fragment is opened directly here. The chip listener is attached only
            // afterwards, so choosing the start chip cannot open a second fragment.
            chips.setSelectionQuietly(position);
            showMode(MODES[position]);
            chips.setListener(new ChipSwitcher.OnChipSelectedListener() {
                @Override
                public void onChipSelected(int position) {
                    showMode(MODES[position]);
                }
            });
        }

        if (getIntent().getBooleanExtra("auto_expand_search", false)) {
            searchView.expand();
        }
    }

    /**
     * Puts a new SearchFragment for the mode in the container; once its views exist it runs the
     * current query, if there is one.
     */
    private void showMode(int mode) {
        final SearchFragment fragment = SearchFragment.newInstance(mode);
        fragment.setPickMode(getIntent().getBooleanExtra("choose", false));
        if (getIntent().hasExtra("owner_id")) {
            fragment.setOwnerId(getIntent().getLongExtra("owner_id", 0));
        }
        fragment.setReadyListener(new SearchFragment.ReadyListener() {
            @Override
            public void onReady() {
                // A null or empty query is not run.
                if (query != null && query.length() > 0) {
                    fragment.performSearch(query);
                }
            }
        });
        // Set before the commit, so a submit that comes in while the new fragment has no view
        // waits for its ready listener.
        currentFragment = fragment;
        // Replace discards the previous mode's fragment and its results. Switching chips starts
        // the search over.
        getSupportFragmentManager().beginTransaction().replace(R.id.search_fragment_container, fragment, "search").commit();
    }

    @Override
    public void onBackPressed() {
        // Back collapses an open search box before leaving the screen.
        if (searchView.isOpen()) {
            searchView.collapse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void resetLayout() {
        // There is no layout to reset here, so a reset closes the search screen.
        finish();
    }

    /**
     * This screen has no toolbar, content lock or secondary panel. These BaseActivity hooks do
     * nothing.
     */
    @Override
    public void setToolbar(Toolbar toolbar) {
    }

    @Override
    public void setToolbarNavigation(Toolbar toolbar, boolean back) {
    }

    @Override
    public void setToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
    }

    @Override
    public void setToolbarVisible(boolean visible) {
    }

    @Override
    public void setSearchView(SearchView searchView) {
    }

    @Override
    public void hideSearchView() {
        searchView.collapse();
    }

    @Override
    public boolean isSearchVisible() {
        return searchView.isOpen();
    }

    @Override
    public void setContentLocked(boolean locked) {
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    @Override
    public void setSecondaryPanel(View panel) {
    }

    @Override
    public BottomNavigationHelper getBottomPanel() {
        // There is no bottom panel, so callers get null.
        return null;
    }
}
