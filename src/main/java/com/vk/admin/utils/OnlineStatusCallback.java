/*
 * Forwards dialog moves reported during an online-status change to LongPollService2.onDialogMoved,
 * with the user's id as peer.
 */
package com.vk.admin.utils;

class OnlineStatusCallback implements LongPollMessagesHelper.ItemChangeListener {
    final OnlineStatusRunnable runnable;

    OnlineStatusCallback(OnlineStatusRunnable r) {
        this.runnable = r;
    }

    @Override
    public void onItemChanged(int from, int to) {
        runnable.outer.onDialogMoved(from, to, runnable.peerId);
    }
}
