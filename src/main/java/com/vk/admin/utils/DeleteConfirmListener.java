/*
 * Deletes a wall post after the user confirms a dialog. It sends the owner and post ids to the
 * wall delete method and routes the outcome through DeleteRequestCallback, which reads this
 * object's post, listener and position.
 */
package com.vk.admin.utils;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.WallPost;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final WallPost post;
    final WallItemActions.DeleteListener listener;
    final int position;

    DeleteConfirmListener(WallItemActions outer, WallPost post, WallItemActions.DeleteListener listener, int position) {
        this.post = post;
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RequestParams params = new RequestParams();
        params.put("owner_id", this.post.getOwnerId());
        params.put("post_id", this.post.getPostId());
        
        DeleteRequestCallback callback = new DeleteRequestCallback(this);
        // The id keys the request, e.g. "delete_wall_item_45_-123" for post 45 of owner -123. A
        // second confirm while that delete is in flight only attaches another callback and sends
        // no second delete.
        String requestId = "delete_wall_item_" + String.valueOf(this.post.getPostId()) + "_" + String.valueOf(this.post.getOwnerId());
        if (VkApi.getRequest(requestId) != null) {
            VkApi.getRequest(requestId).addCallback(callback);
        } else {
            VkApi.wallApi().delete(params).execute(requestId, callback);
        }
    }
}
