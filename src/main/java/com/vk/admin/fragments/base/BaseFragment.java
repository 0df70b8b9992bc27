package com.vk.admin.fragments.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the content fragments that WrapperActivity and MainActivity host: the toolbar, and the
 * hooks the host asks before closing or switching the screen.
 */
public abstract class BaseFragment extends Fragment {
    protected Toolbar toolbar;
    /**
     * The request code the screen answers with when it was opened for a result (argument "request_code").
     */
    public int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt gives 0 when "request_code" is absent.
            requestCode = getArguments().getInt("request_code");
        }
    }

    /**
     * Inflates the menu into the fragment's toolbar; its items go to onOptionsItemSelected.
     */
    public Menu inflateToolbarMenu(int menuRes) {
        // Toolbar items go through onOptionsItemSelected, so subclasses handle them as ordinary
        // options-menu items.
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        return toolbar.getMenu();
    }

    /**
     * Called with the loading state; does nothing unless overridden.
     */
    public void onLoadingChanged(boolean loading) {
    }

    /**
     * Asked before the screen closes; false keeps it open.
     */
    public boolean onCloseRequested() {
        return true;
    }

    /**
     * Whether the screen has already left its activity.
     */
    public boolean isClosed() {
        // A screen that is not added counts as closed, including before it is first attached.
        return !isAdded();
    }

    /**
     * False makes the back key do nothing on this screen.
     */
    public boolean isClosable() {
        return true;
    }

    /**
     * Called when the screen becomes the visible one.
     */
    public void onScreenShown() {
    }

    /**
     * Whether the intent asks to close this very screen.
     */
    public boolean isCloseRequestFor(Intent intent) {
        // By default no intent closes a screen.
        return false;
    }

    /**
     * Adds the extras that identify this screen to an intent.
     */
    public void putIdentityExtras(Intent intent) {
    }
}
