/*
 * Runs the steps that addMessagesToHistory posts to it, chosen by arg1. Code 3 asks the server for
 * the users and groups that could not be matched to a message and retries the insertion through
 * ProfilesLoadedCallback. Code 2 sends the prepared Intent as a local broadcast, and code 1 does
 * nothing. The id lists are the ones the history pass fills before it posts code 3.
 */
package com.vk.admin.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.admin.App;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DialogMessageHandler implements android.os.Handler.Callback {
    final LongPollMessagesHelper helper;
    /**
     * Filled by addMessagesToHistory with the ids it could not resolve; read only when code 3
     * arrives.
     */
    final List userIds;
    final List groupIds;
    final ArrayList messages;
    final Map peerByMessage;
    final long ownerId;
    final int attempt;

    DialogMessageHandler(LongPollMessagesHelper h, List u, List g, ArrayList m, Map p, long o, int a) {
        helper = h;
        userIds = u;
        groupIds = g;
        messages = m;
        peerByMessage = p;
        ownerId = o;
        attempt = a;
    }

    @Override
    public boolean handleMessage(android.os.Message message) {
        switch (message.arg1) {
            case 3: {
                List userIds = this.userIds;
                List groupIds = this.groupIds;

                if (userIds.size() > 0 || groupIds.size() > 0) {
                    RequestParams params = new RequestParams();

                    // A request takes at most the first 999 user ids and 499 group ids; the rest
                    // are not fetched in this round.
                    if (userIds.size() > 1000) {
                        userIds = userIds.subList(0, 999);
                    }
                    if (groupIds.size() > 500) {
                        groupIds = groupIds.subList(0, 499);
                    }
                    params.put("users", CommonUtils.joinIds(userIds));
                    params.put("groups", CommonUtils.joinIds(groupIds));

                    VkApi.executeApi().getUsersAndGroups(params)
                            .enqueue(new ProfilesLoadedCallback(this));

                }
                break;
            }
            case 2: {
                Intent intent = (Intent) message.obj;
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                break;
            }
            case 1: {
                break;
            }
        }
        // Returning true tells Handler that the message is handled, so its own handleMessage is
        // not called.
        return true;
    }
}
