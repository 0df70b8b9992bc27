/*
 * Once the confirmation is accepted, sends removeUser for the popup's user in this group and
 * passes the outcome to RemoveUserCallback.
 */
package com.vk.admin.fragments;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.UserProfile;

class RemoveUserConfirmListener implements DialogInterface.OnClickListener {
    final PopupItemClickListener popupItemClickListener;

    RemoveUserConfirmListener(PopupItemClickListener popupItemClickListener) {
        this.popupItemClickListener = popupItemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestParams rp = new RequestParams();
        rp.put("group_id", popupItemClickListener.memberListener.fragment.groupId);
        // The user id comes from the row item captured when the popup opened.
        rp.put("user_id", ((UserProfile) popupItemClickListener.member).getId());
        VkApi.groupsApi().removeUser(rp).execute(new RemoveUserCallback(this));
    }
}
