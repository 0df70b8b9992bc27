/*
 * Builds the popup menu for a row in a member tab and handles plain row taps. The actions offered
 * depend on the group's admin level, the tab the row is on, and whether the user is the creator,
 * the current account, or reported by isMember. The chosen action goes to PopupItemClickListener
 * together with the row item and its position. A row tap either returns the user id to the calling
 * activity in choose mode or opens the profile.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.model.Attachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.FriendActionHelper;

class MemberItemListener implements UserGroupListAdapter.OnOverflowClickListener {
    final MembersFragment fragment;
    /**
     * Tab tag, compared against the fragment's typeAdmin and typeRequests values.
     */
    final int listType;
    final FriendActionHelper popupHelper;
    final UserGroupListAdapter adapter;
    /**
     * The list behind this tab; the remove callbacks lower its count after a successful request.
     */
    final ItemList itemList;

    MemberItemListener(MembersFragment f, int listType, FriendActionHelper popupHelper, UserGroupListAdapter adapter, ItemList itemList) {
        fragment = f;
        this.listType = listType;
        this.popupHelper = popupHelper;
        this.adapter = adapter;
        this.itemList = itemList;
    }

    @Override
    public void onOverflowClick(final Attachment item, final int position, View view) {
        // Nothing is shown until member data has loaded, since every check below reads it.
        if (fragment.members == null) return;
        boolean isCreator = false;
        boolean isSelf = false;
        boolean isMember = false;
        if (item instanceof UserProfile) {
            isCreator = fragment.members.isCreator(((UserProfile) item).getId());
            isSelf = ((UserProfile) item).getId() == AccountManager.getCurrentUser().getId();
            isMember = fragment.members.isMember(((UserProfile) item).getId());
        }
        PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), view);
        popupMenu.inflate(R.menu.group_fragment_members_popup);
        Menu menu = popupMenu.getMenu();
        // Level 1 or higher is needed for any moderation item, and level 3 also unlocks admin
        // management; each item's starting visibility comes from the menu resource.
        if (fragment.members.getGroup().getAdminLevel() >= 1) {
            if(!isMember) {
                menu.findItem(R.id.block_user).setVisible(true);
                menu.findItem(R.id.remove_user).setVisible(true);
            }
            if (listType != fragment.typeRequests) {
                if (listType==fragment.typeAdmin) {
                    if (fragment.members.getGroup().getAdminLevel() == 3) {
                        menu.findItem(R.id.edit_admin).setVisible(true);
                        // Example: at level 3, another admin who is not the creator gets
                        // edit_admin and remove_admin on the admin tab, and remove_user is hidden
                        // even if the step above showed it.
                        if (!isCreator && !isSelf) {
                            menu.findItem(R.id.remove_user).setVisible(false);
                            menu.findItem(R.id.remove_admin).setVisible(true);
                        }
                    }
                } else {
                    if (fragment.members.getGroup().getAdminLevel() == 3 && !isSelf && !isCreator) {
                        if (!isMember) menu.findItem(R.id.make_admin).setVisible(true);
                        else menu.findItem(R.id.edit_admin).setVisible(true);
                    }
                }
            }
        }
        menu.findItem(R.id.message).setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupItemClickListener(this, item, position));
        popupMenu.show();
    }

    @Override
    public void onItemClick(Attachment m, int position) {
        // The chosen id goes back as the "id" extra with RESULT_OK, and the activity closes.
        if (fragment.getArguments().getBoolean("choose", false)) {
            Intent r = new Intent();
            r.putExtra("id", ((UserProfile) m).getId());
            fragment.getActivity().setResult(Activity.RESULT_OK, r);
            fragment.getActivity().finish();
        } else {
            CommonUtils.openPeer(fragment.getActivity(), m);
        }
    }
}
