/*
 * Runnable that builds the send or edit request for one message; the fragment's sendMessage posts
 * it 300 ms after showing the message. It fills the shared params with peer, random id, text,
 * group id, forwarded ids and sticker, and picks edit when the message already has a positive id.
 * The request and a SendCallback are then handed to an AttachmentUploader keyed by the
 * conversation's unique id, and upload starts it.
 */
package com.vk.admin.fragments;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Message2;
import com.vk.admin.utils.AttachmentUploader;
import com.vk.admin.utils.MediaUploader;

class SendTask implements Runnable{
    final Message2 message;
    final RequestParams params;
    final ConversationFragment conversation;
    final int stickerId;
    final MediaUploader.UploadListener listener;

    SendTask(ConversationFragment fragment, RequestParams params, Message2 message, int stickerId, MediaUploader.UploadListener listener) {
        this.conversation = fragment;
        this.params = params;
        this.message = message;
        this.stickerId = stickerId;
        this.listener = listener;
    }

    @Override
    public void run() {
        params.put("peer_id", conversation.peerId);
        // The random id also identifies the message in the unsent store, where applyDialogData and
        // deleteUnsent match on it.
        params.put("random_id", message.getRandomId());
        if (message.getText() != null && message.getText().length() > 0) {
            params.put("message", message.getText());
        }
        if (conversation.ownerId < 0) {
            params.put("group_id", -conversation.ownerId);
        }
        if (message.getForwardMessageIds() != null) {
            params.put("forward_messages", message.getForwardMessageIds());
        }
        if (stickerId != 0) {
            params.put("sticker_id", stickerId);
        }

        ApiRequest apiRequest;
        // A positive id means the message already exists, so it is edited in place and its
        // forwarded messages are kept.
        final boolean edit = message.getId()>0;
        if(edit){
            params.put("message_id", message.getId());
            params.put("keep_forward_messages", 1);
            apiRequest = VkApi.messagesApi().edit(params);
        }else {
            apiRequest = VkApi.messagesApi().send(params);
        }

        AttachmentUploader uploader = new AttachmentUploader(conversation.getUniqueId(), message);
        uploader.setListeners(apiRequest, new SendCallback(this, edit));
        uploader.upload();
    }
}
