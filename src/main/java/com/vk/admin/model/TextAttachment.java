/*
 * Wraps a plain string as an Attachment; the string is set only through the constructor, and JSON
 * parsing leaves it untouched.
 */
package com.vk.admin.model;

import org.json.JSONObject;

public class TextAttachment extends Attachment {

    String text;

    public TextAttachment () {}

    public String getText() {
        return text;
    }

    public TextAttachment (String text) {
        this.text = text;
    }

    @Override
    public void parseJson(JSONObject json) {
    }

    @Override
    public String getTitle() {
        return null;
    }
}
