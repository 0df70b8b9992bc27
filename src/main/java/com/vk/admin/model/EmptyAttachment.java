/*
 * A placeholder attachment that parses nothing and has no title.
 */
package com.vk.admin.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EmptyAttachment extends Attachment {

    @Override
    public void parseJson(JSONObject json) throws JSONException {

    }

    @Override
    public String getTitle() {
        return null;
    }
}
