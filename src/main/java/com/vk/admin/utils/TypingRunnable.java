/*
 * Applies one typing update through LongPollMessagesHelper and reports dialog moves through
 * TypingDialogCallback. The intent is kept so that the callback can broadcast chat typing.
 */
package com.vk.admin.utils;

import android.content.Intent;

import java.util.ArrayList;

class TypingRunnable implements Runnable {
    final LongPollService2 outer;
    final long peerId, chatId;
    final Intent intent;

    TypingRunnable(LongPollService2 longPollService2, long typingId, long chatId, Intent intent) {
        this.outer = longPollService2;
        this.peerId = typingId;
        this.chatId = chatId;
        this.intent = intent;
    }

    @Override
    public void run() {
        final TypingDialogCallback thisCallback = new TypingDialogCallback(this);
        final LongPollMessagesHelper helper = new LongPollMessagesHelper(thisCallback, new ArrayList<Integer>());
        // The peer passed is the chat peer for chat typing and the typing user otherwise. Example:
        // chatId 3 gives 2000000003, while chatId 0 or 1 passes the user's id.
        helper.setTyping(peerId, chatId > 1 ? chatId + 2000000000 : peerId, outer.ownerId);
    }
}
