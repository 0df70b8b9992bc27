/*
 * Carries a notification item's display data: image and link URLs, priority, visibility,
 * clickability, id, type, title, a checked state, an enabled flag and an icon. parseJson only
 * unwraps "response" and reads no field.
 */
package com.vk.admin.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification item whose fields are set through setters. It is not parcelable.
 */
public class NotifItem extends Attachment {
    private String imageUrl;
    private String linkUrl;
    private int priority;
    private boolean visible;
    private boolean clickable;
    private int id;
    private String type;
    private String title;
    /**
     * A Boolean rather than a boolean, so it can also be null as a third state besides true and
     * false.
     */
    private Boolean checked;
    private boolean enabled;
    private int icon;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUnused(int uid) { }

    public int getPriority() {
        return priority;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null)
            return;
        if (json.has("response")) {
            json = json.getJSONObject("response");
        }
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Boolean getChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getIcon() {
        return icon;
    }
}
