/*
 * Most uploads here run as a chain: request an upload server, post the file from a worker thread,
 * then call the matching save method and notify listeners. One shared instance holds the
 * registered listeners and per-path status and result maps, which the chat and message flows use
 * to skip duplicates and replay finished results. Workers send message 1 with a parsed
 * PhotoUpload, or 999 with error text, to a Handler made on the thread that received the server
 * response, so the save call runs there. Success goes to listeners of the matching subclass, and
 * most failures go to every registered listener.
 */
package com.vk.admin.utils;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.PhotoUpload;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaUploader {

    /**
     * The single shared instance. getInstance creates it on first use with a plain null check and
     * no locking, and the static field keeps it, together with its listeners and maps, for as long
     * as the class is loaded.
     */
    private static MediaUploader instance;

    /**
     * Registered listeners, null until the first addListener. Every notifier checks for null and
     * walks this list by index in registration order; because it is an ArrayList, adding the same
     * listener twice makes it receive each event twice.
     */
    private ArrayList<UploadListener> listeners;

    /**
     * Per-upload markers: uploadStatus serves uploadChatPhoto, mainPhotoStatus uploadOwnerPhoto,
     * coverStatus uploadCoverPhoto, docStatus uploadMainPhoto, albumStatus uploadGroupPhoto and
     * messageStatus uploadMessagePhoto. The chat, main, group and message flows put false when
     * they start; success puts true, except in the message flow, which removes its entry. Only the
     * chat and message flows read their map to refuse a second start.
     */
    private Map<String, Boolean> uploadStatus;
    private Map<String, Boolean> docStatus;
    private Map<String, Boolean> albumStatus;
    private Map<String, Boolean> mainPhotoStatus;
    private Map<String, Boolean> coverStatus;
    private Map<String, Boolean> messageStatus;

    /**
     * Results kept after a successful save: photoResults by path for chat, messageResults by path
     * plus owner id for messages, ownerResults by path for owner photos and coverResults by path
     * for covers. Only photoResults and messageResults are read back, to replay a finished upload.
     */
    private Map<String, Object> photoResults;
    private Map<String, Object> messageResults;
    private Map<String, Object> ownerResults;
    private Map<String, Object> coverResults;

    public static MediaUploader getInstance() {
        if (instance == null) instance = new MediaUploader();
        return instance;
    }

    /**
     * Creates the list lazily and does not check for duplicates.
     */
    public void addListener(UploadListener uploadListener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        listeners.add(uploadListener);
    }

    /**
     * Does nothing before any listener has been added; ArrayList.remove drops only the first
     * matching entry.
     */
    public void removeListener(UploadListener uploadListener) {
        if (listeners != null) listeners.remove(uploadListener);
    }

    /**
     * Base of every listener. The second onError argument is free text whose content depends on
     * the step that failed: the API error URL, the raw upload reply, "unknown", "http", "media",
     * "captcha", an empty string or, in the message flow, the upload key.
     */
    public abstract static class UploadListener {
        public abstract void onError(String photoId, String url);
    }

    /**
     * Called both when a chat upload finishes and when uploadChatPhoto replays a stored result for
     * a path that was already uploaded.
     */
    public abstract static class ChatPhotoListener extends UploadListener {
        // boolean значение определяет, надо ли отключить данный хендлер события
        public abstract boolean onChatPhotoUploaded(String photoId, Photo photoModel);
    }

    public abstract static class OwnerPhotoListener extends UploadListener {
        public abstract void onOwnerPhotoUploaded(String photoId, Photo photoModel);
    }

    public abstract static class CoverPhotoListener extends UploadListener {
        public abstract void onCoverUploaded(String photoId, Photo photoModel);
    }

    /**
     * Works like ChatPhotoListener for message uploads: returning true from onMessagePhotoUploaded
     * unregisters the listener. onProgress receives the values reported by the multipart uploader,
     * together with the path they belong to.
     */
    public abstract static class MessagePhotoListener extends UploadListener {
        public abstract boolean onMessagePhotoUploaded(String photoId, Photo photoModel);

        public abstract void onProgress(String photoId, int progress);
    }

    public abstract static class MainPhotoListener extends UploadListener {
        public abstract void onMainPhotoUploaded(String photoId, Photo photoModel);
    }

    public abstract static class PhotoUploadListener extends UploadListener {
        public abstract void onPhotoUploaded(String photoId, Photo photoModel);
    }

    public abstract static class DocUploadListener extends UploadListener {
        public abstract void onDocUploaded(String photoId, DocumentAttachment photoModel);
    }

    /**
     * Never registered through addListener; uploadAlbumPhotos hands it straight to the album
     * callbacks. onCancelled is what MultipartProgressListener calls when the multipart upload
     * reports completion.
     */
    public abstract static class AlbumUploadListener extends UploadListener {
        public abstract void onPhotosUploaded(ItemList list);

        public abstract void onCancelled();
    }

    /**
     * Passed directly to uploadVideo. The id comes from the video_id field of the reply, and
     * optLong yields 0 when that field is absent.
     */
    public abstract static class VideoUploadListener extends UploadListener {
        public abstract void onVideoUploaded(Long videoId);
    }

    // uploading for chat
    public void uploadChatPhoto(final long ownerId, final String path) {
        // A path with a stored result is not uploaded again; the else branch replays the saved
        // Photo to chat listeners. Otherwise, an entry in uploadStatus means an upload of this
        // path has already started, so a second call returns without notifying anyone.
        if (!getPhotoResults().containsKey(path)) {
            if (getUploadStatus().containsKey(path)) return;
            // Marks the path as in flight before the request, so a repeat call made while the
            // server request is still pending hits the check above.
            getUploadStatus().put(path, false);
            RequestParams params = new RequestParams();
            // A negative ownerId is sent negated, so -42 becomes group_id 42; zero or a positive
            // id sends no group_id.
            if (ownerId < 0) {
                params.put("group_id", -ownerId);
            }
            // Step one asks for a wall upload server. Its onResult wraps the reply in an
            // ApiResult, creates the Handler that performs step three, and starts the worker that
            // performs step two.
            VkApi.photosApi().getWallUploadServer(params).execute(new ApiCallback2() {
                @Override
                public void onResult(ApiResponse r) {
                    // ApiResult.fromHolder wraps the server-request reply; only its getResponse()
                    // value is used, by the worker below.
                    final ApiResult apiResult = ApiResult.fromHolder(r);

                    // Handler(Callback) binds to the Looper of the thread running onResult, so
                    // messages from the worker are handled on that thread; the constructor throws
                    // if that thread has no Looper.
                    final Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Message 1 carries the PhotoUpload parsed from the upload reply. Its
                            // photo, server and hash are echoed back to saveWallPhoto to store the
                            // photo on the wall side.
                            if (msg.what == 1) {
                                // The cast holds because the worker sends only PhotoUpload objects
                                // with what 1; message 999 always carries a String.
                                PhotoUpload photoUpload = (PhotoUpload) msg.obj;
                                RequestParams saveParams = new RequestParams();
                                if (ownerId < 0) {
                                    saveParams.put("group_id", -ownerId);
                                }
                                saveParams.put("photo", photoUpload.getPhoto());
                                saveParams.put("server", photoUpload.getServer());
                                saveParams.put("hash", photoUpload.getHash());
                                VkApi.photosApi().saveWallPhoto(saveParams).execute(new ApiCallback2() {
                                    @Override
                                    public void onResult(ApiResponse s) {
                                        ItemList photoList = ItemList.parse(s);
                                        // An empty item list counts as a failed save: every
                                        // listener, of any subclass, gets onError with "unknown",
                                        // and the in-flight marker is removed inside that loop.
                                        if (photoList.getItems().size() == 0) {
                                            AdminLog.logInfo("Photo saving error");
                                            if (listeners != null)
                                                for (int i = 0; i < listeners.size(); i++) {
                                                    UploadListener l = listeners.get(i);
                                                    l.onError(path, "unknown");
                                                    getUploadStatus().remove(path);
                                                }
                                        } else {
                                            // Only the first saved item is used. The marker
                                            // becomes true and the Photo is cached under the path,
                                            // so a later uploadChatPhoto for the same path replays
                                            // it instead of uploading.
                                            Photo photoModel = (Photo) photoList.getItems().get(0);
                                            getUploadStatus().put(path, true);
                                            getPhotoResults().put(path, photoModel);
                                            if (listeners != null)
                                                for (int i = 0; i < listeners.size(); i++) {
                                                    UploadListener listener = listeners.get(i);
                                                    if (listener instanceof ChatPhotoListener)
                                                        if (((ChatPhotoListener) listener).onChatPhotoUploaded(path, photoModel)) {
                                                            // A listener that returns true is removed and i is
                                                            // stepped back, so the listener shifted into its
                                                            // slot is not skipped: with [A, B], removing A at i
                                                            // = 0 sets i to -1, the loop raises it to 0, and B
                                                            // is visited.
                                                            listeners.remove(listener);
                                                            --i;
                                                        }
                                                }
                                            AdminLog.logInfo("Photo uploading complete: " + path);
                                        }
                                    }

                                    @Override
                                    public void onApiFailure(ApiError apiError) {
                                        // A failed save notifies every listener, each call guarded
                                        // so that it happens only when both the listener and
                                        // apiError are non-null; the marker is removed on each
                                        // pass.
                                        if (listeners != null) {
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener listener = listeners.get(i);
                                                if (listener != null && apiError != null)
                                                    listener.onError(path, apiError.getUrl());
                                                getUploadStatus().remove(path);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNetworkFailure(CaptchaDialog captchaDialog) {

                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                });
                            } else if (msg.what == 999) {
                                // Message 999 carries error text, either the raw upload reply or
                                // "unknown". Every listener receives it with this path, and the
                                // marker is removed.
                                if (listeners != null)
                                    for (int i = 0; i < listeners.size(); i++) {
                                        UploadListener listener = listeners.get(i);
                                        listener.onError(path, (String) msg.obj);
                                        getUploadStatus().remove(path);
                                    }
                            }
                            // Returning false lets the Handler's own handleMessage run afterwards;
                            // for a plain Handler like this one, that does nothing.
                            return false;
                        }
                    });
                    // Step two: the blocking multipart post runs on its own thread and reports
                    // back only through handler messages.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The uploader is built from apiResult.getResponse() with the
                                // charset "UTF-8". The file goes in the part named photo, as in
                                // the owner, cover and message flows; the market, group-market and
                                // document flows use file.
                                MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
                                uploader.addFilePart("photo", new File(path));
                                List<String> response = uploader.finish();
                                // finish returns a list of strings. When it is empty, no message
                                // is sent at all.
                                if (response.size() > 0) {
                                    // Only the first string is examined, with a plain substring
                                    // test, so "error" anywhere in it, as a key or inside a value,
                                    // takes the 999 path with the raw text.
                                    String uploadString = response.get(0);
                                    AdminLog.logInfo("Multipart response: " + uploadString);
                                    // photo upload error catch
                                    if (uploadString.contains("error")) {
                                        Message msg = new Message();
                                        msg.obj = uploadString;
                                        msg.what = 999;
                                        handler.sendMessage(msg);
                                    }
                                    // photo upload success catch
                                    else {
                                        PhotoUpload photoUpload = new PhotoUpload();
                                        // A reply that is not valid JSON makes new JSONObject
                                        // throw JSONException, which the catch below turns into
                                        // message 999 with "unknown".
                                        photoUpload.parseJson(new JSONObject(response.get(0)));
                                        Message msg = new Message();
                                        msg.obj = photoUpload;
                                        msg.what = 1;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception in this worker becomes a 999 message with the
                                // fixed text "unknown", so listeners never see the exception
                                // itself; its stack trace is only printed.
                                Message msg = new Message();
                                msg.obj = "unknown";
                                msg.what = 999;
                                handler.sendMessage(msg);
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                // An error while fetching the upload server is reported to the listeners and
                // clears the uploading mark for the path.
                @Override
                public void onApiFailure(ApiError apiError) {
                    getUploadStatus().remove(path);
                    if (listeners != null)
                        for (int i = 0; i < listeners.size(); i++) {
                            UploadListener l = listeners.get(i);
                            l.onError(path, apiError == null ? "" : apiError.getUrl());
                        }
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onNetworkFailure(CaptchaDialog dialog) {

                }
            });
        } else {
            // Replay path: the cached Photo is handed to every ChatPhotoListener with no network
            // call, using the same remove-and-step-back rule as a fresh result. Listeners of other
            // subclasses are not notified.
            if (listeners != null)
                for (int i = 0; i < listeners.size(); i++) {
                    UploadListener listener = listeners.get(i);
                    if (listener instanceof ChatPhotoListener)
                        if (((ChatPhotoListener) listener).onChatPhotoUploaded(path, (Photo) getPhotoResults().get(path))) {
                            listeners.remove(listener);
                            --i;
                        }
                }
        }
    }

    // uploading for avatar
    public void uploadOwnerPhoto(final long ownerId, final String path) {
        // inJustDecodeBounds makes decodeFile read only the image header: no pixels are allocated,
        // and only outWidth and outHeight are filled. If the file cannot be decoded, both are -1.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        final int photoW = opts.outWidth;
        final int photoH = opts.outHeight;

        // Each side must be at least 200 pixels, and width plus height at most 14000. For example,
        // 6000 by 4000 passes, 8000 by 7000 fails the sum, and an undecodable file at -1 by -1
        // fails the minimum. A rejected file only shows a toast; no listener is called.
        if (photoW + photoH > 14000 || photoW < 200 || photoH < 200) {
            Toast.makeText(App.getInstance(), R.string.invalid_photo_size, Toast.LENGTH_SHORT).show();
            return;
        }

        // Toast.makeText needs a thread with a Looper, so this method must be called on one, such
        // as the main thread.
        Toast.makeText(App.getInstance(), R.string.photo_soon_upload, Toast.LENGTH_LONG).show();
        RequestParams params = new RequestParams();
        // owner_id is sent exactly as passed in, with no sign change, unlike the group_id
        // parameters of the other flows.
        params.put("owner_id", ownerId);
        VkApi.photosApi().getOwnerPhotoUploadServer(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse r) {
                final ApiResult apiResult = ApiResult.fromHolder(r);
                // This handler has the same shape as the chat one, but its save step is
                // saveOwnerPhoto, and its success and failure branches write mainPhotoStatus.
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1) {
                            PhotoUpload photoUpload = (PhotoUpload) msg.obj;
                            RequestParams saveParams = new RequestParams();
                            // Step three echoes photo, server and hash from the upload reply to
                            // saveOwnerPhoto; no group_id is added.
                            saveParams.put("photo", photoUpload.getPhoto());
                            saveParams.put("server", photoUpload.getServer());
                            saveParams.put("hash", photoUpload.getHash());
                            VkApi.photosApi().saveOwnerPhoto(saveParams).execute(new ApiCallback2() {
                                @Override
                                public void onResult(ApiResponse s) {
                                    Photo photo = Photo.fromHolder(s);
                                    // A null from Photo.fromHolder is the failure signal for this
                                    // save; every listener then gets onError with "unknown".
                                    if (photo == null) {
                                        AdminLog.logInfo("Photo saving error");
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener l = listeners.get(i);
                                                l.onError(path, "unknown");
                                                getMainPhotoStatus().remove(path);
                                            }
                                    } else {
                                        // mainPhotoStatus gets no entry when this upload starts,
                                        // and this class never reads it before an upload, so
                                        // repeat calls upload again. The saved Photo is also
                                        // stored in ownerResults under the path.
                                        getMainPhotoStatus().put(path, true);
                                        getOwnerResults().put(path, photo);
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener listener = listeners.get(i);
                                                if (listener instanceof OwnerPhotoListener)
                                                    ((OwnerPhotoListener) listener).onOwnerPhotoUploaded(path, photo);
                                            }
                                        // Sent only after a successful save, the local broadcast
                                        // carries owner_id exactly as passed in and reaches only
                                        // receivers registered in this process with
                                        // LocalBroadcastManager.
                                        Intent intent = new Intent("com.vk.admin.broadcast.group");
                                        intent.putExtra("owner_id", ownerId);
                                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                                        AdminLog.logInfo("Photo uploading complete: " + path);
                                    }
                                }

                                @Override
                                public void onApiFailure(ApiError apiError) {
                                    if (listeners != null)
                                        for (int i = 0; i < listeners.size(); i++) {
                                            UploadListener l = listeners.get(i);
                                            l.onError(path, apiError.getUrl());
                                            getMainPhotoStatus().remove(path);
                                        }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                                }
                            });
                        } else if (msg.what == 999) {
                            if (listeners != null)
                                for (int i = 0; i < listeners.size(); i++) {
                                    UploadListener listener = listeners.get(i);
                                    listener.onError(path, (String) msg.obj);
                                    getMainPhotoStatus().remove(path);
                                }
                        }
                        return false;
                    }
                });
                // Worker for step two: the file goes in the part named photo, and the first reply
                // string decides between message 1 and message 999, as in the chat worker.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
                            uploader.addFilePart("photo", new File(path));
                            List<String> response = uploader.finish();
                            if (response.size() > 0) {
                                String uploadString = response.get(0);
                                AdminLog.logInfo("Multipart response: " + uploadString);
                                // photo upload error catch
                                if (uploadString.contains("error")) {
                                    Message msg = new Message();
                                    msg.obj = uploadString;
                                    msg.what = 999;
                                    handler.sendMessage(msg);
                                }
                                // photo upload success catch
                                else {
                                    PhotoUpload photoUpload = new PhotoUpload();
                                    photoUpload.parseJson(new JSONObject(response.get(0)));
                                    Message msg = new Message();
                                    msg.obj = photoUpload;
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            // obtainMessage(999, "unknown") builds the same what and obj pair as
                            // the explicit Message in the chat flow, taking the Message from the
                            // shared pool and targeting this handler.
                            handler.sendMessage(handler.obtainMessage(999, "unknown"));
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                // A failed server request notifies every listener; this flow set no marker at the
                // start, so there is nothing to clear.
                if (listeners != null)
                    for (int i = 0; i < listeners.size(); i++) {
                        UploadListener l = listeners.get(i);
                        l.onError(path, apiError == null ? "" : apiError.getUrl());
                    }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {

            }
        });

    }

    // uploading for cover
    public void uploadCoverPhoto(final long ownerId, final String path) {
        // coverResults gets a false placeholder for the path before validation. It is removed
        // again if the size check fails, and it is replaced by the saved Photo on success.
        getCoverResults().put(path, false);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        final int photoW = opts.outWidth;
        final int photoH = opts.outHeight;

        // Covers need a width of at least 795 and a height of at least 200, with width plus height
        // at most 14000: 1590 by 400 passes, while 794 by 400 fails.
        if (photoW + photoH > 14000 || photoW < 795 || photoH < 200) {
            Toast.makeText(App.getInstance(), R.string.invalid_photo_size, Toast.LENGTH_SHORT).show();
            getCoverResults().remove(path);
            return;
        }

        Toast.makeText(App.getInstance(), R.string.photo_soon_upload, Toast.LENGTH_LONG).show();
        RequestParams params = new RequestParams();
        // group_id is ownerId as passed in, while the success broadcast below sends -ownerId; this
        // is the reverse of the sign handling in the market and group flows.
        params.put("group_id", ownerId);
        // crop_x2 and crop_y2 are the full image width and height, so the crop end point equals
        // the image size; for 1590 by 400 they are 1590 and 400.
        params.put("crop_x2", photoW);
        params.put("crop_y2", photoH);
        VkApi.photosApi().getOwnerCoverPhotoUploadServer(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse r) {
                final ApiResult apiResult = ApiResult.fromHolder(r);
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1) {
                            PhotoUpload photoUpload = (PhotoUpload) msg.obj;
                            RequestParams saveParams = new RequestParams();
                            // The cover save takes only photo and hash; unlike the other saves, no
                            // server value is sent.
                            saveParams.put("photo", photoUpload.getPhoto());
                            saveParams.put("hash", photoUpload.getHash());
                            VkApi.photosApi().saveOwnerCoverPhoto(saveParams).execute(new ApiCallback2() {
                                @Override
                                public void onResult(ApiResponse s) {
                                    // The reply is read from response.images into an ItemList of
                                    // Photo. If that path is missing, the JSONException is printed
                                    // and the list stays empty, which the check below treats as a
                                    // failed save.
                                    ItemList list = new ItemList(Photo.class);
                                    try {
                                        list.fill(s.json.getJSONObject("response").getJSONArray("images"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (list.getItems().size() == 0) {
                                        AdminLog.logInfo("Photo saving error");
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener l = listeners.get(i);
                                                l.onError(path, "unknown");
                                                // Each failure branch of the cover flow removes the
                                                // coverStatus entry inside its listener loop; the
                                                // flow never puts a false entry there at the start.
                                                getCoverStatus().remove(path);
                                            }
                                    } else {
                                        // Only the first image is used. It replaces the false
                                        // placeholder in coverResults, and coverStatus becomes
                                        // true.
                                        Photo photoModel = (Photo) list.getItems().get(0);
                                        getCoverStatus().put(path, true);
                                        getCoverResults().put(path, photoModel);
                                        if (listeners != null) {
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener listener = listeners.get(i);
                                                if (listener instanceof CoverPhotoListener)
                                                    ((CoverPhotoListener) listener).onCoverUploaded(path, photoModel);
                                            }
                                            // This toast sits inside the null check, so it shows
                                            // only once the listener list has been created.
                                            Toast.makeText(App.getInstance(), R.string.photo_uploaded, Toast.LENGTH_SHORT).show();
                                        }
                                        Intent intent = new Intent("com.vk.admin.broadcast.group");
                                        // The broadcast negates ownerId, so an ownerId of 55 is
                                        // announced as owner_id -55.
                                        intent.putExtra("owner_id", -ownerId);
                                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                                        AdminLog.logInfo("Photo uploading complete: " + path);
                                    }
                                }

                                @Override
                                public void onApiFailure(ApiError apiError) {
                                    if (listeners != null)
                                        for (int i = 0; i < listeners.size(); i++) {
                                            UploadListener l = listeners.get(i);
                                            l.onError(path, apiError.getUrl());
                                            getCoverStatus().remove(path);
                                        }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                                }
                            });
                        } else if (msg.what == 999) {
                            if (listeners != null)
                                for (int i = 0; i < listeners.size(); i++) {
                                    UploadListener listener = listeners.get(i);
                                    listener.onError(path, (String) msg.obj);
                                    getCoverStatus().remove(path);
                                }
                        }
                        return false;
                    }
                });
                // The worker has the same shape as the owner-photo one: part name photo, a
                // substring test on the first reply string, and 999 with "unknown" on any
                // exception.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
                            uploader.addFilePart("photo", new File(path));
                            List<String> response = uploader.finish();
                            if (response.size() > 0) {
                                String uploadString = response.get(0);
                                AdminLog.logInfo("Multipart response: " + uploadString);
                                // photo upload error catch
                                if (uploadString.contains("error")) {
                                    Message msg = new Message();
                                    msg.obj = uploadString;
                                    msg.what = 999;
                                    handler.sendMessage(msg);
                                }
                                // photo upload success catch
                                else {
                                    PhotoUpload photoUpload = new PhotoUpload();
                                    photoUpload.parseJson(new JSONObject(response.get(0)));
                                    Message msg = new Message();
                                    msg.obj = photoUpload;
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(999, "unknown"));
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                // A failed cover server request only shows a toast, and only for error code 7; no
                // listener is called.
                if (apiError.getCode() == 7) {
                    Toast.makeText(App.getInstance(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {

            }
        });
    }

    // uploading for main photo
    public void uploadMainPhoto(final long ownerId, final String path, final boolean setCrop) {
        // This flow marks its path in docStatus: false now, true after a successful save, removed
        // on failure. No earlier check reads it, so repeat calls start new uploads.
        getDocStatus().put(path, false);
        RequestParams params = new RequestParams();
        // ownerId is negated for group_id, so -55 becomes 55. main_photo is 1 when setCrop is true
        // and 0 otherwise.
        params.put("group_id", -ownerId);
        params.put("main_photo", setCrop ? 1 : 0);
        VkApi.photosApi().getMarketUploadServer(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse r) {
                final ApiResult apiResult = ApiResult.fromHolder(r);
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1) {
                            PhotoUpload photoUpload = (PhotoUpload) msg.obj;
                            RequestParams saveParams = new RequestParams();
                            saveParams.put("group_id", -ownerId);
                            saveParams.put("photo", photoUpload.getPhoto());
                            saveParams.put("server", photoUpload.getServer());
                            saveParams.put("hash", photoUpload.getHash());
                            // crop_data and crop_hash come from the upload reply and are sent only
                            // when setCrop is true, matching the main_photo flag of the server
                            // request.
                            if (setCrop) {
                                saveParams.put("crop_data", photoUpload.getCropData());
                                saveParams.put("crop_hash", photoUpload.getCropHash());
                            }
                            VkApi.photosApi().saveMarketPhoto(saveParams).execute(new ApiCallback2() {
                                @Override
                                public void onResult(ApiResponse s) {
                                    ItemList photoList = ItemList.parse(s);
                                    // As in the other saves, an empty list is the failure signal,
                                    // and every listener gets "unknown".
                                    if (photoList.getItems().size() == 0) {
                                        AdminLog.logInfo("Photo saving error");
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener l = listeners.get(i);
                                                l.onError(path, "unknown");
                                                getDocStatus().remove(path);
                                            }
                                    } else {
                                        // Only the first saved item is used, and it goes to
                                        // MainPhotoListeners only; unlike the chat and message
                                        // flows, no result map keeps it.
                                        Photo photoModel = (Photo) photoList.getItems().get(0);
                                        getDocStatus().put(path, true);
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener listener = listeners.get(i);
                                                if (listener instanceof MainPhotoListener)
                                                    ((MainPhotoListener) listener).onMainPhotoUploaded(path, photoModel);
                                            }
                                        AdminLog.logInfo("Photo uploading complete: " + path);
                                    }
                                }

                                @Override
                                public void onApiFailure(ApiError apiError) {
                                    if (listeners != null)
                                        for (int i = 0; i < listeners.size(); i++) {
                                            UploadListener l = listeners.get(i);
                                            l.onError(path, apiError.getUrl());
                                            getDocStatus().remove(path);
                                        }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                                }
                            });
                        } else if (msg.what == 999) {
                            if (listeners != null)
                                for (int i = 0; i < listeners.size(); i++) {
                                    UploadListener listener = listeners.get(i);
                                    listener.onError(path, (String) msg.obj);
                                    getDocStatus().remove(path);
                                }
                        }
                        return false;
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
                            // The market upload sends the file in a part named file rather than
                            // photo.
                            uploader.addFilePart("file", new File(path));
                            List<String> response = uploader.finish();
                            if (response.size() > 0) {
                                String uploadString = response.get(0);
                                AdminLog.logInfo("Multipart response: " + uploadString);
                                // photo upload error catch
                                if (uploadString.contains("error")) {
                                    Message msg = new Message();
                                    msg.obj = uploadString;
                                    msg.what = 999;
                                    handler.sendMessage(msg);
                                }
                                // photo upload success catch
                                else {
                                    PhotoUpload photoUpload = new PhotoUpload();
                                    photoUpload.parseJson(new JSONObject(response.get(0)));
                                    Message msg = new Message();
                                    msg.obj = photoUpload;
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(999, "unknown"));
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                if (listeners != null)
                    for (int i = 0; i < listeners.size(); i++) {
                        UploadListener l = listeners.get(i);
                        l.onError(path, apiError == null ? "" : apiError.getUrl());
                    }
                // Here the marker is removed after the loop, so it is cleared even when no
                // listener is registered.
                getDocStatus().remove(path);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {

            }
        });

    }

    // uploading for doc
    public void uploadDocument(final Long ownerId, final String path, final String tags, final String title) {
        RequestParams params = new RequestParams();
        if (ownerId != null) {
            // group_id is the absolute value of ownerId: both -55 and 55 send 55. A null ownerId
            // sends no group_id.
            params.put("group_id", ownerId < 0 ? -ownerId : ownerId);
        }
        VkApi.docsApi().getUploadServer(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse r) {
                final ApiResult apiResult = ApiResult.fromHolder(r);
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1) {
                            PhotoUpload photoUpload = (PhotoUpload) msg.obj;
                            RequestParams saveParams = new RequestParams();
                            // The document save needs only the file value from the upload reply,
                            // plus the caller's tags and title; PhotoUpload is reused to parse
                            // that reply.
                            saveParams.put("file", photoUpload.getFile());
                            saveParams.put("tags", tags);
                            saveParams.put("title", title);
                            VkApi.docsApi().save(saveParams).execute(new ApiCallback2() {
                                @Override
                                public void onResult(ApiResponse s) {
                                    ItemList list = ItemList.parse(s);
                                    // An empty list makes every listener, not only document
                                    // listeners, receive onError with "unknown".
                                    if (list.getItems().size() == 0) {
                                        AdminLog.logInfo("Doc saving error");
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener l = listeners.get(i);
                                                l.onError(path, "unknown");
                                            }
                                    } else {
                                        // The first item is cast to DocumentAttachment and sent
                                        // only to DocUploadListeners.
                                        DocumentAttachment doc = (DocumentAttachment) list.getItems().get(0);
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener listener = listeners.get(i);
                                                if (listener instanceof DocUploadListener) {
                                                    ((DocUploadListener) listener).onDocUploaded(path, doc);
                                                }
                                            }
                                        AdminLog.logInfo("Doc uploading complete: " + path);
                                    }
                                }

                                @Override
                                public void onApiFailure(ApiError apiError) {
                                    // A failed save shows a network toast and reaches
                                    // DocUploadListeners only. No status map is kept for
                                    // documents, so nothing is cleared.
                                    Toast.makeText(App.getInstance(), R.string.check_your_network_connection, Toast.LENGTH_SHORT).show();
                                    if (listeners != null)
                                        for (int i = 0; i < listeners.size(); i++) {
                                            UploadListener l = listeners.get(i);
                                            if (l instanceof DocUploadListener) {
                                                l.onError(path, apiError.getUrl());
                                            }
                                        }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                                }
                            });
                        } else if (msg.what == 999) {
                            if (listeners != null)
                                for (int i = 0; i < listeners.size(); i++) {
                                    UploadListener listener = listeners.get(i);
                                    // Upload errors also go only to DocUploadListeners.
                                    if (listener instanceof DocUploadListener)
                                        listener.onError(path, (String) msg.obj);
                                }
                        }
                        return false;
                    }
                });
                // Document worker: the file goes in the part named file, and the reply parsed into
                // PhotoUpload must supply the file value that the save step sends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
                            uploader.addFilePart("file", new File(path));
                            List<String> response = uploader.finish();
                            if (response.size() > 0) {
                                String uploadString = response.get(0);
                                AdminLog.logInfo("Multipart response: " + uploadString);
                                // upload error catch
                                if (uploadString.contains("error")) {
                                    Message msg = new Message();
                                    msg.obj = uploadString;
                                    msg.what = 999;
                                    handler.sendMessage(msg);
                                }
                                // upload success catch
                                else {
                                    PhotoUpload photoUpload = new PhotoUpload();
                                    photoUpload.parseJson(new JSONObject(response.get(0)));
                                    Message msg = new Message();
                                    msg.obj = photoUpload;
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(999, "unknown"));
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                // A failed server request only shows the network toast; no listener is called.
                Toast.makeText(App.getInstance(), R.string.check_your_network_connection, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {

            }
        });
    }

    /**
     * Uploads a photo for a message and caches the result per path and owner. The flow has the
     * same dedupe and replay shape as uploadChatPhoto, but it uses messageStatus and
     * messageResults, forwards upload progress, and always sends the negated ownerId as group_id.
     */
    public void uploadMessagePhoto(final String path, final long ownerId) {
        // The key joins the path and the owner id as text: path a.jpg with ownerId -10 gives
        // a.jpg-10, so the same file uploaded for two owners is tracked separately.
        final String key = path + String.valueOf(ownerId);
        if (!getMessageResults().containsKey(key)) {
            // An entry in messageStatus means an upload for this key has started; the call then
            // returns without notifying anyone.
            if (getMessageStatus().containsKey(key)) return;
            getMessageStatus().put(key, false);

            RequestParams params = new RequestParams();
            // group_id is always -ownerId, with no sign check: -10 gives 10, and 10 gives -10.
            params.put("group_id", -ownerId);
            VkApi.photosApi().getMessagesUploadServer(params).execute(new ApiCallback2() {
                @Override
                public void onResult(ApiResponse r) {
                    final ApiResult apiResult = ApiResult.fromHolder(r);
                    final Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == 1) {
                                PhotoUpload photoUpload = (PhotoUpload) msg.obj;
                                RequestParams saveParams = new RequestParams();
                                saveParams.put("photo", photoUpload.getPhoto());
                                saveParams.put("server", photoUpload.getServer());
                                saveParams.put("hash", photoUpload.getHash());
                                // Here group_id is sent as a String, while the server request
                                // above sent it as a number.
                                saveParams.put("group_id", String.valueOf(-ownerId));
                                VkApi.photosApi().saveMessagesPhoto(saveParams).execute(new ApiCallback2() {
                                    @Override
                                    public void onResult(ApiResponse s) {
                                        ItemList photoList = ItemList.parse(s);
                                        if (photoList.getItems().size() == 0) {
                                            AdminLog.logInfo("Photo saving error");
                                            if (listeners != null)
                                                for (int i = 0; i < listeners.size(); i++) {
                                                    UploadListener l = listeners.get(i);
                                                    l.onError(path, "unknown");
                                                    getMessageStatus().remove(key);
                                                }
                                        } else {
                                            Photo photoModel = (Photo) photoList.getItems().get(0);
                                            // On success the status entry is removed rather than
                                            // set to true. From then on, the messageResults entry
                                            // is what makes later calls replay instead of upload.
                                            getMessageStatus().remove(key);
                                            getMessageResults().put(key, photoModel);
                                            if (listeners != null)
                                                for (int i = 0; i < listeners.size(); i++) {
                                                    UploadListener listener = listeners.get(i);
                                                    if (listener instanceof MessagePhotoListener)
                                                        if (((MessagePhotoListener) listener).onMessagePhotoUploaded(path, photoModel)) {
                                                            // Returning true unregisters the listener, with the
                                                            // same step-back of i as in the chat flow.
                                                            listeners.remove(listener);
                                                            i--;
                                                        }
                                                }
                                            AdminLog.logInfo("Photo uploading complete: " + key);
                                        }
                                    }

                                    @Override
                                    public void onApiFailure(ApiError apiError) {
                                        AdminLog.logError("error media 3");
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener l = listeners.get(i);
                                                // Listeners receive the path, not the key, as the
                                                // first onError argument, here and in every other
                                                // branch of this flow.
                                                l.onError(path, apiError == null ? "" : apiError.getUrl());
                                                getMessageStatus().remove(key);
                                            }
                                    }

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onNetworkFailure(CaptchaDialog captchaDialog) {

                                    }
                                });
                            } else if (msg.what == 999) {
                                AdminLog.logError("error media 4");
                                if (listeners != null)
                                    for (int i = 0; i < listeners.size(); i++) {
                                        UploadListener listener = listeners.get(i);
                                        listener.onError(path, (String) msg.obj);
                                        getMessageStatus().remove(key);
                                    }
                            }
                            return false;
                        }
                    });
                    // Message worker: like the chat worker, but with a progress listener attached
                    // before the file part is added, and with the key as its failure text.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
                                // Progress values are forwarded to MessagePhotoListeners together
                                // with the path, so each listener can match a value to its photo.
                                uploader.setListener(new MultipartUploader.ProgressListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener listener = listeners.get(i);
                                                if (listener instanceof MessagePhotoListener)
                                                    ((MessagePhotoListener) listener).onProgress(path, progress);
                                            }
                                    }

                                    @Override
                                    public void onComplete() {

                                    }

                                    // An uploader error is only logged here; this callback sends
                                    // no message to the handler.
                                    @Override
                                    public void onError() {
                                        AdminLog.logError("on multipart error");
                                    }
                                });
                                uploader.addFilePart("photo", new File(path));
                                List<String> response = uploader.finish();
                                if (response.size() > 0) {
                                    String uploadString = response.get(0);
                                    AdminLog.logInfo("Multipart response: " + uploadString);
                                    // photo upload error catch
                                    if (uploadString.contains("error")) {
                                        Message msg = new Message();
                                        msg.obj = uploadString;
                                        msg.what = 999;
                                        handler.sendMessage(msg);
                                    }
                                    // photo upload success catch
                                    else {
                                        PhotoUpload photoUpload = new PhotoUpload();
                                        photoUpload.parseJson(new JSONObject(response.get(0)));
                                        Message msg = new Message();
                                        msg.obj = photoUpload;
                                        msg.what = 1;
                                        handler.sendMessage(msg);
                                    }
                                }
                            } catch (Exception e) {
                                Message msg = new Message();
                                // The failure text is the key itself, not "unknown", so listeners
                                // get the path plus the owner id as their onError reason.
                                msg.obj = key;
                                msg.what = 999;
                                handler.sendMessage(msg);
                                AdminLog.logError("Error uploading photo for message");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void onApiFailure(ApiError apiError) {
                    AdminLog.logError("error media 1");
                    if (listeners != null)
                        for (int i = 0; i < listeners.size(); i++) {
                            UploadListener l = listeners.get(i);
                            l.onError(path, apiError.getUrl());
                            getMessageStatus().remove(key);
                        }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                }
            });
        } else {
            // Replay path for an already saved key: the cached Photo goes to every
            // MessagePhotoListener with no network call, and a true return unregisters that
            // listener.
            AdminLog.logError("error media 2");
            if (listeners != null)
                for (int i = 0; i < listeners.size(); i++) {
                    UploadListener listener = listeners.get(i);
                    if (listener instanceof MessagePhotoListener)
                        if (((MessagePhotoListener) listener).onMessagePhotoUploaded(path, (Photo) getMessageResults().get(key))) {
                            listeners.remove(listener);
                            i--;
                        }
                }
        }
    }

    // uploading for album
    public void uploadAlbumPhotos(final Long ownerId,
                                  final long albumId,
                                  final List<File> photoList,
                                  final AlbumUploadListener listener) {
        // The album flow is carried by AlbumUploadCallback, AlbumFileTask, AlbumHandler and
        // AlbumSaveCallback, and the given listener is notified directly, not through the
        // registered list.
        RequestParams params = new RequestParams();
        if (ownerId != null) {
            // A non-null ownerId is negated, so -55 becomes group_id 55; null leaves it out.
            // album_id is always sent.
            params.put("group_id", -ownerId);
        }
        params.put("album_id", albumId);
        VkApi.photosApi().getUploadServer(params).execute(new AlbumUploadCallback(this, ownerId, albumId, listener, photoList));
    }

    // uploading for video
    public void uploadVideo(final String url, final File file, final VideoUploadListener listener) {
        // Video makes no server request here; the caller supplies the upload URL. The Handler
        // binds to the calling thread's Looper, so the success and 999 callbacks run on that
        // thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Message 1 carries the raw reply string, not a PhotoUpload; it is parsed as
                    // JSON here, on the handler's thread.
                    String response = (String) msg.obj;
                    try {
                        // A reply that is not JSON is only printed, and the listener is not
                        // called.
                        JSONObject json = new JSONObject(response);
                        if (listener != null) {
                            // optLong returns 0 when video_id is missing or not a number, so a
                            // reply such as {} yields onVideoUploaded(0).
                            listener.onVideoUploaded(json.optLong("video_id"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 999) {
                    // Like the success branch, this call is guarded against a null listener.
                    if (listener != null) listener.onError(null, (String) msg.obj);
                }
                return false;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUploader uploader = new HttpUploader();
                    String response = uploader.upload(url, file, "video_file");
                    // The reply is checked for null first, then with the same plain substring test
                    // for "error" as the other flows, which sends the raw reply with 999.
                    if (response != null) {
                        AdminLog.logInfo("Multipart response: " + response);
                        // upload error catch
                        if (response.contains("error")) {
                            Message msg = new Message();
                            msg.obj = response;
                            msg.what = 999;
                            handler.sendMessage(msg);
                        }
                        // upload success catch
                        else {
                            Message msg = new Message();
                            msg.obj = response;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    } else {
                        // A null reply calls onError with "http" directly from this worker thread,
                        // not through the handler, so this one callback runs off the caller's
                        // thread.
                        if (listener != null) listener.onError(null, "http");
                    }
                } catch (Exception e) {
                    // Any exception becomes 999 with "unknown", and the handler then calls onError
                    // only when the listener is non-null.
                    Message msg = new Message();
                    msg.obj = "unknown";
                    msg.what = 999;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Each map getter creates its HashMap on first call and returns the live map, so writes by
     * callers change the shared upload state directly.
     */
    public Map<String, Boolean> getDocStatus() {
        if (docStatus == null) {
            docStatus = new HashMap<>();
        }
        return docStatus;
    }

    public Map<String, Boolean> getUploadStatus() {
        if (uploadStatus == null) {
            uploadStatus = new HashMap<>();
        }
        return uploadStatus;
    }

    public Map<String, Boolean> getMainPhotoStatus() {
        if (mainPhotoStatus == null) {
            mainPhotoStatus = new HashMap<>();
        }
        return mainPhotoStatus;
    }

    public Map<String, Boolean> getMessageStatus() {
        if (messageStatus == null) {
            messageStatus = new HashMap<>();
        }
        return messageStatus;
    }

    public Map<String, Boolean> getCoverStatus() {
        if (coverStatus == null) {
            coverStatus = new HashMap<>();
        }
        return coverStatus;
    }

    public Map<String, Boolean> getAlbumStatus() {
        if (albumStatus == null) {
            albumStatus = new HashMap<>();
        }
        return albumStatus;
    }

    /**
     * Result getters follow the same lazy pattern; their values are typed Object, and coverResults
     * holds both a Boolean placeholder and Photo objects.
     */
    public Map<String, Object> getPhotoResults() {
        if (photoResults == null) {
            photoResults = new HashMap<>();
        }
        return photoResults;
    }

    public Map<String, Object> getCoverResults() {
        if (coverResults == null) {
            coverResults = new HashMap<>();
        }
        return coverResults;
    }

    public Map<String, Object> getOwnerResults() {
        if (ownerResults == null) {
            ownerResults = new HashMap<>();
        }
        return ownerResults;
    }

    public Map<String, Object> getMessageResults() {
        if (messageResults == null) {
            messageResults = new HashMap<>();
        }
        return messageResults;
    }

    // uploading for group
    public void uploadGroupPhoto(final long ownerId, final String path) {
        // albumStatus tracks this flow: false now, true after a successful save, removed on
        // failure. Nothing reads it before starting, so repeat calls upload again.
        getAlbumStatus().put(path, false);
        RequestParams params = new RequestParams();
        // group_id is -ownerId, so -55 gives 55, both for the market-album server request and for
        // the save below.
        params.put("group_id", -ownerId);
        VkApi.photosApi().getMarketAlbumUploadServer(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse r) {
                final ApiResult apiResult = ApiResult.fromHolder(r);
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.what == 1) {
                            PhotoUpload photoUpload = (PhotoUpload) msg.obj;
                            RequestParams saveParams = new RequestParams();
                            saveParams.put("group_id", -ownerId);
                            saveParams.put("photo", photoUpload.getPhoto());
                            saveParams.put("server", photoUpload.getServer());
                            saveParams.put("hash", photoUpload.getHash());
                            // saveMarketAlbumPhoto gets group_id, photo, server and hash, the same
                            // set as the market photo save without the crop values.
                            VkApi.photosApi().saveMarketAlbumPhoto(saveParams).execute(new ApiCallback2() {
                                @Override
                                public void onResult(ApiResponse s) {
                                    ItemList list = ItemList.parse(s);
                                    if (list.getItems().size() == 0) {
                                        AdminLog.logInfo("Photo saving error");
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener l = listeners.get(i);
                                                l.onError(path, "unknown");
                                                getAlbumStatus().remove(path);
                                            }
                                    } else {
                                        // The first saved item goes only to PhotoUploadListeners;
                                        // no result map keeps it.
                                        Photo photo = (Photo) list.getItems().get(0);
                                        getAlbumStatus().put(path, true);
                                        if (listeners != null)
                                            for (int i = 0; i < listeners.size(); i++) {
                                                UploadListener listener = listeners.get(i);
                                                if (listener instanceof PhotoUploadListener)
                                                    ((PhotoUploadListener) listener).onPhotoUploaded(path, photo);
                                            }
                                        AdminLog.logInfo("Photo uploading complete: " + path);
                                    }
                                }

                                @Override
                                public void onApiFailure(ApiError apiError) {
                                    if (listeners != null)
                                        for (int i = 0; i < listeners.size(); i++) {
                                            UploadListener l = listeners.get(i);
                                            l.onError(path, apiError.getUrl());
                                            getAlbumStatus().remove(path);
                                        }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                                }
                            });
                        } else if (msg.what == 999) {
                            if (listeners != null)
                                for (int i = 0; i < listeners.size(); i++) {
                                    UploadListener listener = listeners.get(i);
                                    listener.onError(path, (String) msg.obj);
                                    getAlbumStatus().remove(path);
                                }
                        }
                        return false;
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MultipartUploader uploader = new MultipartUploader(apiResult.getResponse(), "UTF-8");
                            // Like the market photo flow, this one sends the file as a part named
                            // file.
                            uploader.addFilePart("file", new File(path));
                            List<String> response = uploader.finish();
                            if (response.size() > 0) {
                                String uploadString = response.get(0);
                                AdminLog.logInfo("Multipart response: " + uploadString);
                                // photo upload error catch
                                if (uploadString.contains("error")) {
                                    Message msg = new Message();
                                    msg.obj = uploadString;
                                    msg.what = 999;
                                    handler.sendMessage(msg);
                                }
                                // photo upload success catch
                                else {
                                    PhotoUpload photoUpload = new PhotoUpload();
                                    photoUpload.parseJson(new JSONObject(response.get(0)));
                                    Message msg = new Message();
                                    msg.obj = photoUpload;
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            handler.sendMessage(handler.obtainMessage(999, "unknown"));
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onApiFailure(ApiError apiError) {
                if (listeners != null)
                    for (int i = 0; i < listeners.size(); i++) {
                        UploadListener l = listeners.get(i);
                        l.onError(path, apiError == null ? "" : apiError.getUrl());
                    }
                // As in uploadMainPhoto, the marker is cleared after the loop, whether or not any
                // listener exists.
                getAlbumStatus().remove(path);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {

            }
        });

    }
}
