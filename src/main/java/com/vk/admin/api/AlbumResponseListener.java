/*
 * Extends ApiCallback2 with a method taking an Attachment and a JSONObject response.
 */
package com.vk.admin.api;

import com.vk.admin.model.Attachment;

import org.json.JSONObject;

public interface AlbumResponseListener extends ApiCallback2 {
    void onResponse(Attachment item, JSONObject response);
}
