/*
 * Shows a community's members in tabs (all, unsure, friends, join requests, administration) and
 * lets admins act on them. Member data is fetched through getGroupMembers, cached in ItemCache
 * under the key from captureScrollStates, and turned into pages by populate. A cached copy is
 * reused when the fragment opens again and dropped when it closes. Row popups run through
 * MemberItemListener and the package's listener and callback classes, which edit the shared
 * members object and call refreshCounters to retitle tabs. Typing in the search view replaces the
 * all tab's adapter with server results until the search is hidden.
 */
package com.vk.admin.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.adapters.UserRequestAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.ads.details.MemberList;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.UserProfile;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.BanUserDialog;
import com.vk.admin.utils.DialogUtils;
import com.vk.admin.utils.FriendActionHelper;
import com.vk.admin.views.SearchView;

import java.util.ArrayList;

/**
 * Fragment with group members.
 * Parameters: group_id long — community's id,
 * admin_page boolean - whether to open admin tab
 * requests_page boolean - whether to open requests tab
 */
public class MembersFragment extends TabbedListFragment {
    /**
     * Loaded member data; null until the first response or cache hit. The helper classes in this
     * package read and change it directly.
     */
    MemberList members;
    /**
     * Tab tags handed to MemberItemListener to choose which popup items to show; the admin tab
     * uses typeAdmin.
     */
    int typeAll = 1;
    int typeRequests = 2;
    private RecyclerView requestsList;
    /**
     * Package-visible so MakeAdminCallback can refresh its adapter after appointing an admin.
     */
    RecyclerView adminList;
    private RecyclerView unsureList;
    private RecyclerView allList;
    /**
     * Adapter over the full member list, kept so that hiding the search can put it back after
     * search results replaced it.
     */
    private UserGroupListAdapter allAdapter;
    private RecyclerView friendsList;
    /**
     * Read from the "choose" argument; when set, only the administration tab is built and its row
     * overflow is hidden.
     */
    private boolean chooseMode;
    /**
     * Raised on every text change and on search hide; a search response is applied only if the
     * value it captured is still current.
     */
    private int searchGeneration = 0;

    int typeAdmin=3;
    long groupId;
    /**
     * Sent as the offset parameter of the member request; nothing in this class changes it from 0.
     */
    private int offset = 0;

