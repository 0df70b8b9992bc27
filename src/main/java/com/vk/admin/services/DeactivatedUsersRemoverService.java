/*
 * Started service that gives a community id and an array of user ids to BannedMembersRemover,
 * which does the removal. start() packs both values as intent extras, and onStartCommand unpacks
 * them.
 */
package com.vk.admin.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.vk.admin.utils.BannedMembersRemover;

/**
 * Keeps the app alive while a BannedMembersRemover takes the given users out of a community in
 * batches.
 */
public class DeactivatedUsersRemoverService extends Service {

    public static void start(Context context, long groupId, long[] userIds) {
        Intent intent = new Intent(context, DeactivatedUsersRemoverService.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("user_ids", userIds);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            long groupId = intent.getLongExtra("group_id", 0);
            long[] userIds = intent.getLongArrayExtra("user_ids");
            // A start without the user array, or a null intent, starts nothing.
            if (userIds != null)
                BannedMembersRemover.getInstance(getApplicationContext(), groupId, userIds).start();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
