/*
 * The launcher screen. It loads the session through AccountManager, opens the sign-in screen
 * (request 1010) when no account exists, and otherwise shows the start screen chosen by the intent
 * or the "open_at_startup" preference. Screens come from ScreenFactory by id through showFragment,
 * picked from the bottom bar or the drawer. reload rebuilds the drawer, bottom bar and content
 * after an account or community change. Such changes arrive through recreateOnResume, the sign-in
 * result, or the counters broadcast handled by countersReceiver.
 */
package com.vk.admin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.adapters.DrawerAdapter2;
import com.vk.admin.cache.OptionItem;
import com.vk.admin.fragments.GroupFragment;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.BottomNavigationHelper;
import com.vk.admin.utils.MainDataLoader;
import com.vk.admin.utils.NavigationDrawerController;
import com.vk.admin.utils.ScreenFactory;
import com.vk.admin.views.SearchView;

/**
 * The launcher: the main screens of the current community under the bottom navigation, with the
 * drawer of accounts and communities. With no account stored it opens the sign-in screen.
 */
public class MainActivity extends BaseActivity {
    /**
     * Set when the account or its communities changed elsewhere; the screen reloads on resume.
     */
    public static boolean recreateOnResume = false;

    private DrawerLayout drawerLayout;
    private BottomNavigationHelper bottomNavController;
    private NavigationDrawerController drawerController;
    /**
     * -1 means no screen has been shown yet; reload then falls back to the start screen.
     */
    private int currentFragmentId = -1;
    /**
     * The account the current screen was built for; 0 until the first screen is shown, which keeps
     * onResume from reloading before then.
     */
    private long lastUserId = 0;

    /**
     * Same effect as setting recreateOnResume directly.
     */
    public static void applyScreenFlag(boolean recreate) {
        recreateOnResume = recreate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The EXIT extra finishes before any layout is set, so drawerController stays null and
        // onResume returns early.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        contentView = findViewById(R.id.container);
        actionToolbar = findViewById(R.id.secondary_toolbar);
        // The end drawer stays locked closed until setToolbarVisible(true) unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        // A non-zero pollingMode also locks the start drawer with the accounts and communities.
        if (App.pollingMode != 0)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);

        AHBottomNavigation bottomNavigation = findViewById(R.id.bottom_navigation);
        // Bottom bar picks show screens without force, so picking the current one again does
        // nothing.
        bottomNavController = new BottomNavigationHelper(bottomNavigation, new BottomNavigationHelper.BottomNavigationCallback() {
            @Override
            public void onSelected(int itemId) {
                showFragment(itemId, false);
            }

            @Override
            public void onReselected() {
            }
        });
        drawerController = new NavigationDrawerController(this, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), new DrawerAdapter2.OnDrawerItemListener() {
            @Override
            public void onItemClick(int fragmentId, int position) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Negative ids are drawer actions (search, switching to the row's account or
                // community, the account manager, creating a community); only positive ids open
                // screens.
                if (fragmentId == -1231) {
                    startActivity(new Intent(MainActivity.this, SearchActivity.class));
                } else if (fragmentId == -9922) {
                    // Re-reads the stored account and community and reloads the groups from the
                    // database before the screen is rebuilt.
                    AccountManager.switchAccount(true, null);
                    if (AccountManager.getCurrentDialog() != null) {
                        // A community or account row leaves the ads cabinet for the start screen.
                        AccountManager.setCurrentDialog(null);
                        // Without the intent's fragment_id and with no current id, reload starts
                        // from the start-up preference.
                        getIntent().removeExtra("fragment_id");
                        currentFragmentId = -1;
                    }
                    reload();
                } else if (fragmentId == -9923) {
                    // The account manager returns through onActivityResult under 1010, like the
                    // sign-in opened at start.
                    startActivityForResult(new Intent(MainActivity.this, AccountManagerActivity.class), 1010);
                } else if (fragmentId == -9924) {
                    startActivity(new Intent(MainActivity.this, GroupCreatorActivity.class));
                } else if (fragmentId > 0) {
                    showFragment(fragmentId, false);
                }
            }

            @Override
            public void onItemLongClick(int fragmentId, int position) {
                // A long press opens the screen on its own in WrapperActivity instead of replacing
                // the content.
                if (fragmentId > 0) {
                    Intent intent = new Intent(MainActivity.this, WrapperActivity.class);
                    intent.putExtra("fragment_id", fragmentId);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemChecked(OptionItem item) {
            }

            @Override
            public void onButtonClick(long id) {
                if (id == 1) {
                    // The groups divider's button: choose which communities are managed.
                    Intent intent = new Intent(MainActivity.this, WrapperActivity.class);
                    intent.putExtra("fragment_id", 106);
                    intent.putExtra("owner_id", AccountManager.getCurrentUser().getId());
                    startActivity(intent);
                }
            }
        });

        // Registered before the switch below, so a counters update that the switch sends reaches
        // this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(countersReceiver, new IntentFilter("com.vk.admin.broadcast.counters"));

        AccountManager.switchAccount(false, null);
        // With no account, the sign-in screen opens and the main data is not loaded;
        // onActivityResult decides what follows.
        if (AccountManager.getCurrentUser() == null) {
            startActivityForResult(new Intent(this, AccountManagerActivity.class), 1010);
            return;
        }
        // After recreation the fragment manager restores the fragment, so only its id, its
        // reference and the bottom bar state are taken back. lastUserId is set so onResume sees no
        // change of account.
        if (savedInstanceState != null) {
            currentFragmentId = savedInstanceState.getInt("current_fragment", -1);
            contentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT");
            lastUserId = AccountManager.getCurrentUser().getId();
            bottomNavController.showForItem(currentFragmentId);
        } else {
            // A fresh start forces the start screen in.
            showFragment(getStartFragmentId(), true);
        }
        MainDataLoader.loadMainData(false);
    }

