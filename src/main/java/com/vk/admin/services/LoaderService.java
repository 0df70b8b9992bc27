/*
 * Runs photo-album and single-file video uploads in the background, chosen by the integer "task"
 * extra of each start intent. Each upload raises pendingTasks when it begins and lowers it in its
 * listener callback, and stopIfIdle stops the service once the count returns to zero. Photos go up
 * five at a time: each finished or failed batch calls uploadPhotos again with the next attempt
 * index and the same notification builder, so one notification tracks the whole album. The video
 * path posts its own notification, then updates or cancels it from the callback.
 */
package com.vk.admin.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.vk.admin.R;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ThemeColors;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.MediaUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoaderService extends Service {

    /**
     * Number of uploads started but not yet reported back through a listener; the service stops
     * itself only when this reaches zero.
     */
    private int pendingTasks = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdminLog.logInfo("on destroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int task = intent.getIntExtra("task", 0);
            // Task 1 uploads an album's photos starting at batch 0 with a fresh notification, task
            // 2 uploads one file; any other value starts nothing.
            switch (task) {
                case 1:
                    uploadPhotos(0, intent, null);
                    break;
                case 2:
                    uploadFile(intent);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void stopIfIdle() {
        if (pendingTasks == 0) {
            stopSelf();
        }
    }

    /**
     * Reads the "file" and "url" extras and hands them to MediaUploader.uploadVideo; both listener
     * outcomes lower pendingTasks and try to stop the service.
     */
    private void uploadFile(final Intent intent) {
        pendingTasks++;
        File file = (File) intent.getSerializableExtra("file");

        // A random id keeps separate file uploads from replacing each other's notification.
        final int notificationId = CommonUtils.randomInRange(0, 10000);
        NotificationCompat.Builder b_tmp;
        NotificationManager m_tmp;

        m_tmp = null;
        b_tmp = null;
        // If notification setup throws, the builder and manager stay null, and the callbacks check
        // for null before touching them.
        try {
            m_tmp = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            b_tmp = new NotificationCompat.Builder(this);
            b_tmp.setContentTitle(getString(R.string.video_uploading))
                    .setContentText(file.getName())
                    .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                    .setOngoing(true)
                    .setColor(ThemeColors.getColorPrimary());
            m_tmp.notify(notificationId, b_tmp.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Final copies let the anonymous listener below capture whichever values the try block
        // managed to set.
        final NotificationCompat.Builder b = b_tmp;
        final NotificationManager m = m_tmp;

        MediaUploader.getInstance().uploadVideo(intent.getStringExtra("url"), file, new MediaUploader.VideoUploadListener() {
            @Override
            public void onVideoUploaded(Long id) {
                try {
                    if (b != null) {
                        b.setContentText(getString(R.string.uploading_complete))
                                .setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.ic_stat_done)
                                .setOngoing(false);
                    }
                    if (m != null) {
                        m.notify(notificationId, b.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pendingTasks--;
                stopIfIdle();
            }

            @Override
            public void onError(String errorMessage, String errorCode) {
                AdminLog.logInfo("error: " + errorMessage);
                if (m != null) {
                    // On failure the notification is removed instead of being marked complete.
                    m.cancel(notificationId);
                }
                pendingTasks--;
                stopIfIdle();
            }
        });
    }

    // Photos are uploaded in batches of five, one batch per attempt.
    private void uploadPhotos(final int attempt, final Intent intent, final NotificationCompat.Builder b_tmp) {
        // Raised once per batch; the callbacks lower it again before starting the next batch.
        pendingTasks++;
        ArrayList<File> files = (ArrayList) intent.getExtras().getSerializable("files");

        // Sets the last attempt index; with 12 files, 12 / 5 is 2, so attempts 0, 1 and 2 cover
        // files 0–4, 5–9 and 10–11.
        int maxAttempts = (int) Math.ceil(files.size() / 5);

        final int[] progress = {0};

        final NotificationManager m_tmp = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder b;
        // Only the first batch builds a notification; later batches receive this same builder so
        // the title and progress carry on.
        if (b_tmp == null) {
            b = new NotificationCompat.Builder(LoaderService.this);
            b.setContentTitle(getString(R.string.photo_uploading))
                    .setContentText(intent.getStringExtra("title"))
                    .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                    .setColor(ThemeColors.getColorPrimary())
                    .setOngoing(true);
        } else {
            b = b_tmp;
        }

        AdminLog.logInfo("Upload photos for album. Attempt: " + String.valueOf(attempt + 1) + ". Total attempts: " + String.valueOf(maxAttempts+1));

        // Batch window for this attempt, capped at the list size; attempt 2 of 12 files gives
        // start 10, end 12.
        int start = attempt * 5;
        int end = (attempt + 1) * 5;
        if (end > files.size()) end = files.size();

        List<File> filesToUpload = files.subList(start, end);

        MediaUploader uploader = MediaUploader.getInstance();
        long groupID = intent.getLongExtra("group_id", 0);

        try {
            // Progress counts files across the whole album; attempt 1 of 12 files first shows 6 of
            // 12.
            b.setProgress(files.size(), start+progress[0]+1, false);
            // The album id, cast to int, is the notification id, so every batch of one album
            // updates the same notification.
            m_tmp.notify((int) intent.getLongExtra("album_id", 0), b.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploader.uploadAlbumPhotos(groupID != 0 ? groupID : null, intent.getLongExtra("album_id", 0), filesToUpload, new MediaUploader.AlbumUploadListener() {
            @Override
            public void onPhotosUploaded(final ItemList list) {
                // Lowered before the next batch raises it again, so stopIfIdle below doesn't see
                // zero while batches remain.
                pendingTasks--;
                // While attempts remain, the next batch starts; after the last one, the
                // notification is switched to a finished, dismissible state.
                if (attempt < maxAttempts) {
                    uploadPhotos(attempt + 1, intent, b);
                } else {
                    try {
                        b.setContentText(getString(R.string.uploading_complete))
                                .setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.ic_stat_done)
                                .setOngoing(false);
                        m_tmp.notify((int) intent.getLongExtra("album_id", 0), b.build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopIfIdle();
            }

            @Override
            public void onCancelled() {
                // Each onCancelled callback moves the bar one file further within this batch,
                // measured from the batch start.
                progress[0]++;
                try {
                    b.setProgress(files.size(), attempt * 5 + progress[0], false);
                    m_tmp.notify((int) intent.getLongExtra("album_id", 0), b.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage, String errorCode) {
                AdminLog.logInfo("error");
                pendingTasks--;
                // A failed batch is handled like a finished one: the next batch still runs, and
                // after the last attempt the notification still reports completion.
                if (attempt < maxAttempts) {
                    uploadPhotos(attempt + 1, intent, b);
                } else {
                    try {
                        b.setContentText(getString(R.string.uploading_complete))
                                .setProgress(0, 0, false)
                                .setSmallIcon(R.drawable.ic_stat_done)
                                .setOngoing(false);
                        m_tmp.notify((int) intent.getLongExtra("album_id", 0), b.build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopIfIdle();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
