/*
 * Connects the links list's adapter to GroupLinksFragment. Each row's menu tap builds a popup
 * whose clicks go to a new MenuClickListener, which reaches the fragment and adapter through this
 * object.
 */
package com.vk.admin.fragments;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.adapters.AttachmentsAdapter;
import com.vk.admin.model.Attachment;

/**
 * Connects adapter events to the fragment. A row's menu opens an edit/delete popup, and long
 * presses are ignored.
 */
class LinkItemListener implements AttachmentsAdapter.OnAttachmentActionListener
{
    /**
     * Read along the chain by MenuClickListener, ConfirmDeleteListener and DeleteCallback.
     */
    final GroupLinksFragment fragment;
    final AttachmentsAdapter adapter;

    LinkItemListener(GroupLinksFragment fragment, AttachmentsAdapter adapter)
    {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onItemAction(Attachment attachment, int position, View view)
    {
        // The popup is anchored to the view that was tapped. Each popup gets its own
        // MenuClickListener holding that row's attachment and position.
        PopupMenu popup = new PopupMenu(fragment.getActivity(), view);
        popup.inflate(R.menu.edit_delete_popup);
        popup.setOnMenuItemClickListener(new MenuClickListener(this, attachment, position));

        popup.show();
    }

    @Override
    public void onItemLongClick(Attachment attachment, int position)
    {

    }
}
