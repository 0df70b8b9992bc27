/*
 * Base type for parsed items, which fill themselves from JSON and supply a title; isSameAs matches
 * nothing unless overridden.
 */
package com.vk.admin.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Attachment {

    public int flags = 0;

    public abstract void parseJson(JSONObject json) throws JSONException;
    public abstract String getTitle();

    public boolean isSameAs(Attachment attachment) {
        return false;
    }
}
