/*
 * Video actions started from the UI: adding a video to the user's page or to a managed community,
 * and managing the video's albums. The album flow runs loadAlbums, then VideoAlbumsCallback, then
 * AlbumSelectListener, then saveAlbumChanges. Like toggling updates the video in memory first and
 * rolls back on failure. All calls run asynchronously through VkApi callbacks, and results appear
 * as toasts or go to the caller's callbacks.
 */
package com.vk.admin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Likes;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.Video;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;

public class VideoActions {

    /**
     * The dialog opens at once with only the "my page" row, and communities are added as the
     * response arrives. Row 0 means the user's own page, and row n maps to ids[n-1]. Without a
     * current user, nothing is shown.
     */
    public void showAddVideoDialog(final Context context, final Video video) {
        if (AccountManager.getCurrentUser() == null) return;
        RequestParams parameters = new RequestParams();
        parameters.put("user_id", AccountManager.getCurrentUser().getId());
        // Asks for up to 500 communities the user administers, each with its can_upload_video
        // flag.
        parameters.put("filter", "admin");
        parameters.put("count", 500);
        parameters.put("extended", 1);
        parameters.put("fields", "can_upload_video");

        final ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> items = new ArrayList<>();
        items.add(context.getString(R.string.to_my_page));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    addVideo(video, null);
                } else {
                    addVideo(video, ids.get(which - 1));
                }
            }
        });
        builder.setTitle(context.getString(R.string.add));
        builder.show();

        VkApi.groupsApi().get(parameters)
                .execute(new ApiCallback2() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // Unchecked cast: every item in the list is treated as a Group.
                        ArrayList<Group> groups = (ArrayList<Group>) (ArrayList) ItemList.fromResponse(response).getItems();
                        for (Group group : groups) {
                            // Only communities that allow video upload get a row. Their id is
                            // stored negated, the same community form this class uses with
                            // -getCurrentGroupId, so group 123 becomes -123.
                            if (group.canUploadVideo()) {
                                ids.add(-group.getId());
                                if (adapter != null) {
                                    adapter.add(group.getName());
                                }
                            }

                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {
                    }

                    @Override
                    public void onStart() {
                    }
                });

    }

    /**
     * A null target leaves out target_id, so the video goes to the user's own page.
     */
    private void addVideo(final Video video, Long target_id) {
        RequestParams parameters = new RequestParams();
        parameters.put("video_id", video.getId());
        parameters.put("owner_id", video.getOwnerId());
        if (target_id != null) {
            parameters.put("target_id", target_id);
        }
        VkApi.videoApi().add(parameters)
                .execute(new ApiCallback2() {
                    @Override
                    public void onResult(ApiResponse r) {
                        OperationResult result = OperationResult.fromHolder(r);
                        if (result.isSuccess()) {
                            Toast.makeText(App.getInstance(), String.format(App.getInstance().getString(R.string.video_added), video.getVideoTitle()), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        // Only code 800 gets a message, the "already added" toast. Other API
                        // errors are silent.
                        if (error.getCode() == 800) {
                            Toast.makeText(App.getInstance(), String.format(App.getInstance().getString(R.string.video_already_added), video.getVideoTitle()), Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {

                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    /**
     * The album target is always the current community, negated. userId and isAdmin do not affect
     * the request.
     */
    public void showAlbumDialog(Context context, long userId, Long albumId,
                                Video video, boolean isAdmin, AlbumToggleCallback toggleCallback) {
        loadAlbums(context, -AccountManager.getCurrentGroupId(), albumId, video, toggleCallback);
    }

    private void loadAlbums(final Context context, final long target_id, final Long albumId,
                            final Video video, final AlbumToggleCallback toggleCallback) {
        RequestParams parameters = new RequestParams();
        parameters.put("owner_id", video.getOwnerId());
        parameters.put("video_id", video.getId());
        parameters.put("target_id", target_id);
        parameters.put("count", 100);

        // The spinner shows until VideoAlbumsCallback dismisses it on result or failure. That
        // callback also builds the album dialog.
        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setMessage(context.getString(R.string.please_wait));
        pDialog.setIndeterminate(true);
        pDialog.show();
        VkApi.executeApi().getAlbumsByVideo(parameters)
                .execute(new VideoAlbumsCallback(this, pDialog, context, albumId,
                        target_id, video, toggleCallback));
    }

    /**
     * Sends the comma-joined album ids to add and remove in one call. onStart reports onToggled
     * before the server answers, so the caller updates at once; onError then lets it undo that.
     */
    void saveAlbumChanges(String albums_checked, String albums_unchecked, Long target_id, final boolean isFromAlbum, final Video video,
                          final AlbumToggleCallback callback) {
        RequestParams parameters = new RequestParams();
        parameters.put("target_id", target_id);
        parameters.put("video_id", video.getId());
        parameters.put("owner_id", video.getOwnerId());
        parameters.put("checked", albums_checked);
        parameters.put("unchecked", albums_unchecked);

        VkApi.executeApi().setVideoAlbums(parameters)
                .execute(new ApiCallback2() {
                    @Override
                    public void onResult(ApiResponse r) {
                        OperationResult result = OperationResult.fromHolder(r);
                        if (result.isSuccess()) {
                            Toast.makeText(App.getInstance(), String.format(App.getInstance().getString(R.string.video_added_to_album), video.getVideoTitle()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onApiFailure(ApiError error) {
                        // API error codes 1 and 3 do not trigger onError. Any network failure
                        // does.
                        if (error.getCode() != 1 && error.getCode() != 3 && callback != null) {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onNetworkFailure(CaptchaDialog captcha) {
                        if (callback != null) {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (callback != null) {
                            callback.onToggled(isFromAlbum);
                        }
                    }
                });
    }

    /**
     * Each call snapshots isLiked and the like count. onStart flips them at once, failure restores
     * the snapshot, and success applies the server count.
     */
    public void toggleLike(final Video video, final int position, final LikeStateCallback callback) {
        if (video != null) {
            final boolean isLiked = video.isLiked();
            final int likes = video.getLikesCount();
            final RequestParams parameters = new RequestParams();
            parameters.put("type", "video");
            parameters.put("owner_id", video.getOwnerId());
            parameters.put("item_id", video.getId());
            // A listener attached to a running request sees the state already toggled by that
            // request, so the state the server will confirm is the current one.
            final boolean attached = VkApi.getRequest(String.valueOf(video.getOwnerId()) + "_"
                    + String.valueOf(video.getId()) + "_video_likes") != null;
            // For example, a video that is not liked, with no request running, gives resultLiked
            // true. While a like request is already running, the state it set is kept.
            final boolean resultLiked = attached ? isLiked : !isLiked;

            final ApiCallback2 listener = new ApiCallback2() {
                @Override
                public void onResult(ApiResponse r) {
                    Likes newLikes = Likes.fromHolder(r);
                    // A negative count from the response leaves the values set in onStart in
                    // place. The callback still gets resultLiked.
                    if (newLikes.getLikes() >= 0) {
                        video.setLikesCount(newLikes.getLikes());
                        video.setLiked(resultLiked);
                    }
                    if (callback != null) {
                        callback.onLikeChanged(video, position, resultLiked);
                    }
                }

                @Override
                public void onApiFailure(ApiError error) {
                    video.setLikesCount(likes);
                    video.setLiked(isLiked);
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

                @Override
                public void onNetworkFailure(CaptchaDialog captcha) {
                    video.setLikesCount(likes);
                    video.setLiked(isLiked);
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

                @Override
                public void onStart() {
                    // For example, a liked video with 10 likes shows 9 and not liked until the
                    // server answers.
                    if (isLiked) {
                        video.setLikesCount(likes - 1);
                    } else {
                        video.setLikesCount(likes + 1);
                    }
                    video.setLiked(!isLiked);
                }
            };
            String typeId = String.valueOf(video.getOwnerId()) + "_" + String.valueOf(video.getId());
            String typeString = "video";
            // Requests are keyed "owner_video_likes". A tap while one is running joins that
            // request instead of starting another.
            if (VkApi.getRequest(typeId + "_" + typeString + "_likes") != null) {
                VkApi.getRequest(typeId + "_" + typeString + "_likes").addCallback(listener);
            } else {
                (isLiked ? VkApi.likesApi().delete(parameters) : VkApi.likesApi().add(parameters)).execute(typeId + "_" + typeString + "_likes", listener);
            }
        }
    }

    /**
     * onToggled comes when the album request starts. onError comes on a network failure or most
     * API errors.
     */
    public interface AlbumToggleCallback {
        void onToggled(boolean fromAlbum);

        void onError();
    }

    /**
     * onLikeChanged comes on success. onCancel comes after the pre-call state is restored on
     * failure.
     */
    public interface LikeStateCallback {
        void onLikeChanged(Video video, int position, boolean isLiked);

        void onCancel();
    }
}