    /**
     * Creates or refreshes one page per non-empty list, in the order all, unsure, friends,
     * requests, administration, since addPage appends. A page that already exists is kept and only
     * given a new adapter, so calling populate again after a reload updates the tabs in place.
     */
    private void populate() {
        if (!chooseMode) {
            if (members.getMembers() != null && members.getMembers().getItems().size() > 0) {
                if (allList == null) {
                    allList = addPage(getString(R.string.all) + " (" + String.valueOf(members.getMembers().getCount()) + ")");
                    allList.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
                allAdapter = new UserGroupListAdapter(getActivity(), members.getMembers().getItems());
                allList.setAdapter(allAdapter);
                bindList(allAdapter, members.getMembers(), typeAll);
            }
            if (members.getUnsure() != null && members.getUnsure().getItems().size() > 0) {
                if (unsureList == null) {
                    unsureList = addPage(getString(R.string.unsure) + " (" + String.valueOf(members.getUnsure().getCount()) + ")");
                    unsureList.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
                UserGroupListAdapter adapter = new UserGroupListAdapter(getActivity(), members.getUnsure().getItems());
                unsureList.setAdapter(adapter);
                bindList(adapter, members.getUnsure(), typeAll);
            }
            // An existing friends page is refreshed even when the new list is empty, so a reload
            // clears stale rows instead of keeping the old adapter.
            if (members.getFriends() != null && (members.getFriends().getItems().size() > 0 || friendsList != null)) {
                if (friendsList == null) {
                    friendsList = addPage(getString(R.string.friends) + " (" + String.valueOf(members.getFriends().getCount()) + ")");
                    friendsList.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
                UserGroupListAdapter adapter = new UserGroupListAdapter(getActivity(), members.getFriends().getItems());
                friendsList.setAdapter(adapter);
                bindList(adapter, members.getFriends(), typeAll);
            }
            if (members.getRequests() != null && members.getRequests().getItems().size() > 0) {
                if (requestsList == null) {
                    requestsList = addPage(getString(R.string.requests) + " (" + String.valueOf(members.getRequests().getCount()) + ")");
                    requestsList.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
                // Request rows use their own adapter with accept and dismiss buttons instead of
                // the overflow popup.
                final UserRequestAdapter requestAdapter = new UserRequestAdapter(getActivity(), members.getRequests().getItems());
                requestsList.setAdapter(requestAdapter);
                requestAdapter.setFirstButton(getString(R.string.accept), new UserRequestAdapter.OnRequestButtonListener() {
                    @Override
                    public void onButtonClick(final UserProfile user, final int position) {
                        // The catch only prints the exception, so a failure while building or
                        // sending the request leaves the row in place.
                        try {
                            RequestParams rp = new RequestParams();
                            rp.put("group_id", groupId);
                            rp.put("user_id", user.getId());
                            VkApi.groupsApi().approveRequest(rp).execute(new ApiCallback2() {
                                @Override
                                public void onStart() {
                                    // The row is removed and the count lowered when the request
                                    // starts, before the server answers; the failure callbacks
                                    // raise the count again.
                                    requestAdapter.removeItemAt(position);
                                    members.getRequests().setCount(members.getRequests().getCount() - 1);
                                    refreshCounters();
                                }

                                @Override
                                public void onResult(ApiResponse response) {
                                    // On success the user is appended to the all list so the row
                                    // shows without a reload.
                                    members.getMembers().getItems().add(user);
                                    if (allList != null && allList.getAdapter() != null)
                                        allList.getAdapter().notifyDataSetChanged();

                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog captchaError) {
                                    if (members != null && members.getRequests() != null)
                                        members.getRequests().setCount(members.getRequests().getCount() + 1);
                                    refreshCounters();
                                }

                                @Override
                                public void onApiFailure(ApiError error) {
                                    // An API failure restores the row at its old position and the
                                    // count; for example, a count of 5 lowered to 4 at start goes
                                    // back to 5.
                                    requestAdapter.insertItem(user, position);
                                    if (members != null && members.getRequests() != null)
                                        members.getRequests().setCount(members.getRequests().getCount() + 1);
                                    refreshCounters();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                requestAdapter.setSecondButton(getString(R.string.dismiss), new UserRequestAdapter.OnRequestButtonListener() {
                    @Override
                    public void onButtonClick(final UserProfile user, final int position) {
                        // Dismiss sends removeUser for the requester and uses the same early
                        // removal and rollback as accept.
                        if (user != null) {
                            RequestParams rp = new RequestParams();
                            rp.put("group_id", groupId);
                            rp.put("user_id", user.getId());
                            VkApi.groupsApi().removeUser(rp).execute(new ApiCallback2() {
                                @Override
                                public void onStart() {
                                    requestAdapter.removeItemAt(position);
                                    if (members != null && members.getRequests() != null) {
                                        members.getRequests().setCount(members.getRequests().getCount() - 1);
                                    }
                                    refreshCounters();
                                }

                                @Override
                                public void onResult(ApiResponse response) {

                                }

                                @Override
                                public void onApiFailure(ApiError error) {
                                    requestAdapter.insertItem(user, position);
                                    if (members != null && members.getRequests() != null)
                                        members.getRequests().setCount(members.getRequests().getCount() + 1);
                                    refreshCounters();
                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog captchaError) {
                                    if (members != null && members.getRequests() != null)
                                        members.getRequests().setCount(members.getRequests().getCount() + 1);
                                    refreshCounters();
                                }
                            });
                        }
                    }
                });
            }
        }
        // Built in both modes; in choose mode the overflow is hidden so rows act only as a picker.
        if (members.getAdmins() != null && members.getAdmins().getItems().size() > 0) {
            if (adminList == null) {
                adminList = addPage(getString(R.string.administration)+" (" + String.valueOf(members.getAdmins().getCount()) + ")");
                adminList.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
            UserGroupListAdapter adapter = new UserGroupListAdapter(getActivity(), members.getAdmins().getItems());
            adminList.setAdapter(adapter);
            bindList(adapter, members.getAdmins(), typeAdmin);
            if (chooseMode) {
                adapter.setOverflowVisible(false);
            }
        }
        // Once the pages exist, refresh, empty views and tab titles are brought in line with the
        // new data.
        setRefreshEnabled(true);
        refreshPages();
        updateEmptyViews();
        refreshCounters();
        // When administration is the only page, for example in choose mode, the toolbar title
        // names it.
        if (getPageCount() == 1 && members.getAdmins() != null && members.getAdmins().getItems().size() > 0) {
            toolbar.setTitle(getString(R.string.administration));
        }
        Bundle b = getArguments();
        if (b != null) {
            // Administration is the last page when present, so the last index selects it; the flag
            // is removed so a later populate does not jump again.
            if (b.getBoolean("admin_page", false)) {
                if (viewPager.getAdapter() != null)
                    viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                b.remove("admin_page");
            }
            // Requests sit just before administration, so count - 2 is used; for example, pages
            // all, friends, requests, administration give 4 - 2 = 2, the requests page. At least
            // three pages are required.
            if (b.getBoolean("requests_page", false)) {
                if (viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 2)
                    viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 2);
                b.remove("requests_page");
            }
        }
    }

    /**
     * Called from async callbacks that may arrive after the fragment is detached, when getString
     * would fail. It rewrites each existing tab title with its list's current count, such as
     * "(120)".
     */
    final void refreshCounters() {
        if (getActivity() != null && isAdded()) {
            if (allList != null && members.getMembers() != null) {
                renamePage(allList, getString(R.string.all) + " (" + String.valueOf(members.getMembers().getCount()) + ")");
            }
            if (unsureList != null && members.getUnsure() != null) {
                renamePage(unsureList, getString(R.string.unsure) + " (" + String.valueOf(members.getUnsure().getCount()) + ")");
            }

            if (friendsList != null && members.getFriends() != null) {
                renamePage(friendsList, getString(R.string.friends) + " (" + String.valueOf(members.getFriends().getCount()) + ")");
            }
            if (requestsList != null && members.getRequests() != null) {
                renamePage(requestsList, getString(R.string.requests) + " (" + String.valueOf(members.getRequests().getCount()) + ")");
            }
            if (adminList != null && members.getAdmins() != null) {
                renamePage(adminList, getString(R.string.administration) + " (" + String.valueOf(members.getAdmins().getCount()) + ")");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            // Search opens only when no member request is in flight for this group, looked up by
            // the same key the load uses.
            if (VkApi.getRequest(captureScrollStates()) == null)
                searchView.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the group's member data. On success it replaces members, caches the result and
     * rebuilds the pages; on failure it restores the empty views.
     */
    private void showEmptyMessage() {
        RequestParams o = new RequestParams();
        o.put("group_id", groupId);
        o.put("offset", offset);
        ApiCallback2 requestHandler = new ApiCallback2() {
            @Override
            public void onResult(ApiResponse response) {
                // A "no access to this group" error shows the deactivated message and stops,
                // leaving the earlier data and cache as they were.
                if (response.hasErrorMessage(null, "no access to this group")) { // Community deactivated
                    showErrorMessage(R.string.community_is_deactivated);
                    return;
                }
                MemberList list = MemberList.from(response);
                final String k = captureScrollStates();
                members = list;
                ItemCache.getInstance().getItemCache().put(k, members);
                progressBar.setVisibility(View.GONE);
                populate();
                setLoading(false);
            }

            @Override
            public void onStart() {
                // The spinner appears only on the first load; during a reload the existing lists
                // stay visible.
                if (members == null)
                    progressBar.setVisibility(View.VISIBLE);
                hideEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaError) {
                progressBar.setVisibility(View.GONE);
                refreshEmptyViews();
                setLoading(false);
            }

            @Override
            public void onApiFailure(ApiError error) {
                progressBar.setVisibility(View.GONE);
                refreshEmptyViews();
                setLoading(false);
            }
        };
        // If a request under this key is already running, for example one started before the
        // fragment was recreated, the handler is attached to it instead of sending a second
        // request.
        ApiRequest r = VkApi.getRequest(captureScrollStates());
        if (r != null)
            r.setListener(requestHandler);
        else
            VkApi.executeApi().getGroupMembers(o).execute(captureScrollStates(), requestHandler);
    }

    @Override
    protected void loadPage(int page) {
        // Every page load fetches the whole member data; the page index is not used.
        showEmptyMessage();
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    /**
     * Key shared by the cache, the in-flight request lookup and the member request; group 42 gives
     * "memberslist42".
     */
    public String captureScrollStates() {
        return "memberslist" + String.valueOf(groupId);
    }

    @Override
    public boolean onCloseRequested() {
        // Drops the cached list so the next open fetches fresh data, then returns true.
        ItemCache.getInstance().getItemCache().remove(captureScrollStates());
        return true;
    }

    /**
     * Offered right after an admin removal starts; answering yes opens the ban dialog for that
     * user in this group.
     */
    void confirmBanAfterDismiss(final UserProfile user) {
        DialogUtils.showConfirmDialogById(getActivity(), R.string.ban_admin_after_dismiss,
                R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BanUserDialog banUserDialog = new BanUserDialog(getActivity(), user.getId(), groupId);
                        banUserDialog.showDialogFor(user);
                    }
                }
        );
    }

    @Override
    protected void setupContent(View root, final LayoutInflater inflater, final Bundle savedInstanceState) {
        // groupId keeps its default of 0 when there are no arguments.
        if (this.getArguments() != null)
            groupId = getArguments().getLong("group_id");
        chooseMode = getArguments().getBoolean("choose", false);
        String k = captureScrollStates();
        // Data cached by an earlier open is shown at once, without a network request.
        if (ItemCache.getInstance().getItemCache().containsKey(k)) {
            members = (MemberList) ItemCache.getInstance().getItemCache().get(k);
            populate();
        } else
            showEmptyMessage();
        toolbar.setTitle(getString(R.string.members));
        searchView.resetMargins();
        searchView.setMode(2);
        searchView.setDuplicateText(true);
        searchView.setGlobalSearchButtonVisible(false);
        searchView.setDontDisplayShadow(true);
        searchView.setHint(getString(R.string.search));
        searchView.setCanCollapseOnBackPress(true);
        searchView.getMenuButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.hide();
            }
        });
        searchView.addListener(new SearchView.SearchViewAnimationListener() {
            @Override
            public void onShowStart() {
            }

            @Override
            public void onHideStart() {
                // Raising the generation makes any search response still in flight be ignored.
                searchGeneration++;
                if (allList != null && allList.getAdapter() != null) {
                    ((UserGroupListAdapter) allList.getAdapter()).filterItems("");
                }
                // If the full-list adapter has rows, it replaces the search results. Otherwise the
                // other page references are cleared together with the pages and the data is
                // reloaded, so populate's null checks create fresh pages.
                if (allAdapter != null && allAdapter.getItemCount() > 0) {
                    if (allList != null) {
                        allList.setAdapter(allAdapter);
                    }
                } else {
                    adminList = null;
                    requestsList = null;
                    friendsList = null;
                    unsureList = null;
                    clearPages();
                    showEmptyMessage();
                }
                if (friendsList != null && friendsList.getAdapter() != null) {
                    ((UserGroupListAdapter) friendsList.getAdapter()).filterItems("");
                }
                if (requestsList != null && requestsList.getAdapter() != null) {
                    ((UserRequestAdapter) requestsList.getAdapter()).filterItems("");
                }
                if (adminList != null && adminList.getAdapter() != null) {
                    ((UserGroupListAdapter) adminList.getAdapter()).filterItems("");
                }
                if (unsureList != null && unsureList.getAdapter() != null) {
                    ((UserGroupListAdapter) unsureList.getAdapter()).filterItems("");
                }
                // Restores the tabbed state that onOpen and onTextChanged2 switched off.
                setPagerSwipable(false);
                setTabsVisible(true);
                setRefreshEnabled(true);
                updateEmptyViews();
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onOpen() {
                setTabsVisible(false);
                setRefreshEnabled(false);
            }

            @Override
            public void onQuerySubmit(String query) {

            }

            @Override
            public void onTextChanged2(CharSequence query) {
                // Every text change, including clearing the text, advances the generation, so
                // responses for earlier text are ignored; empty text sends no request.
                final int generation = ++searchGeneration;
                if (query != null && query.length() != 0) {
                    setTabsVisible(false);
                    setRefreshEnabled(false);
                    updateEmptyViews();
                    setPagerSwipable(true);
                    // Results go into the all tab, which populate adds first outside choose mode.
                    selectPage(0);
                    setTabsVisible(false);
                    setRefreshEnabled(false);
                    RequestParams rp = new RequestParams();
                    rp.put("group_id", groupId);
                    rp.put("q", query);
                    // Up to 1000 matches come back in one request, with no paging.
                    rp.put("count", 1000);
                    rp.put("fields", "photo_100,photo_200");
                    VkApi.usersApi().search(rp).execute(new ApiCallback2() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onResult(ApiResponse response) {
                            // Results are dropped if the query changed, search closed, or there is
                            // no "all" tab to show them in.
                            if (generation != searchGeneration || allList == null)
                                return;
                            // Results get their own adapter, bound as typeAll so their popup
                            // treats them as ordinary members; allAdapter is left alone so hiding
                            // the search can restore it.
                            ItemList list = ItemList.from(response);
                            UserGroupListAdapter people = new UserGroupListAdapter(getActivity(), list.getItems());
                            bindList(people, list, typeAll);
                            allList.setAdapter(people);
                            updateEmptyViews();
                        }

                        @Override
                        public void onNetworkFailure(CaptchaDialog captchaError) {

                        }

                        @Override
                        public void onApiFailure(ApiError error) {

                        }
                    });
                }
            }
        });
        ((BaseActivity) getActivity()).setSearchView(searchView);
        inflateToolbarMenu(R.menu.search);
    }

    /**
     * Attaches the row popup listener, or hides the overflow when the account's admin level is 0.
     * At level 0 no listener is set, so row taps are not handled here either. The popupHelper's
     * action callback does nothing.
     */
    private void bindList(UserGroupListAdapter adapter, final ItemList itemList, final int listType) {
        final FriendActionHelper popupHelper = new FriendActionHelper(getActivity(), new FriendActionHelper.FriendActionListener() {
            @Override
            public void onFriendAction(UserProfile member, int position) {
            }
        });
        if (members.getGroup().getAdminLevel()==0) adapter.setOverflowVisible(false);
        else adapter.setListener(new MemberItemListener(this, listType, popupHelper, adapter, itemList));
    }

    // Returns the entry from the admin list for the given user, if there is one.
    UserProfile findMember(UserProfile m) {
        if (members!=null && members.getAdmins()!=null) {
            // Matches by id, so a profile object from another tab still finds the admin entry.
            // Returns null when there is no match or no admin list.
            for (UserProfile member: (ArrayList<UserProfile>) (ArrayList) members.getAdmins().getItems()) {
                if (member.getId()==m.getId()) return member;
            }
        }
        return null;
    }
}
