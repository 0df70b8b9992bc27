/*
 * Loads a user's communities with a single groups.get call of up to 1000 and shows them on one tab
 * page. The arguments pick what a tap does: choose mode asks only for communities the user manages
 * and returns the tapped one as the activity result; pickMode opens the community's goods (screen
 * 48) and hands that screen's result on through onActivityResult; otherwise the adapter's own tap
 * handling applies. A refresh reloads the whole list through loadPage.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.ItemListAdapter;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.Attachment;

/**
 * Communities of a user.
 * Parameters: owner_id long - whose communities (the current user by default),
 * choose boolean - pick one of the communities the user manages: it goes back in the "group" extra.
 */
public class GroupsListFragment extends TabbedListFragment {
    private long ownerId;
    private boolean chooseMode;
    /**
     * Set by the pick_item argument: a chosen community goes on to its goods (screen 48).
     */
    public boolean pickMode;
    /**
     * Created by the first showList and reused afterwards, so a refresh does not add a second tab.
     */
    private RecyclerView list;

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        ownerId = AccountManager.getCurrentUser().getId();
        if (getArguments() != null) {
            // The default keeps the current user when owner_id is absent.
            ownerId = getArguments().getLong("owner_id", ownerId);
            chooseMode = getArguments().getBoolean("choose", false);
            pickMode = getArguments().getBoolean("pick_item", false);
        }
        toolbar.setTitle(getString(chooseMode ? R.string.choose : R.string.groups));
        loadGroups();
    }

    private void loadGroups() {
        RequestParams params = new RequestParams();
        params.put("user_id", ownerId);
        params.put("extended", 1);
        params.put("fields", "members_count,admin_level");
        // The whole list comes in one request; there is no paging.
        params.put("count", 1000);
        if (chooseMode)
            params.put("filter", "admin,editor,moder");
        VkApi.groupsApi().get(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
                hideEmptyViews();
            }

            @Override
            public void onResult(ApiResponse response) {
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                // The response is dropped when the fragment is no longer attached.
                if (isAdded())
                    showList(ItemList.from(response));
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                progressBar.setVisibility(View.GONE);
                setLoading(false);
                // Only the empty views are updated on failure, without a message.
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

    private void showList(ItemList groups) {
        if (list == null)
            list = addPage(getString(R.string.groups));
        UserGroupListAdapter adapter = new UserGroupListAdapter(getActivity(), groups.getItems());
        adapter.setOverflowVisible(false);
        // Without a listener a row opens the community.
        if (chooseMode) {
            // chooseMode is checked first, so with both arguments set the choose behaviour wins.
            adapter.setListener(new ItemListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Attachment item, int position) {
                    if (item instanceof Group) {
                        Intent data = new Intent();
                        data.putExtra("group", (Group) item);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }
            });
        } else if (pickMode) {
            adapter.setListener(new ItemListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Attachment item, int position) {
                    if (item instanceof Group) {
                        Intent intent = new Intent(getActivity(), WrapperActivity.class);
                        intent.putExtra("fragment_id", 48);
                        // The negated id is the owner-id form of a community, as screen 48
                        // expects.
                        intent.putExtra("id", -((Group) item).getId());
                        intent.putExtra("choose", true);
                        // The request code 333 is matched in onActivityResult.
                        startActivityForResult(intent, 333);
                    }
                }
            });
        }
        list.setAdapter(adapter);
        setRefreshEnabled(true);
        refreshPages();
        updateEmptyViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the good chosen in the community's shop goes back to the attach sheet
        if (requestCode == 333 && resultCode == Activity.RESULT_OK && data != null) {
            // The goods screen's data is passed on unchanged as this activity's result.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Every page index reloads the same single list.
        loadGroups();
    }
}
