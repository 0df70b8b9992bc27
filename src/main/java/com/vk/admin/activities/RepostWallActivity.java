package com.vk.admin.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

/**
 * Shares an attachment to a wall: opens the post editor (screen 59) for the given wall with the
 * attachment already added.
 */
public class RepostWallActivity extends WrapperActivity {

    /**
     * @param ownerId wall to post on: a user id, or a negative community id
     */
    public static void start(Context context, long ownerId, Attachment attachment) {
        Intent intent = new Intent(context, RepostWallActivity.class);
        intent.putExtra("fragment_id", 59);
        intent.putExtra("owner_id", ownerId);
        // is_admin is true exactly for a community wall, i.e. a negative owner id.
        intent.putExtra("is_admin", ownerId < 0);
        // The attachment must implement Parcelable, or this cast throws.
        intent.putExtra("attachment", (Parcelable) attachment);
        context.startActivity(intent);
    }
}
