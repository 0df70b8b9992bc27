/*
 * Turns a list of key/value pairs into IdListAttachment lists keyed by their key, where each value
 * is a comma-separated list of numeric ids. getFolder then finds a folder by building its key from
 * the folder id.
 */
package com.vk.admin.ads.details;

import com.vk.admin.model.Attachment;
import com.vk.admin.attachment.IdListAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocFolderKeysResponse extends Attachment {

    private Map<String, IdListAttachment> foldersByKey;

    public IdListAttachment getFolder(int folderId) {
        // Folder 7, for example, is looked up under vkadmin_docs_folder_7. Unknown ids, or any
        // call before parseJson, return null.
        String key = "vkadmin_docs_folder_" + String.valueOf(folderId);
        if (foldersByKey != null && foldersByKey.containsKey(key)) {
            return foldersByKey.get(key);
        }
        return null;
    }

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            JSONArray jItems = object.optJSONArray("keys");
            foldersByKey = new HashMap<>();

            for (int i = 0; i < jItems.length(); i++) {
                JSONObject jItem = jItems.getJSONObject(i);
                IdListAttachment list = new IdListAttachment();

                String val = jItem.optString("value");
                // An empty value gives a list whose ids were never set. "12,34" gives [12, 34]. A
                // non-numeric piece throws NumberFormatException out of parseJson.
                if (val != null && val.length() > 0) {
                    String[] parts = val.split(",");
                    ArrayList<Long> ids = new ArrayList<>();
                    for (String id : parts) {
                        ids.add(Long.parseLong(id));
                    }
                    list.setIds(ids);
                }

                // A repeated key replaces the earlier list.
                foldersByKey.put(jItem.getString("key"), list);
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
