/*
 * Keeps the local member data in step after the admin role dialog reports a change. When the
 * dialog was opened to appoint a new admin, the chosen user is appended to the admin list, its
 * count rises by one, the admin tab and tab titles are refreshed, and the id is passed to
 * addMember. When it was opened to edit an existing admin, nothing local changes.
 */
package com.vk.admin.fragments;

import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.AdminRoleDialog;

class MakeAdminCallback implements AdminRoleDialog.OnAdminChangedListener {
    final PopupItemClickListener popupItemClickListener;
    /**
     * True only when the dialog came from the make_admin item; edit_admin passes false.
     */
    final boolean isAdmin;

    MakeAdminCallback(PopupItemClickListener popupItemClickListener, boolean isAdmin) {
        this.popupItemClickListener = popupItemClickListener;
        this.isAdmin = isAdmin;
    }

    @Override
    public void onAdminChanged(UserProfile role) {
        // The role argument is not read; the entry appended is the profile the popup was opened
        // for.
        if (isAdmin && popupItemClickListener.memberListener.fragment.members != null) {
            if (popupItemClickListener.memberListener.fragment.members.getAdmins() == null)
                popupItemClickListener.memberListener.fragment.members.setAdmins(new ItemList(UserProfile.class));
            long userId = ((UserProfile) popupItemClickListener.member).getId();
            // Proceeds only when isMember returns false for the id; addMember is then called with
            // that same id.
            if (!popupItemClickListener.memberListener.fragment.members.isMember(userId)) {
                popupItemClickListener.memberListener.fragment.members.getAdmins().getItems().add(popupItemClickListener.member);
                popupItemClickListener.memberListener.fragment.members.getAdmins().setCount(popupItemClickListener.memberListener.fragment.members.getAdmins().getCount() + 1);
                // The admin tab exists only if populate built it; without it only the data changes
                // and tab titles are not refreshed here.
                if (popupItemClickListener.memberListener.fragment.adminList != null) {
                    popupItemClickListener.memberListener.fragment.adminList.getAdapter().notifyDataSetChanged();
                    popupItemClickListener.memberListener.fragment.refreshCounters();
                }
                popupItemClickListener.memberListener.fragment.members.addMember(userId);
            }
        }
    }
}
