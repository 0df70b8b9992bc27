/*
 * Serves as the adapter's row listener. A row click opens the item through CommonUtils.openPeer,
 * and an overflow click shows a popup menu anchored to the clicked view. The menu is inflated from
 * menuResId, items that don't apply are hidden, and choices go to FriendMenuItemClickListener
 * along with the row's item and position.
 */
package com.vk.admin.utils;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

class FriendItemMenuHandler implements UserGroupListAdapter.OnOverflowClickListener{
    final FriendActionHelper helper;
    final int menuResId;
    final boolean isFriend;

    FriendItemMenuHandler(final FriendActionHelper helper, final int menuResId, final boolean isFriend) {
        this.helper = helper;
        this.menuResId = menuResId;
        this.isFriend = isFriend;
    }

    @Override
    public void onItemClick(Attachment item, int position) {
        CommonUtils.openPeer(helper.context, item);
    }

    @Override
    public void onOverflowClick(final Attachment item, final int position, View v) {
        PopupMenu menu = new PopupMenu(helper.context, v);
        menu.inflate(menuResId);
        // For non-friends the list-management item is hidden and the friend item is retitled to
        // add_to_friends.
        if(!isFriend){
            if(menu.getMenu().findItem(R.id.manage_lists) != null){
                menu.getMenu().findItem(R.id.manage_lists).setVisible(false);
            }
            if(menu.getMenu().findItem(R.id.edit_friends) != null){
                menu.getMenu().findItem(R.id.edit_friends).setTitle(R.string.add_to_friends);
            }
        }
        if(menu.getMenu().findItem(R.id.manage_lists) != null)
            menu.getMenu().findItem(R.id.manage_lists).setVisible(false);
        if(menu.getMenu().findItem(R.id.edit_friends) != null)
            menu.getMenu().findItem(R.id.edit_friends).setVisible(false);
        if(menu.getMenu().findItem(R.id.view_friends) != null)
            menu.getMenu().findItem(R.id.view_friends).setVisible(false);
        // Hiding block_user for anything but a UserProfile matters because the click listener
        // casts the item to UserProfile for that choice.
        if(!(item instanceof UserProfile) && menu.getMenu().findItem(R.id.block_user) != null)
            menu.getMenu().findItem(R.id.block_user).setVisible(false);
        // The message item is hidden whenever App.pollingMode is not 0.
        if(App.pollingMode != 0 && menu.getMenu().findItem(R.id.message) != null)
            menu.getMenu().findItem(R.id.message).setVisible(false);
        menu.setOnMenuItemClickListener(new FriendMenuItemClickListener(this, item, position));
        menu.show();
    }
}
