/*
 * Turns a group invite action into a join or leave API call and tells one listener when the call
 * is about to start and when it returns. The action type picks the call, the group id comes from
 * setGroupId and the user id from the action's context map.
 */
package com.vk.admin.utils.notifications;

import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.model.feed.LinkAction;
import com.vk.admin.api.model.feed.UnifiedObjectRef;
import com.vk.admin.utils.NetworkStateReceiver;

public class GroupInviteRequest {
    public interface RequestListener {
        void onSuccess(GroupInviteRequest request);

        void onRequestStarted(int notificationId);
    }

    private LinkAction data;
    private int notificationId;
    private long groupId;
    private RequestListener listener;

    public GroupInviteRequest(int notificationId, UnifiedObjectRef groupName, LinkAction data) {
        this.notificationId = notificationId;
        this.data = data;
    }

    /**
     * Call this before execute; otherwise the long default 0 is sent as group_id.
     */
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns null when the action, its context or the key is absent, so a missing user_id reaches
     * params as null.
     */
    private Object getExtra(String key) {
        if (data == null || data.getContext() == null || !data.getContext().containsKey(key))
            return null;
        return data.getContext().get(key);
    }

    public RequestListener getListener() {
        return listener;
    }

    public void execute(RequestListener listener) {
        this.listener = listener;
        // Without action data no request is built and neither listener method fires, though the
        // listener is still stored.
        if (data == null) return;

        ApiRequest request = null;
        RequestParams params = new RequestParams();
        boolean hasConnection = false;

        // Only the two invite types build a request, decline mapping to leave and accept to join;
        // any other type leaves request null and hasConnection false, so nothing is reported or
        // sent.
        switch (this.data.getType()) {
            case "invite_group_decline":
            case "invite_group_accept": {
                params.put("group_id", groupId);
                params.put("user_id", getExtra("user_id"));
                request = data.getType().equals("invite_group_decline") ?
                        VkApi.groupsApi().leave(params) : VkApi.groupsApi().join(params);
                hasConnection = NetworkStateReceiver.connected;

                break;
            }
        }
        // With a connection available, report the start before the request runs
        if (hasConnection && this.listener != null)
            this.listener.onRequestStarted(this.notificationId);
        if (request != null) {
            request.execute(new ApiCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    RequestListener listener = getListener();
                    if (listener != null)
                        listener.onSuccess(GroupInviteRequest.this);
                }
            });
        }
    }
}
