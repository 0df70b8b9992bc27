/*
 * Finishes an album upload by turning the photos save response into listener calls. A non-empty
 * item list goes to onPhotosUploaded, while an empty list, an API failure or a network failure
 * each become onError with a short reason text.
 */
package com.vk.admin.utils;

import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;

class AlbumSaveCallback implements ApiCallback2 {
    final AlbumHandler albumHandler;

    AlbumSaveCallback(AlbumHandler albumHandler) {
        this.albumHandler = albumHandler;
    }

    @Override
    public void onResult(ApiResponse s) {
        // ItemList.parse reads the saved photos, and an empty list is the only failure signal
        // checked here.
        ItemList list = ItemList.parse(s);
        if (list.getItems().size() == 0) {
            AdminLog.logInfo("Photo saving error");
            if (albumHandler.uploadCallback.listener != null)
                albumHandler.uploadCallback.listener.onError(null, "unkown");
        } else {
            albumHandler.uploadCallback.listener.onPhotosUploaded(list);
        }
    }

    @Override
    public void onApiFailure(ApiError apiError) {
        albumHandler.uploadCallback.listener.onError(null, apiError.getUrl());
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onNetworkFailure(CaptchaDialog captchaDialog) {
        albumHandler.uploadCallback.listener.onError(null, "captcha");
    }
}
