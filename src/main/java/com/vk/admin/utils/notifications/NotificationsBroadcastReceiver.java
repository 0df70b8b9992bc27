/*
 * Handles two notification intents: an inline reply, sent as a community message that then
 * dismisses its notification, and a cancellation, which drops the notification's id from the
 * per-peer tracking collection.
 */
package com.vk.admin.utils.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.services.MyFirebaseMessagingService;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    private CharSequence getReplyText(Intent intent) {
        // The reply text comes from the RemoteInput result bundle under the same key used as the
        // action name; no bundle yields null.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null)
            return remoteInput.getCharSequence("key_text_reply");
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        // The reply branch is chosen by the "action" extra, while the cancel branch tests the
        // intent's own action.
        if ("key_text_reply".equals(action)) {
            CharSequence replyText = getReplyText(intent);
            long peerId = intent.getLongExtra("peer_id", 0);
            final int notificationId = intent.getIntExtra("notification_id", 0);

            RequestParams params = new RequestParams();
            params.put("peer_id", peerId);
            params.put("group_id", intent.getLongExtra("owner_id", 0));
            params.put("message", replyText);
            // Missing extras default to 0; the notification is cancelled only when the send
            // returns a result, so it stays visible until then.
            VkApi.messagesApi().send(params)
                    .execute(new ApiCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            MyFirebaseMessagingService.cancelNotification(notificationId);
                        }
                    });
        } else if ("notification_cancelled".equals(intent.getAction())) {
            int id = intent.getIntExtra("id", 0);
            MyFirebaseMessagingService.notificationsByPeer.remove(Integer.valueOf(id));
        }
    }
}
