/*
 * Handles the reply to a bookmark removal. On success it gives the helper's listener the user and
 * row position held by the confirm listener.
 */
package com.vk.admin.utils;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.OperationResult;

class RemoveBookmarkResponseCallback implements ApiCallback2{
    final RemoveBookmarkClickListener click;

    RemoveBookmarkResponseCallback(final RemoveBookmarkClickListener click) {
        this.click = click;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResult(ApiResponse response) {
        OperationResult operationResult = OperationResult.fromHolder(response);
        // A failed operation notifies no one, and the API and network failure handlers below are
        // empty, so errors show no message.
        if(!operationResult.isSuccess()) return;
        // Unlike the ban callback, this notifies whenever a listener is set, with no extra flag.
        if(click.helper.listener != null) click.helper.listener.onFriendAction(click.user, click.position);
    }

    @Override
    public void onApiFailure(com.vk.admin.api.error.ApiError error) {

    }

    @Override
    public void onNetworkFailure(CaptchaDialog captcha) {

    }
}
