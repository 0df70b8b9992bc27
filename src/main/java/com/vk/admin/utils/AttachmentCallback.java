/*
 * Single-method callback that receives one Attachment.
 */
package com.vk.admin.utils;

import com.vk.admin.model.Attachment;

public interface AttachmentCallback {

    void onAttachment(Attachment attachment);
}
