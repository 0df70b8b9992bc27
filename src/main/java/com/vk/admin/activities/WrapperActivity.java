/*
 * Hosts a single content screen, built by ScreenFactory from a numeric id. The screen sits in a
 * layout with a start navigation drawer, an end drawer holding a secondary toolbar and panel, and
 * a bottom navigation bar. Screens call back through the BaseActivity hooks to install their
 * toolbar, search view, end-drawer menu and panel; openFragment resets those hooks for each new
 * screen. Local broadcasts keep counters fresh, force reloads after account changes and close the
 * current screen when another wrapper opens a new one. Finishing and back presses go through the
 * fragment's isClosed/onCloseRequested checks, so a screen can refuse to be left.
 */
package com.vk.admin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.adapters.DrawerAdapter2;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.OptionItem;
import com.vk.admin.fragments.ConversationFragment;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.BottomNavigationHelper;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.GroupViewTracker;
import com.vk.admin.utils.KeyboardHelper;
import com.vk.admin.utils.NavigationDrawerController;
import com.vk.admin.utils.ScreenFactory;
import com.vk.admin.views.SearchView;

public class WrapperActivity extends BaseActivity {
    /**
     * Pixel distances used by the drawer slide animation and by onResume. With the end drawer half
     * open (offset 0.5), content and bottom bar sit at -125dp, the screen toolbar at +22dp and the
     * action toolbar at 24dp - 48dp = -24dp.
     */
    final int drawerWidth = CommonUtils.dpToPx(250.0F);
    final int contentShift = CommonUtils.dpToPx(30.0F);
    final int rightShift = CommonUtils.dpToPx(44.0F);
    final int toolbarInset = CommonUtils.dpToPx(48.0F);

    private DrawerLayout drawerLayout;
    private BottomNavigationHelper bottomNavController;
    private NavigationDrawerController drawerController;
    private AHBottomNavigation bottomNavigation;

    private View rightDrawer;

    private ViewGroup secondaryViewGroup;

    private boolean drawerEnabled = false;
    /**
     * -1 until a screen is opened or restored from the "current_fragment" state key.
     */
    private int currentFragmentId = -1;
    private boolean bottomNavVisible = false;
    private boolean wideLayout = false;
    /**
     * Zero until openFragment records the account a screen was built for. While it is zero,
     * loadKeyboardHeight only reacts to a missing account.
     */
    private long lastUserId = 0;
    /**
     * Set by a "clean" counters broadcast and never reset, so every later onResume refreshes the
     * drawer.
     */
    private boolean cleanRequested = false;

    // Reloads the screen when no account is active or the active account has changed.
    private boolean loadKeyboardHeight(){
        // Also called from onResume, onActivityResult and the counters receiver. An account switch
        // made elsewhere is therefore picked up the next time this activity resumes.
        if (AccountManager.getCurrentUser() == null || (lastUserId != 0 &&
                lastUserId != AccountManager.getCurrentUser().getId())) {
            reloadFragment(true);
            return true;
        }
        return false;
    }

    private boolean isNoAccountFlagSet(){
        Intent intent = getIntent();
        if(intent == null)
            return false;

        return intent.getBooleanExtra("flag_no_account", false);
    }

