/*
 * Once the confirmation is accepted, sends the editManager request for the popup's user in this
 * group and passes the outcome to RemoveAdminCallback.
 */
package com.vk.admin.fragments;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.UserProfile;

class RemoveAdminConfirmListener implements DialogInterface.OnClickListener {
    final PopupItemClickListener popupItemClickListener;

    RemoveAdminConfirmListener(PopupItemClickListener popupItemClickListener) {
        this.popupItemClickListener = popupItemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestParams rp = new RequestParams();
        rp.put("group_id", popupItemClickListener.memberListener.fragment.groupId);
        rp.put("user_id", ((UserProfile) popupItemClickListener.member).getId());
        // Only the group and user ids are sent; no role parameter is included.
        VkApi.groupsApi().editManager(rp).execute(new RemoveAdminCallback(this));
    }
}
