/*
 * Sends the delete request for one album once the user confirms the dialog, and hands the outcome
 * to AlbumDeleteCallback.
 */
package com.vk.admin.fragments;

import android.content.DialogInterface;

import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.attachments.Album;

class AlbumDeleteListener implements DialogInterface.OnClickListener
{
    final AlbumMenuItemListener menuListener;
    final Album album;

    AlbumDeleteListener(AlbumMenuItemListener menuListener, Album album)
    {
        this.menuListener = menuListener;
        this.album = album;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        RequestParams params = new RequestParams();
        params.put("album_id", album.getId());

        // A negative owner id marks a group, and the API gets its positive id, e.g. owner -5 sends
        // group_id 5.
        if (menuListener.clickListener.fragment.ownerId < 0)
            params.put("group_id", -menuListener.clickListener.fragment.ownerId);

        VkApi.photosApi().deleteAlbum(params).execute(new AlbumDeleteCallback(this));
    }
}
