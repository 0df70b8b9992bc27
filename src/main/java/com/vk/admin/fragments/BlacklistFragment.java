/*
 * Loads a community's ban list with one execute call and lets an admin open a banned user or
 * community, edit a ban, lift it, or add a new one. The page view is created on the first
 * successful result, and every result after that builds a fresh adapter on it. The search view
 * filters that adapter by text and resets the filter when it hides. groupId comes from the
 * arguments and is shared by every request and dialog.
 */
package com.vk.admin.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.adapters.BannedListAdapter;
import com.vk.admin.ads.details.BannedList;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.BanUserDialog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.SearchView;

/**
 * Black list of a community: edit or lift a ban, ban someone by a profile link, filter by name.
 * Parameters: group_id long - community's id.
 */
public class BlacklistFragment extends TabbedListFragment {
    /**
     * Stays 0 when the fragment was given no arguments.
     */
    private long groupId;
    private RecyclerView list;
    /**
     * Null until the first successful load, which is why the search listeners check it before
     * filtering.
     */
    private BannedListAdapter adapter;

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        if (getArguments() != null)
            groupId = getArguments().getLong("group_id");
        toolbar.setTitle(getString(R.string.black_list));
        searchView.setHint(getString(R.string.search));
        searchView.setCanCollapseOnBackPress(true);
        searchView.addListener(new SearchView.SearchViewAnimationListener() {
            @Override
            public void onHideStart() {
                // Hiding the search bar restores the full list by filtering with an empty string.
                if (adapter != null)
                    adapter.filter("");
            }

            @Override
            public void onShowStart() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onQuerySubmit(String query) {
            }

            @Override
            public void onOpen() {
            }

            @Override
            public void onTextChanged2(CharSequence newText) {
                // A null text is passed as an empty string, so the filter always receives a
                // string.
                if (adapter != null)
                    adapter.filter(newText == null ? "" : newText.toString());
            }
        });
        ((BaseActivity) getActivity()).setSearchView(searchView);
        inflateToolbarMenu(R.menu.search_add);
        loadBanList();
    }

    private void loadBanList() {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        VkApi.executeApi().getGroupBanList(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                // The spinner shows only before the first list exists; later reloads keep the
                // current rows visible.
                if (adapter == null)
                    progressBar.setVisibility(View.VISIBLE);
                hideEmptyViews();
            }

            @Override
            public void onResult(ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                // The answer can arrive after the fragment is detached, and showList needs the
                // activity and resources, so it is skipped then.
                if (isAdded())
                    showList(BannedList.from(response));
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                // A failure keeps the current adapter and lets refreshEmptyViews show the empty or
                // error state.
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

    private void showList(BannedList bannedList) {
        // The page is added only once, so reloads swap the adapter without adding a duplicate tab.
        if (list == null)
            list = addPage(getString(R.string.black_list));
        adapter = new BannedListAdapter(getActivity(), bannedList.getPairs());
        adapter.setListener(new BannedListAdapter.BannedActionListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                CommonUtils.openPeer(getActivity(), item);
            }

            @Override
            public void onButtonOneClick(Attachment item, final int position) {
                // The dialog gets the signed id from ownerIdOf: community 55 gives -55 and user 7
                // gives 7.
                BanUserDialog dialog = new BanUserDialog(getActivity(), ownerIdOf(item), groupId);
                dialog.setListener(new BanUserDialog.BanListener() {
                    @Override
                    public void onBanned() {
                        // After a ban is edited, only that row is redrawn, at the position
                        // captured when the button was tapped.
                        adapter.notifyItemChanged(position);
                    }
                });
                dialog.showDialogFor(item);
            }

            @Override
            public void onButtonTwoClick(Attachment item, int position) {
                unban(item, position);
            }
        });
        list.setAdapter(adapter);
        setRefreshEnabled(true);
        refreshPages();
        updateEmptyViews();
    }

    /**
     * Users by their id, communities by their negative id.
     */
    private long ownerIdOf(Attachment item) {
        if (item instanceof Group)
            return -((Group) item).getId();
        // Any item that is not a Group must be a UserProfile, or this cast throws.
        return ((UserProfile) item).getId();
    }

    private void unban(Attachment item, final int position) {
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        // A community is unbanned by owner_id with its negative id, and a user by user_id with the
        // plain id.
        if (item instanceof Group)
            params.put("owner_id", ownerIdOf(item));
        else
            params.put("user_id", ownerIdOf(item));
        VkApi.groupsApi().unbanUser(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse response) {
                // On success the row is removed locally without reloading, then the empty state is
                // rechecked.
                adapter.removeItem(position);
                updateEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
            }

            @Override
            public void onApiFailure(ApiError error) {
                // Uses the application context, so the toast needs no attached activity.
                Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            searchView.show();
        } else if (item.getItemId() == R.id.add) {
            // The add dialog starts from no particular item, so on success the whole list is
            // reloaded rather than one row being inserted.
            BanUserDialog dialog = new BanUserDialog(getActivity(), true, groupId);
            dialog.setListener(new BanUserDialog.BanListener() {
                @Override
                public void onBanned() {
                    loadBanList();
                }
            });
            dialog.showDialog();
        }
        // Both handled actions still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Every page index reloads the same single ban list.
        loadBanList();
    }
}
