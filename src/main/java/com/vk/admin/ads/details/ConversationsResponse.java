/*
 * Parses a conversation list into Dialog items, each carrying its last Message2, plus a
 * ProfileList. When the list sits under conversations next to an online block, that block's status
 * for group_id is first pushed into AccountManager and App.sendCountersUpdate is called. Parsing
 * then descends into the wrapped object. For each item, chat peers get their local id, title,
 * member count and photo copied from chat_settings before the message is attached to the dialog.
 */
package com.vk.admin.ads.details;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.Message2;
import com.vk.admin.api.model.audio.ItemList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsResponse extends Attachment {

    private ItemList conversations;
    private ProfileList profiles;

    public static ConversationsResponse fromContext(ApiResponse context) {
        return (ConversationsResponse) context.parser;
    }

    /**
     * Entry point for callers holding raw JSON instead of an ApiResponse; a JSONException from
     * parseJson propagates.
     */
    public static ConversationsResponse parse(JSONObject jResult) throws JSONException {
        ConversationsResponse response = new ConversationsResponse();
        response.parseJson(jResult);
        return response;
    }

    public ProfileList getProfiles() {
        return profiles;
    }

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            if (object.has("conversations")) {
                if (object.has("online")) {
                    JSONObject jOnline = object.optJSONObject("online");
                    if (jOnline != null) {
                        String status = jOnline.optString("status");
                        long pId = object.optLong("group_id");
                        // Any status other than the literal none, including a missing one, is
                        // cached under group_id; none removes the cached entry.
                        if (!status.equals("none")) {
                            AccountManager.cacheName(pId, status);
                        } else {
                            AccountManager.removeCachedName(pId);
                        }
                        App.sendCountersUpdate();
                    }
                }

                // Only an object value replaces the root. Otherwise items, profiles and count are
                // still read from the outer object.
                Object x = object.get("conversations");
                if (x instanceof JSONObject) {
                    object = (JSONObject) x;
                }
            }

            JSONArray jItems = object.optJSONArray("items");
            conversations = new ItemList(Dialog.class);
            if (jItems != null) {
                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject json = jItems.getJSONObject(i);
                    JSONObject jObject = json;
                    // An item may be a wrapper holding conversation and last_message, or the
                    // conversation fields directly; last_message is always read from the outer
                    // item.
                    if (json.has("conversation"))
                        jObject = json.optJSONObject("conversation");

                    Dialog dlg = Dialog.fromJson(jObject);
                    Message2 lastMessage = Message2.fromJson(json.optJSONObject("last_message"));

                    JSONObject jPeer = jObject.optJSONObject("peer");
                    if(jPeer.optString("type").equals("chat")){
                        lastMessage.setLocalId(jPeer.optLong("local_id"));
                        
                        if (!jObject.isNull("chat_settings")) {
                            JSONObject jChatSettings = jObject.optJSONObject("chat_settings");
                            lastMessage.setTitle(jChatSettings.optString("title"));
                            // For chats, the member count is stored as the dialog's badge count.
                            dlg.setBadgeCount(jChatSettings.optInt("members_count"));
                            JSONObject jPhoto = jChatSettings.optJSONObject("photo");
                            if (jPhoto != null) {
                                lastMessage.setPhoto(jPhoto.optString("photo_200"));
                            }
                        }
                    }

                    dlg.setMessage(lastMessage);
                    // isOut first picks which read pointer applies, then the same flag is
                    // overwritten. It becomes true when the message id is at or below that
                    // pointer. Example: outgoing message 120 with out_read 125 gives true; with
                    // out_read 110 it gives false.
                    if (lastMessage.isOut()) {
                        lastMessage.setOut(dlg.getOutRead() >= lastMessage.getId());
                    } else {
                        lastMessage.setOut(dlg.getInRead() >= lastMessage.getId());
                    }

                    conversations.getItems().add(dlg);
                }
            }

            int unreadCount = object.optInt("unread_count");

            // Profiles come from the same level as items, so with the conversations wrapper they
            // are read from inside it.
            profiles = ProfileList.fromJson(object);

            // The count is copied from the JSON, not taken from the number of dialogs added.
            conversations.setCount(object.optInt("count"));
        }
    }

    public ItemList getConversations() {
        return conversations;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
