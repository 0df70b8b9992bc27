/*
 * Opens the overflow popup for an album row in the carousel and hides the actions the user may not
 * use. It then passes the chosen item and the row position to AlbumMenuItemListener.
 */
package com.vk.admin.fragments;

import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.adapters.AlbumCarouselAdapter;
import com.vk.admin.adapters.PhotoAlbumAdapter.OnPhotoOverflowListener;
import com.vk.admin.model.Attachment;
import com.vk.admin.attachments.Album;

class AlbumItemClickListener implements OnPhotoOverflowListener
{
    final AlbumsCarouselFragment fragment;
    final AlbumCarouselAdapter adapter;

    AlbumItemClickListener(AlbumsCarouselFragment fragment, AlbumCarouselAdapter adapter)
    {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onOverflow(Attachment model, int position, View v)
    {
        PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), v);
        popupMenu.inflate(R.menu.photo_album_popup);

        Album album = (Album) model;

        if (!album.canUpload())
            popupMenu.getMenu().findItem(R.id.upload_photos).setVisible(false);

        // Edit and delete stay visible only for a group admin with level 2 or more, or for the
        // user's own albums when the page has no group. albumPage is already set here, because the
        // adapter is only created after it loads.
        if (!(fragment.albumPage.getGroup() != null && fragment.albumPage.getGroup().getAdminLevel() >= 2 || (fragment.albumPage.getGroup() == null && fragment.ownerId == AccountManager.getCurrentUser().getId())))
        {
            popupMenu.getMenu().findItem(R.id.edit).setVisible(false);
            popupMenu.getMenu().findItem(R.id.delete).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new AlbumMenuItemListener(this, model, position));

        popupMenu.show();
    }
}
