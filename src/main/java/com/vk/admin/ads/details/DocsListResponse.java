/*
 * Parses a documents result into an ItemList of DocumentAttachment. It flattens that, with any
 * folders, into one display list: a localized folders Label, the folders sorted by title, then the
 * documents. It also records whether the user can upload and is an admin, each true only when sent
 * as 1.
 */
package com.vk.admin.ads.details;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Label;
import com.vk.admin.attachment.AudioMessage;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DocsListResponse extends Attachment {

    private ItemList docs;
    private ArrayList<Attachment> folders;
    private ArrayList<Attachment> listItems;
    private boolean canUpload = false;
    private boolean admin = false;

    public static DocsListResponse fromContext(ApiResponse context) {
        return (DocsListResponse) context.parser;
    }

    /**
     * Casts every folder to AudioMessage and orders them by message title, ignoring case, so each
     * entry must be of that type.
     */
    private void sortFolders() {
        if (folders != null) {
            Collections.sort(folders, new Comparator<Attachment>() {
                @Override
                public int compare(Attachment a1, Attachment a2) {
                    return ((AudioMessage) a1).getMessageTitle().compareToIgnoreCase(((AudioMessage) a2).getMessageTitle());
                }
            });
        }
    }

    public boolean isCanUpload() {
        return canUpload;
    }

    public ItemList getDocList() {
        return docs;
    }

    public ArrayList<Attachment> getDocs() {
        return docs.getItems();
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Rebuilds listItems on each call, reusing the same list object. docs must already be set;
     * parseJson sets it before calling this.
     */
    public void buildItems() {
        if (listItems == null) {
            listItems = new ArrayList<>();
        }
        listItems.clear();
        if (folders != null && folders.size() > 0) {
            listItems.add(new Label(App.getInstance().getString(R.string.folders)));
            sortFolders();
            listItems.addAll(folders);
        }
        listItems.addAll(docs.getItems());
    }

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            docs = new ItemList(DocumentAttachment.class);
            // docs is parsed only when it is an object. A missing, null or array value leaves an
            // empty list, so buildItems and getDocs still have a list to use.
            if (!object.isNull("docs")) {
                if (object.opt("docs") instanceof JSONObject) {
                    docs.parseJson(object.optJSONObject("docs"));
                }
            }

            buildItems();

            // can_upload is overwritten only when present, so a response without it keeps the
            // earlier value. is_admin falls back to false.
            if (!object.isNull("can_upload")) {
                canUpload = object.optInt("can_upload", 0) == 1;
            }
            admin = object.optInt("is_admin", 0) == 1;
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
