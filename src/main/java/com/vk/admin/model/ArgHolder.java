/*
 * Carries an arbitrary argument array through code that expects an Attachment; parsing JSON does
 * nothing.
 */
package com.vk.admin.model;

import org.json.JSONObject;

public class ArgHolder extends Attachment {

    public Object[] args;

    @Override
    public void parseJson(JSONObject json) {

    }

    @Override
    public String getTitle() {
        return null;
    }

    public void setArgs(Object... args) {
        this.args = args;
    }
}
