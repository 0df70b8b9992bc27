/*
 * Forwards dialog-list moves reported while applying a read update to
 * LongPollService2.onDialogMoved, tagged with that update's peer id.
 */
package com.vk.admin.utils;

class DialogUpdateCallback implements LongPollMessagesHelper.ItemChangeListener {
    final DialogUpdateRunnable runnable;

    DialogUpdateCallback(DialogUpdateRunnable r) {
        this.runnable = r;
    }

    @Override
    public void onItemChanged(int from, int to) {
        runnable.outer.onDialogMoved(from, to, runnable.peerId);
    }
}
