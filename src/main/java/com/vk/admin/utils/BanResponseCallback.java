/*
 * Handles the reply to a ban request. It reaches the user, position and helper through the
 * BanConfirmClickListener that sent the request.
 */
package com.vk.admin.utils;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.OperationResult;

class BanResponseCallback implements ApiCallback2{
    final BanConfirmClickListener click;

    BanResponseCallback(final BanConfirmClickListener click) {
        this.click = click;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResult(ApiResponse response) {
        OperationResult operationResult = OperationResult.fromHolder(response);
        // A failed operation stops here without notifying anyone, and the API and network failure
        // handlers below do nothing either.
        if(!operationResult.isSuccess())
            return;
        // The listener gets the position the menu was opened for, so it can act on that row.
        if(click.notifyListener && click.helper.listener != null)
            click.helper.listener.onFriendAction(click.user, click.position);
    }

    @Override
    public void onApiFailure(com.vk.admin.api.error.ApiError error) {

    }

    @Override
    public void onNetworkFailure(CaptchaDialog captcha) {

    }
}
