package com.vk.admin;

/**
 * The community the push registration is made for: the current community of the session.
 */
public class GroupStore {

    public static long getGroupId() {
        // Zero when the session has no community.
        return AccountManager.getCurrentGroupId();
    }
}
