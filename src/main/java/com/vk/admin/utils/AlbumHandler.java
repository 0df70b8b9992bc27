/*
 * Turns AlbumFileTask's messages into the last step of an album upload, on the thread whose Looper
 * the handler uses. Message 1 saves the uploaded photos into the album through the photos save
 * call with AlbumSaveCallback, and message 999 passes its error text to the album listener.
 */
package com.vk.admin.utils;

import android.os.Handler;
import android.os.Message;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.PhotoUpload;

class AlbumHandler implements Handler.Callback {
    final AlbumUploadCallback uploadCallback;

    AlbumHandler(AlbumUploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            PhotoUpload uploadResult = (PhotoUpload) msg.obj;
            RequestParams saveParams = new RequestParams();
            if (uploadCallback.ownerId != null) {
                // A non-null ownerId is negated, so -123 becomes group_id 123; a null ownerId
                // sends no group_id.
                saveParams.put("group_id", -uploadCallback.ownerId);
            }
            saveParams.put("album_id", uploadCallback.albumId);
            saveParams.put("photos_list", uploadResult.getPhoto());
            saveParams.put("server", uploadResult.getServer());
            saveParams.put("hash", uploadResult.getHash());
            VkApi.photosApi().save(saveParams).execute(new AlbumSaveCallback(this));
        } else if (msg.what == 999) {
            uploadCallback.listener.onError(null, (String) msg.obj);
        }
        return false;
    }
}
