/*
 * Runs when the user confirms a bookmark removal. It sends a removeUser request through
 * VkApi.faveApi for the captured user and passes itself to RemoveBookmarkResponseCallback, which
 * reads its fields.
 */
package com.vk.admin.utils;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.UserProfile;

class RemoveBookmarkClickListener implements DialogInterface.OnClickListener {
    final FriendActionHelper helper;
    final UserProfile user;
    final int position;

    RemoveBookmarkClickListener(final FriendActionHelper helper, final UserProfile user, final int position) {
        this.helper = helper;
        this.user = user;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestParams params = new RequestParams();
        params.put("user_id", user.getId());
        // position is not used here; it only travels on to the response callback.
        VkApi.faveApi().removeUser(params).execute(new RemoveBookmarkResponseCallback(this));
    }
}
