/*
 * Carries out the action picked in an album's popup menu. Edit and upload start a WrapperActivity
 * for a result that AlbumsCarouselFragment.onActivityResult handles, the link item shows the album
 * address as a QR code, and delete asks for confirmation first.
 */
package com.vk.admin.fragments;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.model.Attachment;
import com.vk.admin.attachments.Album;
import com.vk.admin.utils.QrCodeDialog;

class AlbumMenuItemListener implements PopupMenu.OnMenuItemClickListener
{
    final AlbumItemClickListener clickListener;
    final Attachment attachment;
    /**
     * Index of the album row in the adapter, which the delete callback later uses to remove that
     * row.
     */
    final int position;

    AlbumMenuItemListener(AlbumItemClickListener clickListener, Attachment attachment, int position)
    {
        this.clickListener = clickListener;
        this.attachment = attachment;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.edit:
                Intent intent = new Intent(clickListener.fragment.getActivity(), WrapperActivity.class);
                // This is the same fragment id the carousel's add button uses, but with the album
                // attached; request code 134 makes the fragment reload the list on RESULT_OK.
                intent.putExtra("fragment_id", 32);
                intent.putExtra("album", (Parcelable) attachment);

                if (clickListener.fragment.ownerId < 0)
                    intent.putExtra("group_id", -clickListener.fragment.ownerId);

                clickListener.fragment.startActivityForResult(intent, 134);
                return true;

            case R.id.upload_photos:
                Intent intent1 = new Intent(clickListener.fragment.getActivity(), WrapperActivity.class);
                intent1.putExtra("fragment_id", 36);
                // Request code 742 returns the chosen files, which the fragment hands to
                // LoaderService for upload into this album.
                intent1.putExtra("max_selections", 500);
                intent1.putExtra("album", (Album)attachment);

                clickListener.fragment.startActivityForResult(intent1, 742);
                break;

            case R.id.link:
                Album album = (Album) attachment;

                // The address ends in the owner id and the album id joined by an underscore, e.g.
                // owner -5 and album 7 give album-5_7.
                String url = "https://vk.com/album" + String.valueOf(album.getOwnerId()) + "_" + String.valueOf(album.getId());

                QrCodeDialog.show(clickListener.fragment.getActivity(), url);

                return true;

            case R.id.delete:
                Album album1 = (Album) attachment;

                AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.fragment.getActivity());

                builder.setMessage(R.string.are_you_sure);
                builder.setNegativeButton(R.string.cancel, null);
                // Only the positive button sends the request; cancel has no listener and just
                // closes the dialog.
                builder.setPositiveButton(R.string.yes, new AlbumDeleteListener(this, album1));
                builder.show();

                return true;
        }

        // Items not handled above report the click as not consumed.
        return false;
    }
}
