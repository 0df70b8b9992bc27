/*
 * Reacts to the request that removes a user from the administration list. The row disappears as
 * soon as the request starts, and an API failure puts it back. Success lowers the tab's count,
 * updates members and retitles the tabs. All state is reached through the confirm listener's popup
 * listener.
 */
package com.vk.admin.fragments;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.UserProfile;

class RemoveAdminCallback implements ApiCallback2 {
    final RemoveAdminConfirmListener confirmListener;

    RemoveAdminCallback(RemoveAdminConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResult(ApiResponse response) {
        confirmListener.popupItemClickListener.memberListener.itemList.setCount(confirmListener.popupItemClickListener.memberListener.itemList.getCount() - 1);
        if (confirmListener.popupItemClickListener.memberListener.fragment.members != null) {
            confirmListener.popupItemClickListener.memberListener.fragment.members.removeMember(((UserProfile) confirmListener.popupItemClickListener.member).getId());
        }
        confirmListener.popupItemClickListener.memberListener.fragment.refreshCounters();
    }

    @Override
    public void onNetworkFailure(CaptchaDialog captchaError) {

    }

    @Override
    public void onStart() {
        // The removal shows before the answer arrives, and the ban prompt opens at the same
        // moment, not after success.
        confirmListener.popupItemClickListener.memberListener.adapter.removeItemAt(confirmListener.popupItemClickListener.position);
        confirmListener.popupItemClickListener.memberListener.fragment.confirmBanAfterDismiss((UserProfile) confirmListener.popupItemClickListener.member);
    }

    @Override
    public void onApiFailure(ApiError error) {
        // The row is reinserted at its old position; the count is untouched because only onResult
        // lowers it.
        confirmListener.popupItemClickListener.memberListener.adapter.insertItem(confirmListener.popupItemClickListener.member, confirmListener.popupItemClickListener.position);
    }
}
