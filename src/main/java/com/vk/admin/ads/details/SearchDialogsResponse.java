/*
 * Parses a dialog search result into an ItemList of messages and a list of matching users, keeping
 * only dialog entries whose type is profile.
 */
package com.vk.admin.ads.details;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDialogsResponse extends Attachment {

    private ItemList messages;
    private ItemList dialogs;

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            messages = new ItemList(Message2.class);
            // An absent messages object reaches ItemList.parseJson as null.
            messages.parseJson(object.optJSONObject("messages"));

            dialogs = new ItemList(UserProfile.class);
            JSONArray jItems = object.optJSONArray("dialogs");
            if (jItems != null) {
                for (int i = 0; i < jItems.length(); i++) {
                    JSONObject jDialog = jItems.optJSONObject(i);
                    // Entries of any other type are skipped.
                    if (jDialog.optString("type").equals("profile")) {
                        UserProfile dialog = UserProfile.fromJson(jDialog);
                        // The status is prefixed with a newline; a null status concatenates as the
                        // text null.
                        dialog.setStatus("\n" + dialog.getStatus());
                        dialogs.getItems().add(dialog);
                    }
                }
            }
        }
    }

    public ItemList getMessages() {
        return messages;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
