/*
 * Handles the OK button of the video album multi-choice dialog. It sorts album ids into checked
 * and unchecked lists by dialog position and flags whether the video is leaving the album the
 * dialog was opened from. It then passes the comma-joined lists, with the owner's target, video
 * and callback, to VideoActions.saveAlbumChanges.
 */
package com.vk.admin.utils;

import android.content.DialogInterface;

import com.vk.admin.model.Album;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;

class AlbumSelectListener implements DialogInterface.OnClickListener {
    /**
     * This is the same array the dialog's choice listener updates, so index i here matches item i
     * of albums.
     */
    final boolean[] checkedStates;
    final ItemList albums;
    final VideoAlbumsCallback owner;

    AlbumSelectListener(VideoAlbumsCallback videoAlbumsCallback,
                        boolean[] checked,
                        ItemList items) {
        this.owner = videoAlbumsCallback;
        this.checkedStates = checked;
        this.albums = items;
    }

    @Override
    public void onClick(DialogInterface d, int n) {
        ArrayList<String> checkedIds = new ArrayList<>();
        ArrayList<String> uncheckedIds = new ArrayList<>();
        boolean isRemovingFromAlbum = false;
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i]) {
                checkedIds.add(String.valueOf(((Album) albums.getItems().get(i)).getId()));
            } else {
                uncheckedIds.add(String.valueOf(((Album) albums.getItems().get(i)).getId()));
            }
        }
        // True only when an album id was given and that album is now unchecked. For example,
        // albumId 7 with unchecked ["7","12"] gives true.
        if (owner.albumId != null && uncheckedIds.contains(String.valueOf(owner.albumId))) {
            isRemovingFromAlbum = true;
        }
        owner.videoActions.saveAlbumChanges(CommonUtils.joinWithComma(checkedIds),
                CommonUtils.joinWithComma(uncheckedIds),
                owner.targetId, isRemovingFromAlbum, owner.video, owner.toggleCallback);
    }
}
