/*
 * Handles a type 13 update by removing the conversation's dialog for the service's owner. Moves
 * that the helper reports reach onDialogMoved through ReadStateCallback.
 */
package com.vk.admin.utils;

import java.util.ArrayList;

class ReadStateRunnable implements Runnable {
    final LongPollService2 outer;
    final long peerId;

    ReadStateRunnable(LongPollService2 longPollService2, long upConversationId) {
        this.outer = longPollService2;
        this.peerId = upConversationId;
    }

    @Override
    public void run() {
        final ReadStateCallback thisCallback = new ReadStateCallback(this);
        final LongPollMessagesHelper helper = new LongPollMessagesHelper(thisCallback, new ArrayList<Integer>());
        helper.removeDialog(peerId, outer.ownerId);
    }
}
