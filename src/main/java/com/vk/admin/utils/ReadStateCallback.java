/*
 * Passes dialog moves caused by removing a dialog for a type 13 update to
 * LongPollService2.onDialogMoved.
 */
package com.vk.admin.utils;

class ReadStateCallback implements LongPollMessagesHelper.ItemChangeListener {
    final ReadStateRunnable runnable;

    ReadStateCallback(ReadStateRunnable r) {
        this.runnable = r;
    }

    @Override
    public void onItemChanged(int from, int to) {
        runnable.outer.onDialogMoved(from, to, runnable.peerId);
    }
}
