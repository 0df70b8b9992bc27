package com.vk.admin.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.adapters.GroupNotificationsAdapter;
import com.vk.admin.ads.details.EventFeedResponse;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.methods.ExecuteApi;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.GroupViewTracker;
import com.vk.admin.utils.RecyclerPaging;
import com.vk.admin.utils.notifications.GroupInviteHub;
import com.vk.admin.utils.notifications.GroupInviteRequest;

/**
 * The community's events feed ("updates", id 115): the current community's, or that of the
 * "group_id" argument (an event notification). Pages are cached under "notifications_" plus the
 * group id; showing the feed marks its events as viewed.
 */
public class GroupNotificationsFragment extends BaseFragment implements GroupNotificationsAdapter.NotificationActionListener, GroupInviteHub.HubListener {
    /**
     * Id of the community whose feed is shown. It is fixed in onCreateView before the cache key or
     * the invite hub is used, because both depend on it.
     */
    private long groupId;
    private EventFeedResponse feed;
    private GroupNotificationsAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group_notifications, container, false);
        CommonUtils.applyToolbarStyleToView(v, this);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setToolbar(toolbar);

        // The current community is the default; a "group_id" argument replaces it, so the cache
        // key and the hub follow the argument.
        groupId = AccountManager.getCurrentGroupId();
        String title = getString(R.string.updates);
        // A notification of another community names it; the title shows its name.
        if (getArguments() != null && getArguments().containsKey("group_id")) {
            groupId = getArguments().getLong("group_id");
            if (getArguments().getString("group_name") != null)
                title = getArguments().getString("group_name");
        }
        CommonUtils.createToolbarView(getActivity(), toolbar, title);
        CommonUtils.setOnlineIndicator(toolbar, groupId);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerPaging.addPagingListener(recyclerView, 3, new RecyclerPaging.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The first page must have arrived before paging can start, since the next page
                // starts from feed.getNewFrom(). Paging stops once the feed reports its end.
                if (feed != null && !feed.getReachedEnd())
                    loadEvents(true);
            }
        });
        // The community's invite answers report to the feed shown last.
        GroupInviteHub.getInstance(groupId).setCallback(this);

        // A cached feed is shown without a request, so reopening the feed loads nothing until the
        // user scrolls to the end.
        if (ItemCache.getInstance().getItemCache().containsKey(cacheKey())) {
            feed = (EventFeedResponse) ItemCache.getInstance().getItemCache().get(cacheKey());
            showEvents();
        } else loadEvents(false);
        return v;
    }

    private String cacheKey() {
        return "notifications_" + groupId;
    }

    /**
     * Loads the first page, or with more set the page after the loaded ones; a page still loading
     * is not asked for again.
     */
    private void loadEvents(final boolean more) {
        // Both the first page and later pages are keyed by cacheKey(), so any request still
        // pending for this community blocks a new one of either kind.
        if (VkApi.getRequest(cacheKey()) != null)
            return;
        RequestParams params = new RequestParams();
        params.put("group_id", groupId);
        params.put("count", 20);
        if (more)
            params.put("start_from", feed.getNewFrom());
        ExecuteApi.getInstance().getGroupUpdates(params).execute(cacheKey(), new ApiCallback() {
            @Override
            public void onResult(ApiResponse response) {
                EventFeedResponse page = EventFeedResponse.from(response);
                page.addHeaders(more);
                // A later page is merged into the existing feed and adapter, so the adapter is not
                // rebuilt. Only a first page replaces the feed and its cache entry.
                if (more) {
                    // the adapter shows the feed's own list, which the page is merged into
                    feed.mergeFrom(page);
                    adapter.syncOriginalItems();
                } else {
                    feed = page;
                    ItemCache.getInstance().getItemCache().put(cacheKey(), feed);
                    showEvents();
                }
            }
        });
    }

    /**
     * The adapter is built over the feed's own item list. The view is reported every time the feed
     * is shown, including from the cache.
     */
    private void showEvents() {
        adapter = new GroupNotificationsAdapter(getActivity(), feed.getEvents().getItems());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        new GroupViewTracker().sendGroupView(groupId);
    }

    @Override
    public void onNotificationAction(GroupInviteRequest request) {
        // The request always takes this feed's community before it goes to the hub of that
        // community.
        request.setGroupId(groupId);
        GroupInviteHub.getInstance(groupId).execute(request);
    }

    @Override
    public void onRequestStarted(int notificationId) {
        // The answered event leaves the feed, and the cached feed, which holds the same list.
        adapter.removeItemAt(notificationId);
    }

    @Override
    public void onSuccess(GroupInviteRequest request) {
    }

    @Override
    public void onItemClick(Attachment item, int position) {
    }
}
