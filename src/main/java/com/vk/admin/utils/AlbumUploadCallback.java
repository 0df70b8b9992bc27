/*
 * Receives the result of the album upload-server request and starts the file upload. It wraps the
 * reply in an ApiResult, creates a Handler backed by AlbumHandler on the current thread, and runs
 * AlbumFileTask on a new thread. Its fields carry the owner, album, listener and file list to
 * those later stages.
 */
package com.vk.admin.utils;

import android.os.Handler;

import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ApiResult;

import java.io.File;
import java.util.List;

class AlbumUploadCallback implements ApiCallback2 {
    final Long ownerId;
    final long albumId;

    final MediaUploader.AlbumUploadListener listener;
    final List<File> files;

    AlbumUploadCallback(MediaUploader mediaUploader, final Long ownerId, final long albumId, MediaUploader.AlbumUploadListener listener, List<File> files) {
        this.ownerId = ownerId;
        this.albumId = albumId;
        this.listener = listener;
        this.files = files;
    }

    @Override
    public void onResult(ApiResponse r) {
        final ApiResult apiResult = ApiResult.fromHolder(r);

        // Handler(Callback) binds to the calling thread's Looper, so onResult must run on a thread
        // that has one, or the constructor throws.
        final Handler handler = new Handler(new AlbumHandler(this));
        new Thread(new AlbumFileTask(this, apiResult, handler)).start();
    }

    @Override
    public void onApiFailure(ApiError apiError) {
        listener.onError(null, "media");
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onNetworkFailure(CaptchaDialog captchaDialog) {
        listener.onError(null, "captcha");
    }
}