    /**
     * Every finish request, including those from resetLayout, openFragment and the receivers,
     * passes through this check. An open screen whose onCloseRequested returns false keeps the
     * activity alive; an already closed screen is not asked again.
     */
    @Override
    public void finish() {
        if (contentFragment != null) {
            if (contentFragment.isClosed() || contentFragment.onCloseRequested())
                super.finish();
        } else
            super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AdminLog.logInfo("WrapperActivity: OnActivityResult");

        // Results are forwarded to the search view and the screen before the account check below,
        // so they still see the result for request code 1010.
        if (searchView != null)
            searchView.onActivityResult(requestCode, resultCode, data);

        if (contentFragment != null)
            contentFragment.onActivityResult(requestCode, resultCode, data);

        // 1010 is the request code used when AccountManagerActivity is started from the drawer, so a
        // successful login reloads for the new account.
        if (requestCode == 1010 && resultCode == RESULT_OK && data != null) {
            loadKeyboardHeight();
            MainActivity.applyScreenFlag(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the search view, then the start drawer, then the
        // end drawer. Only then does it reach the screen.
        if (searchView != null && searchView.isCanCollapseOnBackPress() && searchView.isOpen())
            searchView.hide();
        else if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
        if (drawerLayout.isDrawerOpen(Gravity.END))
            drawerLayout.closeDrawer(Gravity.END);
        else {
            if (contentFragment != null) {
                // A non-closable screen swallows the back press entirely.
                if (!contentFragment.isClosable())
                    return;

                if (contentFragment instanceof ConversationFragment) {
                    // If hideSelectionBar returns false, the press is consumed here without asking
                    // the screen to close.
                    if (((ConversationFragment) contentFragment).hideSelectionBar()) {
                        if (contentFragment.isClosed() || contentFragment.onCloseRequested())
                            super.onBackPressed();
                    }
                } else {
                    if (contentFragment.isClosed() || contentFragment.onCloseRequested())
                        super.onBackPressed();
                }
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountManager.switchAccount(false, null);

        // Restored before the bottom bar is set up below, so after rotation the bar matches the
        // screen that was showing.
        if (savedInstanceState != null)
            currentFragmentId = savedInstanceState.getInt("current_fragment");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_color_transparent));
            // Content is laid out under the status bar. That is why the secondary toolbar, screen
            // toolbars and the search view each get the status bar height added as top padding or
            // margin.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Wide mode replaces the sliding end drawer with a side panel (rightDrawer) toggled by
        // visibility, and turns off the content shift when the start drawer slides.
        wideLayout = CommonUtils.isLargeScreen() && CommonUtils.isLandscape();

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.secondary_toolbar).getLayoutParams().height += CommonUtils.getStatusBarHeight();
            findViewById(R.id.secondary_toolbar).setPadding(0, CommonUtils.getStatusBarHeight(), 0, 0);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavController = new BottomNavigationHelper(bottomNavigation, new BottomNavigationHelper.BottomNavigationCallback() {
            @Override
            public void onSelected(int itemId) {
                openFragment(itemId);
            }

            @Override
            public void onReselected() {

            }
        });
        bottomNavigation.setUseElevation(!wideLayout);
        bottomNavVisible = bottomNavController.showForItemInContext(this, currentFragmentId);
        drawerController = new NavigationDrawerController(this, ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), new DrawerAdapter2.OnDrawerItemListener() {
            @Override
            public void onItemClick(int fragmentId, int userId) {
                // The negative ids are drawer actions rather than screens, each starting another
                // activity or switching account. Any other id is a screen.
                if (fragmentId == -1231) {
                    startActivity(new Intent(WrapperActivity.this, SearchActivity.class));
                } else if (fragmentId == -9922) {
                    AccountManager.switchAccount(true, null);

                    drawerLayout.closeDrawer(GravityCompat.START);
                    // The reload runs after a 270 ms delay, following the closeDrawer call just
                    // above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadFragment(true);
                        }
                    }, 270);
                } else if (fragmentId == -9923) {
                    Intent intent = new Intent(WrapperActivity.this, AccountManagerActivity.class);
                    // 1010 is the request code that onActivityResult checks to reload after a
                    // login.
                    startActivityForResult(intent, 1010);
                } else if (fragmentId == -9924) {
                    startActivity(new Intent(WrapperActivity.this, GroupCreatorActivity.class));
                } else {
                    // This broadcast also reaches this activity's own destroyReceiver, so the
                    // current screen is asked to close before MainActivity is brought to the front
                    // with the chosen screen. FLAG_ACTIVITY_CLEAR_TOP removes activities above an
                    // existing MainActivity instead of stacking a new one.
                    Intent intent = new Intent("com.vk.admin.broadcast.wrapper.destroy");
                    LocalBroadcastManager.getInstance(WrapperActivity.this).sendBroadcast(intent);

                    Intent wrapperIntent = new Intent(WrapperActivity.this, MainActivity.class);
                    wrapperIntent.putExtra("fragment_id", fragmentId);
                    wrapperIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(wrapperIntent);
                }
            }