    private int getStartFragmentId() {
        int id = getIntent().getIntExtra("fragment_id", 0);
        if (id != 0)
            return id;
        // The preference is kept as a string and parsed; when it is unset, screen 3 opens.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("open_at_startup", "3"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // drawerController is null when onCreate ended early, and then there is nothing to
        // refresh.
        if (drawerController == null)
            return;
        // Reloads when another screen flagged it or the account changed since the current screen
        // was built; the silent switch sends no counters broadcast because reload loads the main
        // data itself.
        if (recreateOnResume || (AccountManager.getCurrentUser() != null && lastUserId != 0 && lastUserId != AccountManager.getCurrentUser().getId())) {
            recreateOnResume = false;
            AccountManager.switchAccountInternal(true, false, null);
            reload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search view and the fragment see every result before the sign-in request is handled.
        if (searchView != null)
            searchView.onActivityResult(requestCode, resultCode, data);
        if (contentFragment != null)
            contentFragment.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1010) {
            if (AccountManager.getCurrentUser() == null) {
                // Signing in was left without an account: nothing to show.
                finish();
            } else if (resultCode == RESULT_OK) {
                // onActivityResult runs before onResume, so clearing the flag keeps onResume from
                // reloading a second time.
                recreateOnResume = false;
                reload();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the open search first, then the start drawer; the activity closes only when
        // no fragment is shown or the fragment is closable and agrees.
        if (searchView != null && searchView.isCanCollapseOnBackPress() && searchView.isOpen())
            searchView.hide();
        else if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (contentFragment == null || (contentFragment.isClosable() && contentFragment.onCloseRequested()))
            super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to restore the same screen.
        outState.putInt("current_fragment", currentFragmentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, which happens only after the EXIT check.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(countersReceiver);
    }

    /**
     * Opens the screen with the given id (see ScreenFactory) as the content; with force set it is
     * opened again even when it is the current one.
     */
    public void showFragment(int id, boolean force) {
        // Nothing is shown without an account.
        if (AccountManager.getCurrentUser() == null)
            return;
        // Without force, picking the screen already shown keeps it.
        if (!force && id == currentFragmentId && contentFragment != null)
            return;
        // A fragment that refuses to close keeps its place, and the id stays unchanged.
        if (contentFragment != null && !contentFragment.onCloseRequested())
            return;
        listener = null;
        currentFragmentId = id;
        // Recorded so onResume and countersReceiver can tell when the account has changed under
        // this screen.
        lastUserId = AccountManager.getCurrentUser().getId();
        bottomNavController.showForItem(id);

        // The new fragment sets its own toolbar through setToolbar.
        toolbar = null;
        if (AccountManager.getCurrentGroupId() == 0 && AccountManager.getCurrentDialog() == null) {
            // The account runs no community (and no ads cabinet is open): the empty state.
            contentFragment = new GroupFragment();
            bottomNavController.hideBottomBar();
        } else {
            // If the factory yields null, no transaction runs, although the id and the bottom bar
            // are already updated.
            contentFragment = new ScreenFactory().createScreen(id);
        }
        if (contentFragment != null) {
            // The extras of the intent go to the screen the intent asked for.
            Bundle extras = getIntent().getExtras();
            // For example, an intent asking for screen 5 passes its extras when 5 is shown; any
            // other screen gets an empty bundle. A missing fragment_id reads as 0.
            contentFragment.setArguments(extras != null && extras.getInt("fragment_id") == id ? extras : new Bundle());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, contentFragment, "FRAGMENT");
            // Allowing state loss lets this run from results and broadcasts that may arrive after
            // the state was saved.
            ft.commitAllowingStateLoss();
        }
        // Dismisses the snackbar the previous screen left.
        raiseFab();
    }

    /**
     * Rebuilds the drawer, the bottom bar and the content for the current account, and syncs its
     * main data (the drawer's communities and the counters).
     */
    private void reload() {
        // The main data loads first, then the drawer and bottom bar are rebuilt, and finally the
        // current screen, or the start screen when there is none, is forced in again.
        MainDataLoader.loadMainData(true);
        drawerController.refresh();
        bottomNavController.recheckBottomNav();
        showFragment(currentFragmentId == -1 ? getStartFragmentId() : currentFragmentId, true);
    }

    private BroadcastReceiver countersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A clean update with no accounts left opens sign-in; with another account current,
            // the screen reloads. A plain update only refreshes badges and drawer counters.
            if (intent.getBooleanExtra("clean", false)) {
                if (App.accounts.size() == 0) {
                    startActivityForResult(new Intent(MainActivity.this, AccountManagerActivity.class), 1010);
                } else if (AccountManager.getCurrentUser() != null && lastUserId != AccountManager.getCurrentUser().getId()) {
                    reload();
                }
            } else {
                bottomNavController.refreshBadges();
                drawerController.notifyAdapters();
            }
            // A full drawer reset is honoured on either kind of update.
            if (intent.getBooleanExtra("drawer_full_reset", false))
                drawerController.refresh();
        }
    };

