/*
 * Runs when the user confirms removing a friend. It sends a delete request through
 * VkApi.friendsApi for the captured user and passes itself to RemoveFriendResponseCallback, which
 * reads its fields.
 */
package com.vk.admin.utils;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.UserProfile;

class RemoveFriendClickListener implements DialogInterface.OnClickListener {
    final FriendActionHelper helper;
    final UserProfile user;
    final int position;

    RemoveFriendClickListener(final FriendActionHelper helper, final UserProfile user, final int position) {
        this.helper = helper;
        this.user = user;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestParams params = new RequestParams();
        params.put("user_id", user.getId());
        // position is not used here; it only travels on to the response callback.
        VkApi.friendsApi().delete(params).execute(new RemoveFriendResponseCallback(this));
    }
}
