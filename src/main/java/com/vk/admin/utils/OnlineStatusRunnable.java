/*
 * Applies one user's online or offline change, with type 8 meaning online, through
 * LongPollMessagesHelper. Any dialog moves it reports go back to the service through
 * OnlineStatusCallback.
 */
package com.vk.admin.utils;

class OnlineStatusRunnable implements Runnable {
    final LongPollService2 outer;
    /**
     * time holds the platform value given to the constructor.
     */
    final long peerId, time;
    final int statusType;

    OnlineStatusRunnable(LongPollService2 longPollService2, long uid, int type, long platform) {
        this.outer = longPollService2;
        this.peerId = uid;
        this.statusType = type;
        this.time = platform;
    }

    @Override
    public void run() {
        final OnlineStatusCallback thisCallback = new OnlineStatusCallback(this);
        final LongPollMessagesHelper helper = new LongPollMessagesHelper(thisCallback, null);
        helper.setOnlineState(statusType == 8, time, peerId, outer.ownerId);
    }
}
