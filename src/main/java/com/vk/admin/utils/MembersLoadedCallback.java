/*
 * Receives the users requested by DialogLoadedCallback and adds them to the loaded profile list
 * when there is one. It then restarts the service-message path through addServiceMessageToDialog
 * with the round counter raised by one. Network and API failures are ignored, so the message then
 * goes no further.
 */
package com.vk.admin.utils;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ProfileList;

class MembersLoadedCallback implements ApiCallback2 {

    final DialogLoadedCallback parent;
    final ProfileList profileList;

    MembersLoadedCallback(DialogLoadedCallback parent, ProfileList profileList) {
        this.parent = parent;
        this.profileList = profileList;
    }

    @Override
    public void onResult(ApiResponse response) {
        ItemList result = ItemList.fromResponse(response);
        DialogLoadedCallback dialogLoadedCallback = parent;
        if (profileList != null) {
            for (Attachment a : result.getItems()) {
                profileList.addItem(a);
                AdminLog.logInfo("LongPollMessagesHelper: New member arrived");
            }
            dialogLoadedCallback.helper.handleChatMembers(profileList, dialogLoadedCallback.peerId, dialogLoadedCallback.ownerId);
        }
        // Starting from type 1, the loop runs rounds 1 and 2 and stops when
        // addServiceMessageToDialog receives 3, even if the members never appear in the list.
        dialogLoadedCallback.helper.addServiceMessageToDialog(dialogLoadedCallback.message, dialogLoadedCallback.peerId, 
                dialogLoadedCallback.ownerId, dialogLoadedCallback.type + 1);
    }

    @Override
    public void onNetworkFailure(CaptchaDialog restriction) {

    }

    @Override
    public void onApiFailure(ApiError error) {

    }

    @Override
    public void onStart() {

    }
}