            @Override
            public void onItemLongClick(int fragmentId, int userId) {
                if (fragmentId == -1231) {
                    startActivity(new Intent(WrapperActivity.this, SearchActivity.class));
                } else {
                    // A long press opens the screen in an additional WrapperActivity on top of
                    // this one, leaving this one intact.
                    Intent mainIntent = new Intent(WrapperActivity.this, WrapperActivity.class);
                    mainIntent.putExtra("fragment_id", fragmentId);
                    startActivity(mainIntent);
                }
            }

            @Override
            public void onItemChecked(OptionItem o) {

            }

            @Override
            public void onButtonClick(long id) {

            }
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The bottom bar is hidden while the keyboard is up. It returns only if the current
            // screen wants it (bottomNavVisible), so a screen without the bar does not gain one.
            KeyboardHelper.attach(this, new KeyboardHelper.KeyboardListener() {
                @Override
                public void onKeyboardShown() {
                    if(listener != null)
                        listener.onKeyboardShown();
                    bottomNavigation.setVisibility(View.GONE);
                }

                @Override
                public void onKeyboardHidden() {
                    if(listener != null)
                        listener.onKeyboardHidden();
                    if(bottomNavVisible)
                        bottomNavigation.setVisibility(View.VISIBLE);
                }
            });
        }

        secondaryViewGroup = findViewById(R.id.secondary_view_group);
        actionToolbar = findViewById(R.id.secondary_toolbar);

        actionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In wide mode the navigation button toggles the side panel's visibility through
                // setContentLocked(true) before closing any open drawer.
                if(wideLayout) {
                    setContentLocked(true);
                }
                drawerLayout.closeDrawers();
            }
        });

        rightDrawer = findViewById(R.id.right_drawer);
        contentView = findViewById(R.id.container);

        // drawerEnabled is still false at this point, so in wide mode the side panel starts hidden
        // until a screen calls setToolbarVisible(true).
        if(!drawerEnabled && wideLayout)
            rightDrawer.setVisibility(View.GONE);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // As the end drawer opens (offset 0 to 1), content and bottom bar move left by up
                // to drawerWidth. The screen toolbar moves right by up to rightShift, and the
                // action toolbar slides from -toolbarInset to 0. At offset 1 this gives -250dp,
                // +44dp and 0.
                if(drawerView == rightDrawer) {
                    drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
                    contentView.setTranslationX(-drawerWidth * slideOffset);
                    bottomNavigation.setTranslationX(-drawerWidth * slideOffset);

                    if (toolbar != null)
                        toolbar.setTranslationX(rightShift * slideOffset);

                    actionToolbar.setTranslationX(toolbarInset * slideOffset - toolbarInset);
                } else {
                    drawerLayout.setScrimColor(0x95000000);

                    // In wide mode the start drawer dims the content without shifting it;
                    // otherwise content moves right by up to contentShift, 15dp at offset 0.5.
                    if(!wideLayout) {
                        contentView.setTranslationX(contentShift * slideOffset);
                        bottomNavigation.setTranslationX(contentShift * slideOffset);
                    }
                }

                if(KeyboardHelper.keyboardVisible)
                    CommonUtils.hideKeyboardForActivity(WrapperActivity.this);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening either drawer locks the other one closed so both can never be open
                // together.
                if(drawerView == rightDrawer) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
                } else
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The end drawer is unlocked again only when the start drawer closes and the
                // current screen has the drawer enabled; the start drawer is unlocked again when
                // the end drawer closes, unless App.pollingMode keeps it locked.
                if(drawerView != rightDrawer && drawerEnabled) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
                } else if(drawerView == rightDrawer && App.pollingMode == 0) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        // A nonzero pollingMode keeps the start drawer locked. onDrawerClosed honours the same
        // flag when it would unlock it.
        if (App.pollingMode != 0)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);

        AccountManager.switchAccount(false, new AccountManager.AccountInitListener() {
            @Override
            public void onInitResult(int microCode) {
                // Results 2 and 3 show the current account in the drawer; 0 closes the wrapper
                // unless the intent carries flag_no_account. Other results change nothing.
                switch (microCode){
                    case 2:
                    case 3:
                        drawerController.bindCurrentUser();
                        break;
                    case 0:
                        if(!isNoAccountFlagSet())
                            finish();
                        break;
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // On a fresh launch with extras, the screen comes from fragment_id, defaulting to 0.
        // Otherwise the screen kept by the FragmentManager under the "FRAGMENT" tag, which
        // openFragment uses, is picked up again.
        if (extras != null && savedInstanceState == null) {
            openFragment(extras.getInt("fragment_id", 0));

            if (extras.containsKey("from_event_notification")) {
                long id = extras.getLong("group_id");
                new GroupViewTracker().sendGroupView(id);
            }
        } else
            contentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT");

        // Registered here and unregistered in onDestroy, so both receivers also fire while the
        // activity is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(countersReceiver, new IntentFilter("com.vk.admin.broadcast.counters"));
        LocalBroadcastManager.getInstance(this).registerReceiver(destroyReceiver, new IntentFilter("com.vk.admin.broadcast.wrapper.destroy"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(countersReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(destroyReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An end drawer that is already open does not replay its slide, so the fully open
        // positions are applied directly. This matches onDrawerSlide at offset 1: content at
        // -drawerWidth, toolbar at +rightShift and the action toolbar at toolbarInset -
        // toolbarInset = 0.
        if(drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
            contentView.setTranslationX(-drawerWidth);
            bottomNavigation.setTranslationX(-drawerWidth);

            if(toolbar != null)
                toolbar.setTranslationX(rightShift);

            actionToolbar.setTranslationX(0);
        }

        if(cleanRequested && drawerController != null)
            drawerController.refresh();
        loadKeyboardHeight();
    }

    private BroadcastReceiver countersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "clean" broadcast reloads the screen while any account remains. With no accounts
            // left, the wrapper closes unless the intent carries flag_no_account.
            if (intent.getBooleanExtra("clean", false)) {
                cleanRequested = true;
                if (App.accounts.size() > 0) {
                    // Exceptions from reloading, such as a fragment transaction while the activity
                    // is in the background, are logged and dropped. onResume retries through
                    // cleanRequested and loadKeyboardHeight.
                    try {
                        loadKeyboardHeight();
                    } catch (Exception e){
                        AdminLog.logError("Activity is in background");
                    }
                } else if(!isNoAccountFlagSet())
                    finish();
            } else {
                // Without "clean", only the counters shown in the bottom bar and drawer are
                // redrawn; the screen is not rebuilt.
                if(bottomNavController != null)
                    bottomNavController.recheckBottomNav();
                if(drawerController != null)
                    drawerController.notifyAdapters();
            }

            // Checked independently of "clean", so one broadcast can both reload the screen and
            // fully rebuild the drawer.
            if (intent.getBooleanExtra("drawer_full_reset", false) && drawerController != null)
                drawerController.refresh();
        }
    };

    private BroadcastReceiver destroyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (contentFragment != null) {
                AdminLog.logInfo("Destroy current Wrapper fragment");
                // Only the screen is asked to close; the activity itself stays open.
                if(!contentFragment.isClosed())
                    contentFragment.onCloseRequested();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate under the same key.
        outState.putInt("current_fragment", currentFragmentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setSecondaryPanel(View actionPanel) {
        if(actionPanel instanceof RecyclerView) {
            // Panels that are RecyclerViews get 8dp of top padding with clipping off, so their
            // items can scroll through the padding area.
            actionPanel.setPadding(actionPanel.getPaddingLeft(), CommonUtils.dpToPx(8.0F), actionPanel.getPaddingRight(), actionPanel.getPaddingBottom());
            ((RecyclerView) actionPanel).setClipToPadding(false);
        }
        // The group holds at most one panel: the previous one is always removed, and passing null
        // just clears it.
        secondaryViewGroup.removeAllViews();

        if (actionPanel != null)
            secondaryViewGroup.addView(actionPanel);
    }

    public void openFragment(int id) {
        // Without an active account no screen can be built, so the wrapper closes instead.
        if(AccountManager.getCurrentUser() == null) {
            finish();
            return;
        }

        // Drops the previous screen's keyboard listener so keyboard events stop reaching a screen
        // that is being replaced.
        listener = null;

        // The current screen can refuse the switch. In that case the id, the toolbar state and
        // lastUserId stay as they were.
        if (contentFragment != null && !contentFragment.onCloseRequested())
            return;
        contentFragment = null;

        lastUserId = AccountManager.getCurrentUser().getId();

        ScreenFactory screenFactory = new ScreenFactory();
        // The end drawer is locked and the side panel hidden until the new screen enables them
        // through setToolbarVisible(true).
        setToolbarVisible(false);
        currentFragmentId = id;

        // The bottom bar appears only when both user_id and owner_id in the extras equal the
        // current account's id, and either key defaults to that id when absent. Extras with an
        // owner_id belonging to someone else therefore hide the bar, as do missing extras.
        if (getIntent().getExtras() != null && getIntent().getExtras().getLong("user_id", AccountManager.getCurrentUser().getId()) == AccountManager.getCurrentUser().getId() && getIntent().getExtras().getLong("owner_id", AccountManager.getCurrentUser().getId()) == AccountManager.getCurrentUser().getId()) {
            bottomNavVisible = bottomNavController.showForItemInContext(this, id);
        } else {
            bottomNavVisible = false;
        }

        // ScreenFactory may yield null. The container then keeps its old view, and contentFragment
        // stays null, so back and finish are no longer gated.
        contentFragment = screenFactory.createScreen(id);
        if (contentFragment != null) {
            // Cleared so the drawer animation stops moving the old screen's toolbar until the new
            // screen registers its own through setToolbar.
            toolbar = null;

            contentFragment.setArguments(getIntent().getExtras());

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container, contentFragment, "FRAGMENT");
            // Allows the switch even after state has been saved, as happens when a broadcast
            // triggers a reload in the background. The transaction can then be lost if the
            // activity is recreated.
            ft.commitAllowingStateLoss();
        }

        raiseFab();
    }

    @Override
    public void setContentLocked(boolean lockContent) {
        // Wide mode toggles the side panel only when lockContent is true, flipping the stored
        // AppSettings flag so the choice survives. In narrow mode the end drawer is toggled
        // whatever the argument.
        if(wideLayout) {
            if(lockContent) {
                if(AppSettings.isRightDrawerOpened())
                    rightDrawer.setVisibility(View.GONE);
                else
                    rightDrawer.setVisibility(View.VISIBLE);

                AppSettings.setRightDrawerOpened(!AppSettings.isRightDrawerOpened());
            }
        } else {
            if(drawerLayout.isDrawerOpen(Gravity.END))
                drawerLayout.closeDrawer(Gravity.END);
            else
                drawerLayout.openDrawer(Gravity.END);
        }
    }

    public void reloadFragment(boolean notifyAdapters) {
        // The drawer and bottom bar are refreshed first. The current screen is reopened only when
        // notifyAdapters is true, and that reopen still passes through openFragment's close check.
        drawerController.refresh();
        bottomNavVisible = bottomNavController.recheckBottomNav();

        if(notifyAdapters)
            openFragment(currentFragmentId);
    }

    @Override
    public void hideSearchView() {
        // Hides the bottom bar and marks it unwanted, so the keyboard listener does not bring it
        // back after the keyboard closes.
        bottomNavVisible = false;
        if(bottomNavController != null)
            bottomNavController.hideBottomBar();
    }

    @Override
    public boolean isSearchVisible() {
        // Returns the wide-layout flag.
        return wideLayout;
    }

    @Override
    public void resetLayout() {
        if (contentFragment != null) {
            if (contentFragment.isClosed() || contentFragment.onCloseRequested())
                finish();
        } else
            finish();
    }

    @Override
    public void showSnackbar(String message, String actionName, View.OnClickListener listener, int length) {
        // Shown as a short Toast; the action, its listener and the requested length are ignored.
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setToolbar(Toolbar toolbar) {
        setToolbarNavigation(toolbar, false);
    }

    @Override
    public void setToolbarNavigation(Toolbar toolbar, boolean back) {
        // With the mini drawer turned off, every screen toolbar shows the back arrow and hides the
        // secondary menu layout, whatever the caller asked for.
        if(!AppSettings.isMiniDrawerEnabled())
            back = true;
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status bar height is added on each call, so a given toolbar should be passed
                // in only once.
                toolbar.getLayoutParams().height += CommonUtils.getStatusBarHeight();
                toolbar.setPadding(0, CommonUtils.getStatusBarHeight(), 0, 0);
            }

            if(!back)
                toolbar.setNavigationIcon(null);
            else
                toolbar.setNavigationIcon(R.drawable.ic_action_bar_arrow_back_black_24dp);
            toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_bar_overlow_black_24dp));

            if(back) {
                View menuLayout = findViewById(R.id.secondary_menu_layout);
                if (menuLayout != null)
                    menuLayout.setVisibility(View.GONE);
            } else {
                View menuLayout = findViewById(R.id.secondary_menu_layout);
                if (menuLayout != null)
                    menuLayout.setVisibility(View.VISIBLE);
            }

            toolbar.setNavigationContentDescription(R.string.go_back);

            // Kept so onDrawerSlide and onResume can shift this toolbar while the end drawer
            // moves.
            this.toolbar = toolbar;
        }
    }

    @Override
    public CoordinatorLayout getCoordinatorLayout() {
        return findViewById(R.id.coordinator_layout);
    }

    @Override
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
        if(searchView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The cast assumes the search view sits in a RelativeLayout. The margin keeps it
                // below the status bar in the fullscreen layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
                params.setMargins(0, CommonUtils.getStatusBarHeight(), 0, 0);
            }
        }
    }

    @Override
    public void setToolbarVisible(boolean visibility) {
        if (visibility) {
            // The menu is cleared before unlocking, so a following setToolbarMenu call starts from
            // an empty action toolbar.
            actionToolbar.getMenu().clear();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);

            if(wideLayout)
                rightDrawer.setVisibility(AppSettings.isRightDrawerOpened() ? View.VISIBLE : View.GONE);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
            if(wideLayout)
                rightDrawer.setVisibility(View.GONE);
        }
        // Read by onDrawerClosed, which re-unlocks the end drawer only for screens that enabled
        // it.
        drawerEnabled = visibility;
    }

    @Override
    public BottomNavigationHelper getBottomPanel() {
        return bottomNavController;
    }

    @Override
    public void setToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
        // inflateMenu adds to any items already present; only setToolbarVisible(true) clears them.
        actionToolbar.inflateMenu(menuRes);
        actionToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(listener != null)
                    listener.onMenuItemClick(item);
                // The caller's listener sees every item first. A tap on android.R.id.home then
                // closes the end drawer, and the item is always reported as handled.
                if (item.getItemId() == android.R.id.home) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
                return true;
            }
        });
    }
}
