/*
 * Shows one tab listing the groups returned by AccountManager.getGroups(false) through a
 * PushSettingsAdapter. captureScrollStates builds the page, its layout, background and adapter on
 * the first call and only reloads the adapter's items on later calls. Either path then refreshes
 * the pages and empty views. Paging, loading and close hooks do nothing or allow the action.
 */
package com.vk.admin.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.adapters.PushSettingsAdapter;
import com.vk.admin.fragments.base.TabbedListFragment;

public class CommunityNotificationsFragment extends TabbedListFragment {

    private PushSettingsAdapter notificationsAdapter;

    private RecyclerView postList;

    /**
     * postList doubles as the first-call flag: null means no page exists yet, so a second call
     * reloads the existing adapter instead of adding a duplicate tab.
     */
    private void captureScrollStates(){
        if (postList == null){
            postList = addPage(getString(R.string.all));

            // Layout managers
            postList.setLayoutManager(new LinearLayoutManager(getActivity()));
            postList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));

            notificationsAdapter = new PushSettingsAdapter(getActivity(), AccountManager.getGroups(false));
            postList.setAdapter(notificationsAdapter);
        } else {
            notificationsAdapter.refreshItems();
        }
        refreshPages();
        updateEmptyViews();
    }

    @Override
    protected void setupContent(View content, LayoutInflater inflater, Bundle savedInstanceState) {
        toolbar.setTitle(getString(R.string.communities_notifications));

        captureScrollStates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadPage(int index) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public boolean onCloseRequested() {
        // Nothing here is editable, so closing never needs confirmation.
        return true;
    }
}
