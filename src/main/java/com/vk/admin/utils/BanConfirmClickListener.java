/*
 * Runs when the user confirms the ban dialog opened by FriendActionHelper.confirmBanUser. It sends
 * a ban request for the captured user and passes itself to BanResponseCallback, which reads its
 * helper, user, flag and position.
 */
package com.vk.admin.utils;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.UserProfile;

class BanConfirmClickListener implements DialogInterface.OnClickListener {
    final FriendActionHelper helper;
    final UserProfile user;
    /**
     * Set from the menu's isFriend flag. BanResponseCallback notifies the helper's listener only
     * when this is true.
     */
    final boolean notifyListener;
    final int position;

    BanConfirmClickListener(final FriendActionHelper helper, final UserProfile user, final boolean notifyListener, final int position) {
        this.helper = helper;
        this.user = user;
        this.notifyListener = notifyListener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestParams params = new RequestParams();
        params.put("user_id", user.getId());
        VkApi.accountApi().banUser(params).execute(new BanResponseCallback(this));
    }
}
