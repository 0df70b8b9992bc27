/*
 * Applies one read update (type 6 or 7) for a dialog when processUpdates runs its deferred work.
 * Type 6 clears the unread counter and sets the dialog marker with false. Type 7 marks messages
 * read up to messageId, sets the marker with true and cancels the dialog's notification. In both
 * cases a dialog-update intent with position -2 is added to the batch's shared intent map, which
 * processUpdates hands to the listener afterwards. In dialogs mode 1 a dialog_removed broadcast is
 * also sent at once.
 */
package com.vk.admin.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.admin.App;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.services.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashMap;

class DialogUpdateRunnable implements Runnable {
    final LongPollService2 outer;
    final long peerId, messageId;
    final int type;
    /**
     * This is the same map that processUpdates passes to the listener after all runnables have
     * run, so entries added in run() are delivered with the batch.
     */
    final HashMap updates;

    DialogUpdateRunnable(LongPollService2 longPollService2, long id, int type, long lastId, HashMap intents) {
        this.outer = longPollService2;
        this.peerId = id;
        this.type = type;
        this.messageId = lastId;
        this.updates = intents;
    }

    @Override
    public void run() {
        final DialogUpdateCallback thisCallback = new DialogUpdateCallback(this);
        final LongPollMessagesHelper helper = new LongPollMessagesHelper(thisCallback, new ArrayList<Integer>());
        final MessagesLoaderHelper loaderHelper = new MessagesLoaderHelper(outer.ownerId, null, 1200);
        if (type == 6) {
            helper.dropUnreadCounter(peerId, outer.ownerId, messageId);
            loaderHelper.updateDialogMarker(peerId, messageId, false);
        } else if (type == 7) {
            helper.setReadState(true, peerId, outer.ownerId, messageId);
            loaderHelper.updateDialogMarker(peerId, messageId, true);
            // The notification id is 6000 + peerId - ownerId. Example: peerId 100 with ownerId -5
            // gives 6105.
            MyFirebaseMessagingService.cancelNotification((int) (6000 + peerId - outer.ownerId));
        }
        Intent dialogUpdateIntent = new Intent("com.vk.admin.broadcast.messages.updatedialog");
        dialogUpdateIntent.putExtra("position", -2);
        dialogUpdateIntent.putExtra("peer_id", peerId);
        dialogUpdateIntent.putExtra("owner_id", outer.ownerId);
        // The key combines owner and peer, so a second entry for the same dialog in one batch
        // would replace this intent.
        updates.put("dialog_update_" + outer.ownerId + "_" + peerId, dialogUpdateIntent);

        // This broadcast goes out through LocalBroadcastManager immediately instead of waiting for
        // the batch's listener call.
        if (DialogsListFragment.getDialogsMode(outer.ownerId) == 1) {
            Intent dialogRemovedIntent = new Intent("com.vk.admin.broadcast.service");
            dialogRemovedIntent.putExtra("owner_id", outer.ownerId);
            dialogRemovedIntent.putExtra("peer_id", peerId);
            dialogRemovedIntent.putExtra("action", "dialog_removed");
            dialogRemovedIntent.putExtra("dialogs_mode", 1);
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(dialogRemovedIntent);
        }
    }
}
