/*
 * Forwards MultipartUploader events for an album upload to the album listener when it is non-null:
 * completion becomes onCancelled, an error becomes onError with "http", and progress is ignored.
 */
package com.vk.admin.utils;

class MultipartProgressListener implements MultipartUploader.ProgressListener {
    final AlbumFileTask fileTask;

    MultipartProgressListener(AlbumFileTask fileTask) {
        this.fileTask = fileTask;
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onComplete() {
        if (fileTask.uploadCallback.listener != null)
            fileTask.uploadCallback.listener.onCancelled();
    }

    @Override
    public void onError() {
        if (fileTask.uploadCallback.listener != null)
            fileTask.uploadCallback.listener.onError(null, "http");
    }
}
