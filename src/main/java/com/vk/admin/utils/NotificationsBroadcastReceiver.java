/*
 * Handles two kinds of notification broadcasts. Inline replies are sent as messages through the
 * messages API. Dismissals clear per-notification state in MyFirebaseMessagingService. A reply is
 * recognised by the "action" extra, and a dismissal by the intent's own action string.
 */
package com.vk.admin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.services.MyFirebaseMessagingService;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Returns null when the intent carries no RemoteInput results, and that null is then sent as
     * the message.
     */
    private CharSequence getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("key_text_reply");
        }
        return null;
    }
    
    @Override
    public void onReceive(Context context, final Intent intent) {
        // The reply check reads an extra named "action", not intent.getAction().
        if ("key_text_reply".equals(intent.getStringExtra("action"))) {
            CharSequence message = getReplyText(intent);
            // A missing extra becomes 0.
            long peerId = intent.getLongExtra("peer_id", 0);
            final int notificationId = intent.getIntExtra("notification_id", 0);
            RequestParams params = new RequestParams();
            params.put("peer_id", peerId);
            // The group id comes from the "owner_id" extra.
            params.put("group_id", intent.getLongExtra("owner_id", 0));
            params.put("message", message);
            VkApi.messagesApi().send(params).execute(new ApiCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // The notification is removed only after the API reports a result.
                    MyFirebaseMessagingService.cancelNotification(notificationId);
                }
            });
        } else if ("notification_cancelled".equals(intent.getAction())) {
            // Dismissals carry their id in "id", while replies use "notification_id".
            int notificationId = intent.getIntExtra("id", 0);
            // Drops the messages kept for the dismissed notification.
            MyFirebaseMessagingService.notificationsByPeer.remove(Integer.valueOf(notificationId));
        }
    }
}