    @Override
    public void setToolbar(Toolbar toolbar) {
        setToolbarNavigation(toolbar, false);
    }

    @Override
    public void setToolbarNavigation(Toolbar toolbar, boolean back) {
        // A null toolbar is ignored, and the previous one stays recorded.
        if (toolbar == null)
            return;
        if (back) {
            toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_back_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            // Without back, the navigation icon is removed.
            toolbar.setNavigationIcon(null);
        }
        this.toolbar = toolbar;
    }

    @Override
    public void setToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
        // inflateMenu adds to items already there; setToolbarVisible(true) clears the menu first.
        actionToolbar.inflateMenu(menuRes);
        actionToolbar.setOnMenuItemClickListener(listener);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // Showing clears the action menu and unlocks the end drawer; hiding locks it closed.
        if (visible)
            actionToolbar.getMenu().clear();
        drawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
    }

    @Override
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void hideSearchView() {
        // Here hiding search only hides the bottom bar, and isSearchVisible reports false.
        bottomNavController.hideBottomBar();
    }

    @Override
    public boolean isSearchVisible() {
        return false;
    }

    @Override
    public void setContentLocked(boolean locked) {
        // Locking the content opens the end drawer over it; unlocking closes it.
        if (!locked)
            drawerLayout.closeDrawer(GravityCompat.END);
        else
            drawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        // Looked up on each call rather than kept in a field.
        return findViewById(R.id.coordinator_layout);
    }

    @Override
    public void setSecondaryPanel(View panel) {
        ViewGroup group = findViewById(R.id.secondary_view_group);
        // A new panel replaces the previous one, and null just empties the area.
        group.removeAllViews();
        if (panel != null)
            group.addView(panel);
    }

    @Override
    public BottomNavigationHelper getBottomPanel() {
        return bottomNavController;
    }

    @Override
    public void resetLayout() {
        // Shows the current screen again from scratch.
        showFragment(currentFragmentId, true);
    }
}
