/*
 * Sends a chosen popup-menu item to the matching FriendActionHelper method, along with the row's
 * attachment and position. The helper and the isFriend flag come from the FriendItemMenuHandler
 * that built the menu.
 */
package com.vk.admin.utils;

import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

class FriendMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final FriendItemMenuHandler menuHandler;
    final Attachment attachment;
    final int position;

    FriendMenuItemClickListener(final FriendItemMenuHandler menuHandler, final Attachment attachment, final int position) {
        this.menuHandler = menuHandler;
        this.attachment = attachment;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.manage_lists) {
            menuHandler.helper.showManageLists(attachment);
        } else if (item.getItemId() == R.id.edit_friends) {
            // This one item removes a friend after confirmation or, for a non-friend, opens the
            // add-friend dialog.
            if (menuHandler.isFriend)
                menuHandler.helper.confirmRemoveFriend(((UserProfile) attachment), position);
            else
                menuHandler.helper.showAddFriendDialog(((UserProfile) attachment));
        } else if (item.getItemId() == R.id.view_friends) {
            Intent intent = new Intent(menuHandler.helper.context, WrapperActivity.class);
            // The activity receives fragment_id 23 and the user's id as owner_id. The cast
            // requires the attachment to be a UserProfile.
            intent.putExtra("fragment_id", 23);
            intent.putExtra("owner_id", ((UserProfile) attachment).getId());
            menuHandler.helper.context.startActivity(intent);
        } else if (item.getItemId() == R.id.block_user) {
            // isFriend is passed as notifyListener, so the listener hears about a ban only when
            // this menu was built for friends.
            menuHandler.helper.confirmBanUser(((UserProfile) attachment), menuHandler.isFriend, position);
        } else if (item.getItemId() == R.id.message) {
            menuHandler.helper.openMessages(attachment);
        } else if (item.getItemId() == R.id.remove_from_bookmarks) {
            menuHandler.helper.confirmRemoveFromBookmarks(((UserProfile) attachment), position);
        }
        // Returns true for every item, including ids that match no branch, so the click always
        // counts as handled.
        return true;
    }
}
