/*
 * Base of screens that host a content fragment. Subclasses supply the toolbar, search, drawer and
 * panel hooks that fragments call through contentFragment's host. The class itself keeps the last
 * snackbar so it can be dismissed when a new fragment opens, and it stores the keyboard state and
 * height that a KeyboardHelper writes through the setters.
 */
package com.vk.admin.activities;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.BottomNavigationHelper;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.KeyboardHelper;
import com.vk.admin.views.SearchView;

/**
 * Base of the screens that host a content fragment: the toolbar, search and panel hooks the
 * fragments call, and the keyboard state that KeyboardHelper reports.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The fragment now shown; subclasses replace it when they switch screens.
     */
    public BaseFragment contentFragment;
    protected Toolbar toolbar;
    protected Toolbar actionToolbar;
    protected SearchView searchView;
    protected View contentView;
    /**
     * The keyboard listener of the current screen; MainActivity.showFragment sets it back to null
     * for each new screen.
     */
    protected KeyboardHelper.KeyboardListener listener;

    private Snackbar snackbar;
    private boolean keyboardShown = false;
    private int keyboardHeight = 0;

    public abstract void setToolbar(Toolbar toolbar);

    public abstract void setToolbarNavigation(Toolbar toolbar, boolean back);

    public abstract void setToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener listener);

    public abstract void setToolbarVisible(boolean visible);

    public abstract void setSearchView(SearchView searchView);

    public abstract void hideSearchView();

    public abstract boolean isSearchVisible();

    public abstract void setContentLocked(boolean locked);

    public abstract CoordinatorLayout getCoordinatorLayout();

    public abstract void setSecondaryPanel(View panel);

    public abstract BottomNavigationHelper getBottomPanel();

    public abstract void resetLayout();

    /**
     * An action is added only when both its name and its listener are given. Each call replaces
     * the stored snackbar without dismissing the previous one.
     */
    public void showSnackbar(String message, String actionName, View.OnClickListener listener, int length) {
        snackbar = Snackbar.make(getCoordinatorLayout(), message, length);
        if (actionName != null && listener != null)
            snackbar.setAction(actionName, listener);
        snackbar.show();
    }

    /**
     * The snackbar shown last, or null.
     */
    public Snackbar getSnackbar() {
        return snackbar;
    }

    /**
     * Called when a new content fragment opens: a snackbar left by the previous one no longer
     * holds the button up.
     */
    public void raiseFab() {
        // After this getSnackbar returns null until the next showSnackbar.
        if (snackbar != null)
            snackbar.dismiss();
        snackbar = null;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Both conditions must hold: a large screen in portrait does not count as the tablet layout.
     */
    public boolean isTabletLayout() {
        return CommonUtils.isLargeScreen() && CommonUtils.isLandscape();
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void setKeyboardShown(boolean shown) {
        keyboardShown = shown;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public void setKeyboardHeight(int height) {
        keyboardHeight = height;
    }

    public void setKeyboardListener(KeyboardHelper.KeyboardListener listener) {
        this.listener = listener;
    }
}
