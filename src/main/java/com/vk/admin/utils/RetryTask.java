package com.vk.admin.utils;

/**
 * Confirms a removal job again after a failed confirmation, counting the attempt.
 */
class RetryTask implements Runnable {
    final BannedMembersRemover remover;
    final int restartCount;
    final boolean start;

    RetryTask(BannedMembersRemover remover, int restartCount, boolean start) {
        this.remover = remover;
        this.restartCount = restartCount;
        this.start = start;
    }

    @Override
    public void run() {
        // Each run passes the next attempt number, one above the count this task was made with;
        // the start flag is passed on unchanged.
        remover.processBatch(restartCount + 1, start);
    }
}
