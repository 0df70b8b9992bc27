/*
 * Continues a service message once the owner's dialogs are loaded. It checks whether the message's
 * sender and author are among the loaded profiles. If they are, it resolves the message's profiles
 * and hands the message to the helper's addMessage. If not, it requests both users and lets
 * MembersLoadedCallback merge them and restart through addServiceMessageToDialog. The fields carry
 * the message and its routing ids across those asynchronous steps.
 */
package com.vk.admin.utils;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Message2;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ProfileList;

class DialogLoadedCallback implements LongPollMessagesHelper.DialogsLoadedCallback {

    final LongPollMessagesHelper helper;
    final Message2 message;
    final long peerId;
    final long ownerId;
    /**
     * Round counter of the member-fetch loop; MembersLoadedCallback raises it by one and
     * addServiceMessageToDialog stops at 3.
     */
    final int type;


    DialogLoadedCallback(LongPollMessagesHelper helper, Message2 message, long peerId, long ownerId, int type) {
        this.helper = helper;
        this.message = message;
        this.peerId = peerId;
        this.ownerId = ownerId;
        this.type = type;
    }


    @Override
    public void onDialogsLoaded(Object[] data) {
        boolean fetch = false;
        // data follows the loadDialogs layout: slot 0 holds the dialogs list and slot 1 the
        // profiles, which may be null.
        ItemList dialogs = (ItemList) data[0];
        ProfileList usersAndGroups = (ProfileList) data[1];
        long senderId = message.getSenderId();
        long fromId = message.getFromId();
        if (dialogs != null) {
            if (usersAndGroups != null) {
                // A sender id of 0 is not looked up, but the author id always is; with no profile
                // list at all, fetch stays false and the message goes straight on.
                if (senderId != 0 && !usersAndGroups.getItemsById().containsKey(senderId)) fetch = true;
                if (!usersAndGroups.getItemsById().containsKey(fromId)) fetch = true;
            } else {
                AdminLog.logInfo("LongPollMessagesHelper: getUsersAndGroups is null.");
            }
            if (fetch) {
                AdminLog.logInfo("LongPollMessagesHelper: member Object is null.");
                MembersLoadedCallback callback = new MembersLoadedCallback(this, usersAndGroups);
                RequestParams params = new RequestParams();
                params.put("fields", "photo_200");
                // Both ids go into one request as "fromId,senderId", for example "12,34".
                params.put("user_ids", fromId + "," + senderId);
                VkApi.usersApi().get(params).enqueue(callback);
            } else {
                message.resolveProfiles(usersAndGroups);
                helper.addMessage(message, peerId, ownerId);
            }
        } else {
            AdminLog.logInfo("LongPollMessagesHelper: Dialogs list is null");
        }
    }
}
