/*
 * Marks a group's notifications as viewed through the API. When the call returns a result, it sets
 * the group's "events" unread count to zero and sends a counters update.
 */
package com.vk.admin.utils;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;

public class GroupViewTracker
{
    public void sendGroupView(final long groupId)
    {
        RequestParams params = new RequestParams();
        // The view time is sent in whole seconds since the epoch.
        params.put("view_time", System.currentTimeMillis() / 1000);
        params.put("group_id", groupId);
        VkApi.groupsApi().markNotificationsAsViewed(params).execute(new ApiCallback() {
            @Override
            public void onResult(ApiResponse result) {
                AccountManager.getGroupsManager().setUnreadCount(groupId, "events", 0);
                App.sendCountersUpdate();
            }
        });
    }
}
