/*
 * Shows a user's friends on an "all" page and, when there are mutual friends, on a second page.
 * Both come from a FriendsList kept in a shared in-memory cache keyed by owner. setupContent uses
 * a cached list if one exists and loads otherwise, and each load writes its result back to the
 * cache and rebinds the adapters. In choose mode the rows are selectable and done returns the
 * checked people from the "all" list. Otherwise each list gets FriendActionHelper's popup menu,
 * which removes a row after an action. On close, the cache entry is dropped unless it belongs to
 * the current user.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.ads.details.FriendsList;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.FriendActionHelper;

import java.util.ArrayList;

/**
 * Friends of a user.
 * Parameters: owner_id long - whose friends (the current user by default),
 * choose boolean - pick people: the checked ones go back in the "users" extra.
 */
public class FriendsFragment extends TabbedListFragment {
    /**
     * Defaults to the current user's id when no "owner_id" is given.
     */
    private long ownerId;
    private boolean chooseMode;
    /**
     * The same instance is stored in ItemCache under getCacheKey.
     */
    private FriendsList friends;
    private RecyclerView allList;
    private RecyclerView mutualList;
    /**
     * Only the "all" adapter is kept, because done reads selections from it alone.
     */
    private UserGroupListAdapter allAdapter;

    /**
     * Also the key FriendActionHelper reads the current user's friend lists from.
     */
    private String getCacheKey() {
        // Owner 12, for example, gives the key "friendslist_12".
        return "friendslist_" + String.valueOf(ownerId);
    }

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        // Set before the arguments are read, so it becomes the default when "owner_id" is absent.
        ownerId = AccountManager.getCurrentUser().getId();
        if (getArguments() != null) {
            ownerId = getArguments().getLong("owner_id", ownerId);
            chooseMode = getArguments().getBoolean("choose", false);
        }
        toolbar.setTitle(getString(R.string.friends));
        if (chooseMode)
            inflateToolbarMenu(R.menu.done_black);

        // A cache hit shows the lists with no request; a refresh through loadPage still fetches.
        if (ItemCache.getInstance().getItemCache().containsKey(getCacheKey())) {
            friends = (FriendsList) ItemCache.getInstance().getItemCache().get(getCacheKey());
            showLists();
        } else
            loadFriends();
    }

    private void loadFriends() {
        RequestParams params = new RequestParams();
        params.put("user_id", ownerId);
        params.put("fields", "photo_100,photo_200,online,last_seen,lists");
        VkApi.executeApi().getFriends(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                // The spinner shows only when nothing has been displayed yet.
                if (friends == null)
                    progressBar.setVisibility(View.VISIBLE);
                hideEmptyViews();
            }

            @Override
            public void onResult(ApiResponse response) {
                friends = FriendsList.fromContext(response);
                // The result is cached before the isAdded check, so it still fills the cache if
                // the fragment has already detached.
                ItemCache.getInstance().getItemCache().put(getCacheKey(), friends);
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                if (isAdded())
                    showLists();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                refreshEmptyViews();
            }

            @Override
            public void onApiFailure(ApiError error) {
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                refreshEmptyViews();
            }
        });
    }

    private void showLists() {
        // The page is added once, and reloads only rebind its adapter.
        if (allList == null)
            allList = addPage(getString(R.string.all));
        allAdapter = bindList(allList, friends.getVisible());
        // The mutual page is added only when the mutual list is non-null and non-empty.
        if (friends.getMutual() != null && friends.getMutual().size() > 0) {
            if (mutualList == null)
                mutualList = addPage(getString(R.string.mutual_friends));
            bindList(mutualList, friends.getMutual());
        }
        setRefreshEnabled(true);
        refreshPages();
        updateEmptyViews();
    }

    private UserGroupListAdapter bindList(RecyclerView list, ArrayList<Attachment> items) {
        final UserGroupListAdapter adapter = new UserGroupListAdapter(getActivity(), items);
        // Choose mode replaces the action menu with row selection.
        if (chooseMode) {
            adapter.enableSelection();
        } else {
            FriendActionHelper helper = new FriendActionHelper(getActivity(), new FriendActionHelper.FriendActionListener() {
                @Override
                public void onFriendAction(UserProfile user, int position) {
                    // The row is removed only from the list whose menu was used.
                    adapter.removeItemAt(position);
                }
            });
            // The flag is true when viewing the current user's own friends.
            helper.showPopupMenu(adapter, ownerId == AccountManager.getCurrentUser().getId());
        }
        list.setAdapter(adapter);
        return adapter;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done && allAdapter != null) {
            ArrayList<UserProfile> users = new ArrayList<>();
            // Only checked UserProfile rows are collected; with nothing checked, RESULT_OK is
            // still returned with an empty list.
            for (Attachment a : allAdapter.getItems()) {
                if (a instanceof UserProfile && ((UserProfile) a).isSelected())
                    users.add((UserProfile) a);
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra("users", users);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
        // The superclass still sees every item, including done.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Every page index reloads the same friends data, which refreshes both pages.
        loadFriends();
    }

    @Override
    public boolean onCloseRequested() {
        // The current user's friends stay cached for the friend-list dialog.
        if (ownerId != AccountManager.getCurrentUser().getId())
            ItemCache.getInstance().getItemCache().remove(getCacheKey());
        return true;
    }
}
