/*
 * Deletes a link after the user confirms it in the dialog. The group id and the link id are read
 * back through the chain of menu listener, item listener and fragment, and DeleteCallback handles
 * the request's progress.
 */
package com.vk.admin.fragments;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.LinkAttachment;

class ConfirmDeleteListener implements DialogInterface.OnClickListener
{
    final MenuClickListener menuClick;

    ConfirmDeleteListener(MenuClickListener menuClick)
    {
        this.menuClick = menuClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        RequestParams params = new RequestParams();
        params.put("group_id", menuClick.owner.fragment.groupId);
        // The cast assumes the row behind the menu is a LinkAttachment, just as
        // MenuClickListener's edit branch does.
        params.put("link_id", ((LinkAttachment) menuClick.attachment).getItemId());

        VkApi.groupsApi().deleteLink(params)
                .execute(new DeleteCallback(this));
    }
}
