/*
 * Holds back a comment, wall post or message request until every photo it lists has an upload
 * result in MediaUploader. upload() sends at once when the label or tag list is empty. Otherwise
 * it checks the results, registers a MediaUploader listener and adds itself to the static pending
 * map under its key. Each success callback reruns allMediaUploaded, which on the first complete
 * check removes this uploader from pending and calls sendAttachment. setListeners must be called
 * before upload, because sendAttachment executes successListener.
 */
package com.vk.admin.utils;

import android.widget.Toast;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.error.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.WallPost;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.attachments.Photo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AttachmentUploader {

    /**
     * Comment, WallPost or Message2. Its label or tag strings are the keys looked up in
     * MediaUploader's result maps, and the localPath values removed when an upload fails.
     */
    private Attachment attachment;
    /**
     * Groups uploaders in pending and is appended to the item id in the first argument to execute.
     */
    private String key;
    /**
     * Request sent once all photos are done; its params receive the attachments string. It must be
     * set before upload, or sendAttachment dereferences null.
     */
    private ApiRequest successListener;
    private ApiCallback2 errorListener;
    /**
     * Set only when upload has to wait for photos; it is then registered with MediaUploader.
     */
    private MediaUploader.UploadListener callback;

    /**
     * Shared by every uploader: maps a key to the uploaders still waiting for photos. Reach it
     * through getPending, which creates it on first use.
     */
    public static Map<String, ArrayList<AttachmentUploader>> pending = null;

    public AttachmentUploader(String key, Attachment comment) {

        attachment = comment;
        this.key = key;
    }

    /**
     * Returns true, and sends the request as a side effect, when every label has a result.
     * Messages are checked against the message results; comments and posts are checked against the
     * photo results. For example, with tags [a, b] and only a uploaded, it stops at b, returns
     * false and sends nothing.
     */
    private boolean allMediaUploaded() {

        AdminLog.logInfo("Check for all media uploaded");

        ArrayList<String> attachLabels = null;
        boolean isChatPhoto = false;
        boolean allMediaUploaded = true;

        if (attachment instanceof Comment) {

            attachLabels = ((Comment) attachment).getLabels();

        } else if (attachment instanceof WallPost) {

            attachLabels = ((WallPost) attachment).getTags();

        } else if (attachment instanceof Message2) {

            isChatPhoto = true;
            attachLabels = ((Message2) attachment).getTags();
        }

        if (isChatPhoto) {

            for (int i = 0; i < attachLabels.size(); i++) {

                //message attachment: stop at the first photo that has no upload result yet
                if (!MediaUploader.getInstance().getMessageResults().containsKey(attachLabels.get(i))) {

                    allMediaUploaded = false;
                    break;
                }
            }

        } else {

            for (int i = 0; i < attachLabels.size(); i++) {

                //comment/post attachment: stop at the first photo that has no upload result yet
                if (!MediaUploader.getInstance().getPhotoResults().containsKey(attachLabels.get(i))) {

                    allMediaUploaded = false;
                    break;
                }
            }
        }

        if (allMediaUploaded) {

            // Only this uploader leaves the waiting list for its key; others under the same key
            // stay.
            ArrayList<AttachmentUploader> list = getPending().get(key);

            if (list != null) {

                list.remove(this);
            }

            sendAttachment();
        }

        return allMediaUploaded;
    }

    public static Map<String, ArrayList<AttachmentUploader>> getPending() {

        if (pending == null) {

            pending = new HashMap<>();
        }

        return pending;
    }

    /**
     * Builds the attachments string from the item's options and executes successListener. The item
     * id comes from getId for comments and messages, and from getPostId for posts.
     */
    private void sendAttachment() {

        AttachmentInfo finalOptions = null;
        String itemId = "";

        if (attachment instanceof Comment) {

            itemId = String.valueOf(((Comment) attachment).getId());
            finalOptions = ((Comment) attachment).getAttachmentInfo();

        } else if (attachment instanceof WallPost) {

            itemId = String.valueOf(((WallPost) attachment).getPostId());
            finalOptions = ((WallPost) attachment).getOptions();

        } else if (attachment instanceof Message2) {

            itemId = String.valueOf(((Message2) attachment).getId());
            finalOptions = ((Message2) attachment).getAttachments();
        }

        final String attachmentViaString = AttachmentsPicker.buildAttachmentsString(finalOptions);

        if (attachmentViaString != null) {
            // Messages use the parameter name attachment, while comments and posts use
            // attachments. A null string leaves params untouched.
            successListener.getParams().put(attachment instanceof Message2 ? "attachment" : "attachments", attachmentViaString);
        }

        // The first argument is the item id followed by key, e.g. id 42 and key "post" give
        // "42post".
        successListener.execute(itemId + key, errorListener);
    }

    public void upload() {

        //if there are no photos to be uploaded, just send the request
        boolean allMediaUploaded = false;

        if (attachment instanceof Comment) {

            if (((Comment) attachment).getLabels().size() == 0) {

                sendAttachment();
                return;
            }

        } else if (attachment instanceof WallPost) {

            if (((WallPost) attachment).getTags().size() == 0) {

                sendAttachment();
                return;
            }

        } else if (attachment instanceof Message2) {

            if (((Message2) attachment).getTags().size() == 0) {

                sendAttachment();
                return;
            }
        }

        // If every photo already has a result, allMediaUploaded has already sent the request, so
        // no listener or pending entry is added.
        allMediaUploaded = allMediaUploaded();

        if (allMediaUploaded) {

            AdminLog.logInfo("All necessary media already uploaded");
            return;
        }

        // Messages get a MessagePhotoListener and everything else a ChatPhotoListener. Both
        // success callbacks return allMediaUploaded, i.e. whether the request was sent on that
        // call.
        if (attachment instanceof Message2) {

            callback = new MediaUploader.MessagePhotoListener() {
                @Override
                public boolean onMessagePhotoUploaded(String localPath, Photo photo) {

                    return allMediaUploaded();
                }

                @Override
                public void onError(String localPath, String errorText) {

                    // On failure, the failed path is dropped from the tags so later checks stop
                    // waiting for it. The error listener is then notified with null and a toast is
                    // shown.
                    if (attachment instanceof Message2) {

                        ((Message2) attachment).getTags().remove(localPath);
                    }

                    if (errorListener != null) {

                        errorListener.onApiFailure(null);
                    }

                    Toast.makeText(App.getInstance(), R.string.error_occurred_while_photo_uploading, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onProgress(String localPath, int progress) {

                    //no op
                }
            };

        } else {

            callback = new MediaUploader.ChatPhotoListener() {
                @Override
                public boolean onChatPhotoUploaded(String localPath, Photo photo) {

                    return allMediaUploaded();
                }

                @Override
                public void onError(String localPath, String errorText) {

                    // Same error handling as for messages, using labels for comments and tags for
                    // posts.
                    if (attachment instanceof Comment) {

                        ((Comment) attachment).getLabels().remove(localPath);

                    } else if (attachment instanceof WallPost) {

                        ((WallPost) attachment).getTags().remove(localPath);
                    }

                    if (errorListener != null) {

                        errorListener.onApiFailure(null);
                    }

                    Toast.makeText(App.getInstance(), R.string.error_occurred_while_photo_uploading, Toast.LENGTH_LONG).show();
                }
            };
        }

        MediaUploader.getInstance().addListener(callback);

        // Creates the list for this key on first use; several uploaders can share one key.
        ArrayList<AttachmentUploader> list = getPending().get(key);

        if (list == null) {

            list = new ArrayList<>();

            getPending().put(key, list);
        }

        //add ourselves to the list so the request can be sent when all attachments are uploaded
        list.add(this);
    }

    /**
     * Casts unconditionally, so it throws ClassCastException unless the attachment is a Comment.
     */
    public Comment getPhotoAttachment() {

        return (Comment) attachment;
    }

    /**
     * Replaces only the error listener; successListener keeps its current value.
     */
    public void setListener(ApiCallback2 listener) {
        this.errorListener = listener;
    }

    public void setListeners(ApiRequest successListener, ApiCallback2 errorListener) {

        this.successListener = successListener;
        this.errorListener = errorListener;
    }
}
