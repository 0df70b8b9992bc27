/*
 * Forwards dialog moves from a typing update to onDialogMoved. For chat typing (chatId above 1),
 * it then broadcasts the typing intent that processUpdates held back.
 */
package com.vk.admin.utils;

import android.support.v4.content.LocalBroadcastManager;

import com.vk.admin.App;

class TypingDialogCallback implements LongPollMessagesHelper.ItemChangeListener {
    final TypingRunnable runnable;

    TypingDialogCallback(TypingRunnable r) {
        this.runnable = r;
    }

    @Override
    public void onItemChanged(int from, int to) {
        runnable.outer.onDialogMoved(from, to, runnable.peerId);
        if (runnable.chatId > 1)
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(runnable.intent);
    }
}
