/*
 * Keeps a removed member's row in step with the removal request. The row is hidden when the
 * request starts and restored at its old position on an API failure. On success the tab's count
 * drops by one and the tab titles are refreshed.
 */
package com.vk.admin.fragments;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;

class RemoveUserCallback implements ApiCallback2 {
    final RemoveUserConfirmListener confirmListener;

    RemoveUserCallback(RemoveUserConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onResult(ApiResponse response) {
        // Only success lowers the count, so the failure paths need no count rollback.
        confirmListener.popupItemClickListener.memberListener.itemList.setCount(confirmListener.popupItemClickListener.memberListener.itemList.getCount() - 1);
        confirmListener.popupItemClickListener.memberListener.fragment.refreshCounters();
    }

    @Override
    public void onNetworkFailure(CaptchaDialog captchaError) {

    }

    @Override
    public void onApiFailure(ApiError error) {
        confirmListener.popupItemClickListener.memberListener.adapter.insertItem(confirmListener.popupItemClickListener.member, confirmListener.popupItemClickListener.position);
    }

    @Override
    public void onStart() {
        confirmListener.popupItemClickListener.memberListener.adapter.removeItemAt(confirmListener.popupItemClickListener.position);
    }
}
