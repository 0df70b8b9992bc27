/*
 * Feeds profiles fetched for unresolved messages back into addMessagesToHistory, using the
 * messages and peer map of the DialogMessageHandler that asked for them and its attempt count
 * raised by one.
 */
package com.vk.admin.utils;

import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.ads.details.ProfileList;

class ProfilesLoadedCallback implements ApiCallback {
    final DialogMessageHandler handler;

    ProfilesLoadedCallback(DialogMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResult(final ApiResponse response) {
        ProfileList usersAndGroups = ProfileList.fromHolder(response);
        handler.helper.addMessagesToHistory(handler.messages, handler.peerByMessage, handler.ownerId, handler.attempt + 1, usersAndGroups);
    }
}
