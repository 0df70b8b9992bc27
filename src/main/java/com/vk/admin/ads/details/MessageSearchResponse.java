/*
 * Parses a page of message search results into two parallel lists, message ids and their
 * attachments in matching order, plus the next_from cursor for the following page. merge appends a
 * later page and advances the cursor. fromCursor is held for callers through its setter and getter
 * only.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.AttachmentItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSearchResponse extends Attachment {

    private ArrayList<Attachment> attachments;
    private ArrayList<Long> messageIds;
    private String nextFrom;
    private String fromCursor;

    public static MessageSearchResponse fromContext(ApiResponse context) {
        return (MessageSearchResponse) context.parser;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public ArrayList<Long> getMessageIds() {
        return messageIds;
    }

    public String getNextFrom() {
        return nextFrom;
    }

    public String getFromCursor() {
        return fromCursor;
    }

    public void setFromCursor(String fromCursor) {
        this.fromCursor = fromCursor;
    }

    /**
     * Appends the other page's ids and attachments after the current ones and takes its cursor.
     * Both this instance and the response must already hold parsed lists.
     */
    public void merge(MessageSearchResponse response) {
        messageIds.addAll(response.getMessageIds());
        attachments.addAll(response.getAttachments());
        nextFrom = response.getNextFrom();
    }

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            JSONArray jItems = object.optJSONArray("items");

            // When items is absent, both lists keep their previous values, which are null on a
            // fresh instance.
            if (jItems != null) {
                messageIds = new ArrayList<>();
                attachments = new ArrayList<>();

                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject jItem = jItems.getJSONObject(i);

                    // Index i in messageIds matches index i in attachments; a missing message_id
                    // is stored as 0.
                    messageIds.add(jItem.optLong("message_id"));
                    AttachmentItem item = AttachmentItem.fromJson(jItem.optJSONObject("attachment"));
                    attachments.add(item.getAttachment());
                }
            }

            // A missing next_from is stored as an empty string rather than null.
            nextFrom = object.optString("next_from");
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
