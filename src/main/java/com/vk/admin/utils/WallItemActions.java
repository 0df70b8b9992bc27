/*
 * Handles liking and confirmed deletion of wall posts. toggleLike updates the post and notifies
 * its listener when the request starts, then takes the server's count on success and restores the
 * saved state on any failure. confirmDelete shows a confirmation dialog whose
 * DeleteConfirmListener sends the delete and reports to a DeleteListener.
 */
package com.vk.admin.utils;

import android.content.Context;

import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Likes;
import com.vk.admin.model.WallPost;

public class WallItemActions {
    
    private Context context;
    
    public WallItemActions(Context context) {
        this.context = context;
    }
    
    /**
     * Toggle like status for a wall post
     */
    public void toggleLike(final WallPost post, final int position, final LikeListener listener) {
        // The id keys the request, e.g. "wall_-123_45_likes" for post 45 of owner -123. A tap
        // while a like request for the same post is in flight is dropped instead of toggling
        // twice.
        String id = "wall_" + String.valueOf(post.getOwnerId()) + "_" + String.valueOf(post.getPostId()) + "_likes";
        
        // Check if request is already in progress
        if (VkApi.getRequest(id) != null) {
            return;
        }
        
        // State is captured before the request so the callbacks know which way the toggle goes and
        // can restore the exact previous values.
        final boolean liked = post.isLikedByUser();
        final int likesCount = post.getLikesCount();
        
        RequestParams params = new RequestParams();
        params.put("type", "post");
        params.put("owner_id", post.getOwnerId());
        params.put("item_id", post.getPostId());
        
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onStart() {
                // Optimistically update UI
                post.setLikesCount(liked ? likesCount - 1 : likesCount + 1);
                post.setUserLiked(!liked);
                if (listener != null) {
                    listener.onLikeChanged(!liked, post, position);
                }
            }
            
            @Override
            public void onResult(ApiResponse result) {
                Likes likes = Likes.fromHolder(result);
                // A negative count counts as no usable answer and leaves the optimistic values in
                // place; otherwise the server's count replaces the guessed one.
                if (likes.getLikes() >= 0) {
                    post.setLikesCount(likes.getLikes());
                    post.setUserLiked(!liked);
                    if (listener != null) {
                        listener.onLikeChanged(!liked, post, position);
                    }
                }
            }
            
            @Override
            public void onApiFailure(ApiError error) {
                // Revert on error
                post.setLikesCount(likesCount);
                post.setUserLiked(liked);
                if (listener != null) {
                    listener.onLikeChanged(liked, post, position);
                }
            }
            
            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                // Revert on captcha
                post.setLikesCount(likesCount);
                post.setUserLiked(liked);
                if (listener != null) {
                    listener.onLikeChanged(liked, post, position);
                }
            }
        };
        
        // The liked state at tap time picks the call: a liked post is unliked through delete, and
        // any other post is liked through add.
        if (liked) {
            VkApi.likesApi().delete(params).execute(id, callback);
        } else {
            VkApi.likesApi().add(params).execute(id, callback);
        }
    }
    
    /**
     * Confirm and delete a wall post
     */
    public void confirmDelete(WallPost post, int position, DeleteListener listener) {
        DialogUtils.showConfirmDialog(context, 
            context.getString(R.string.are_you_sure), 
            context.getString(R.string.yes), 
            new DeleteConfirmListener(this, post, listener, position));
    }
    
    /**
     * Called with the new liked state each time the post changes. It fires twice on success, and
     * on failure once more with the old state.
     */
    public interface LikeListener {
        void onLikeChanged(boolean isLiked, WallPost post, int position);
    }
    
    public interface DeleteListener {
        void onDeleted(WallPost post, int position);
        void onDeleteStarted(WallPost post, int position);
    }
}
