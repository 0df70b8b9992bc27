package com.vk.admin.utils;

import android.content.Context;

import com.vk.admin.model.WallPost;

/**
 * Shares the link of a wall post: a dialog with its QR code and a button that copies the link.
 */
public class WallPostSharer {

    private Context context;

    public WallPostSharer(Context context) {
        // The dialog is shown from this context, so a sharer should not be kept beyond the screen
        // it was made for.
        this.context = context;
    }

    /**
     * The link is https://vk.com/ followed by the post's title, for example "wall-5_12".
     */
    public void shareWallPost(WallPost post) {
        QrCodeDialog.show(context, "https://vk.com/" + post.getTitle());
    }
}
