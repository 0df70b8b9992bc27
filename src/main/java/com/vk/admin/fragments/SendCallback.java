/*
 * Completes a message send or edit started by SendTask. On success a new message takes the
 * returned id while an edit keeps its own, the message leaves the sending state, its upload
 * listener is removed and its row is redrawn. On a network or API failure the message goes to the
 * fragment's saveMessage, which stores it as unsent for a later retry.
 */
package com.vk.admin.fragments;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.utils.MediaUploader;

class SendCallback implements ApiCallback2 {
    final SendTask sendTask;
    final boolean edit;
    SendCallback(SendTask task, boolean edit) {
        this.sendTask = task;
        this.edit = edit;
    }

    @Override
    public void onResult(ApiResponse response) {
        // For sends the response value is the new message id; for edits it is read but not
        // applied.
        final long messageId = response.json.optLong("response");
        if(!edit) {
            sendTask.message.setId(messageId);
        }
        sendTask.message.setSending(false);
        MediaUploader.getInstance().removeListener(sendTask.listener);
        if (sendTask.conversation.history != null) {

            if (sendTask.conversation.recyclerView != null && sendTask.conversation.recyclerView.getAdapter() != null) {
                // The row is found by identity in the shared history list, since the fragment
                // inserted this same message object.
                int position = sendTask.conversation.history.getMessages().getItems().indexOf(sendTask.message);
                sendTask.conversation.recyclerView.getAdapter().notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onNetworkFailure(CaptchaDialog captchaDialog) {
        sendTask.conversation.saveMessage(sendTask.message);
    }

    @Override
    public void onApiFailure(ApiError error) {
        sendTask.conversation.saveMessage(sendTask.message);
    }

}
