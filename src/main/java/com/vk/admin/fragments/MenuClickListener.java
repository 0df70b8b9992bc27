/*
 * Handles the edit and delete items of a link row's popup. Edit goes straight to the fragment's
 * editLink; delete first asks for confirmation through ConfirmDeleteListener.
 */
package com.vk.admin.fragments;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.vk.admin.R;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.utils.DialogUtils;

class MenuClickListener implements PopupMenu.OnMenuItemClickListener
{
    final LinkItemListener owner;
    final Attachment attachment;
    /**
     * Captured when the popup opens and used by both actions; it is not rechecked if the list
     * changes while the menu is open.
     */
    final int position;

    MenuClickListener(LinkItemListener owner, Attachment attachment, int position)
    {
        this.owner = owner;
        this.attachment = attachment;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.edit)
        {
            owner.fragment.editLink((LinkAttachment) attachment, position);
        }
        else if (item.getItemId() == R.id.delete)
        {
            DialogUtils.showConfirmDialogById(
                    owner.fragment.getActivity(),
                    R.string.are_you_sure,
                    R.string.yes,
                    new ConfirmDeleteListener(this)
            );
        }

        // Returns true for every item, including ones that are neither edit nor delete, so every
        // click counts as handled.
        return true;
    }
}
