/*
 * Keeps one hub per group id and passes the start and success events of the invite requests it
 * runs to the listener set on that hub at the moment each event arrives.
 */
package com.vk.admin.utils.notifications;

import java.util.HashMap;
import java.util.Map;

public class GroupInviteHub {
    public interface HubListener {
        void onSuccess(GroupInviteRequest request);

        void onRequestStarted(int notificationId);
    }

    /**
     * Hubs indexed by group id
     */
    private static Map<Long, GroupInviteHub> instances;

    private HubListener callback;

    /**
     * Creates the map on first use, then returns the hub stored for groupId or stores a new one,
     * so every call with the same id shares one hub and its callback.
     */
    public static GroupInviteHub getInstance(long groupId) {
        if (instances == null)
            instances = new HashMap<>();
        if (instances.containsKey(groupId))
            return instances.get(groupId);

        GroupInviteHub inviteHub = new GroupInviteHub();
        instances.put(groupId, inviteHub);
        return inviteHub;
    }

    private HubListener getCallback() {
        return callback;
    }

    public void setCallback(HubListener listener) {
        this.callback = listener;
    }

    public void execute(GroupInviteRequest request) {
        request.execute(new GroupInviteRequest.RequestListener() {
            @Override
            public void onSuccess(GroupInviteRequest request) {
                // The callback is read when the event fires rather than when execute ran, so
                // setting or clearing it in between changes who is told; a null callback drops the
                // event.
                HubListener listener = GroupInviteHub.this.getCallback();
                if (listener != null)
                    listener.onSuccess(request);
            }

            @Override
            public void onRequestStarted(int notificationId) {
                HubListener listener = GroupInviteHub.this.getCallback();
                if (listener != null)
                    listener.onRequestStarted(notificationId);
            }
        });
    }
}
