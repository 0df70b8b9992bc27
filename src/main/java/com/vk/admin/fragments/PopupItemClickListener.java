/*
 * Carries out the action picked in a member row's popup. Ban and admin-role actions open their
 * dialogs directly. Removal first asks for confirmation and hands off to RemoveUserConfirmListener
 * or RemoveAdminConfirmListener, which send the request and update the row through their
 * callbacks. The row item and position are kept here for those classes to read.
 */
package com.vk.admin.fragments;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.AdminRoleDialog;
import com.vk.admin.utils.BanUserDialog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DialogUtils;

class PopupItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final MemberItemListener memberListener;
    final Attachment member;
    /**
     * Adapter index of the row when the popup opened; the callbacks remove and reinsert the row at
     * this index.
     */
    final int position;

    PopupItemClickListener(MemberItemListener memberListener, Attachment member, int position) {
        this.memberListener = memberListener;
        this.member = member;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.message) {
            memberListener.popupHelper.openMessages(member);
        } else if (item.getItemId() == R.id.remove_user) {
            DialogUtils.showConfirmDialog(memberListener.fragment.getActivity(), memberListener.fragment.getString(R.string.remove_user_confirm),
                    memberListener.fragment.getString(R.string.yes), new RemoveUserConfirmListener(this));
        } else if (item.getItemId() == R.id.block_user) {
            BanUserDialog d = new BanUserDialog(memberListener.fragment.getActivity(), ((UserProfile) member).getId(), memberListener.fragment.groupId);
            d.showDialogFor(member);
        } else if (item.getItemId() == R.id.make_admin || item.getItemId() == R.id.edit_admin) {
            boolean makeAdmin = item.getItemId() == R.id.make_admin;
            // Prefers the admin-list entry with the same id, so editing an existing admin opens
            // the dialog with that entry; otherwise the row's own profile is used.
            UserProfile role=memberListener.fragment.findMember((UserProfile)member);
            AdminRoleDialog r = new AdminRoleDialog(memberListener.fragment.getActivity(),
                    role==null?(UserProfile) member:role,
                    memberListener.fragment.groupId,
                    memberListener.fragment.members.getGroup());
            // The makeAdmin flag tells the callback whether to add the user to the local admin
            // list when the dialog reports a change.
            r.setListener(new MakeAdminCallback(this, makeAdmin));
            r.showDialog();
        } else if (item.getItemId() == R.id.remove_admin) {
            DialogUtils.showConfirmDialog(memberListener.fragment.getActivity(), memberListener.fragment.getString(R.string.are_you_sure),
                    memberListener.fragment.getString(R.string.yes), new RemoveAdminConfirmListener(this));
        } else if (item.getItemId() == R.id.copy_link) {
            // Copies the profile address built from the user id.
            CommonUtils.copyToClipboard("https://vk.com/id" + String.valueOf(((UserProfile) member).getId()));
        }
        // Every item, including ones matched by no branch, is reported as handled.
        return true;
    }
}
