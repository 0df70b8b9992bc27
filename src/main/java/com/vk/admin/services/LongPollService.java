/*
 * Keeps one LongPollService2 per owner id, created, refreshed or stopped through the extras of
 * start intents. Updates from each poll arrive as a map of intents, which are sent out with
 * LocalBroadcastManager. Polls are removed when stopped by request, by stop_all, or through their
 * own onStopped callback. The service stops itself once a request or callback empties the map.
 */
package com.vk.admin.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.LongPollService2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LongPollService extends Service {

    /**
     * Static so isLongPollActive can answer without an instance; it stays null until onCreate
     * runs, and the static readers check for that.
     */
    private static Map<Long, LongPollService2> longPolls;
    private Context context;

    public LongPollService() {
        Collections.synchronizedList(new ArrayList<Object>());
    }

    private void stopIfNoPolls() {
        if (longPolls == null) return;
        if (longPolls.size() == 0) {
            AdminLog.logInfo("LongPollService: LongPolls map is empty. Stopping service.");
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        longPolls = Collections.synchronizedMap(new HashMap<Long, LongPollService2>());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads longPolls without a null check, relying on onCreate having created the map first.
        AdminLog.logInfo("LongPollService: LongPolls count " + String.valueOf(longPolls.size()));
        if (intent == null) return super.onStartCommand(null, flags, startId);
        // stop_all clears every poll and then still falls through to the owner_id handling of the
        // same intent.
        if (intent.getBooleanExtra("stop_all", false)) stopAllPolls();
        final long ownerID = intent.getLongExtra("owner_id", 0);
        // An owner id of 0 means the extra is absent, so nothing further is done.
        if (ownerID == 0) return super.onStartCommand(null, flags, startId);
        boolean stop = intent.getBooleanExtra("stop", false);
        if (stop) {
            if (longPolls.containsKey(ownerID)) {
                longPolls.get(ownerID).stop();
                longPolls.remove(ownerID);
                stopIfNoPolls();
            }
            return super.onStartCommand(intent, flags, startId);
        }
        // Unknown owner: a new poll is created and registered; a known owner only has its poll ask
        // for the server again.
        if (!longPolls.containsKey(ownerID)) {
            AdminLog.logInfo("LongPollService: LongPoll is null for " + String.valueOf(ownerID));
            LongPollService2 longPoll = new LongPollService2(context, ownerID, new LongPollService2.LongPollListener() {
                @Override
                public void onStopped() {
                    // A poll that stops by itself leaves the map, which can stop the service.
                    longPolls.remove(ownerID);
                    stopIfNoPolls();
                }

                @Override
                public void onUpdate(Object obj) {
                    // Every value in the update map is an intent, broadcast locally; the keys are
                    // only used to reach them.
                    HashMap<String, Intent> intents = (HashMap<String, Intent>) obj;
                    for (String key: intents.keySet()) {
                        LocalBroadcastManager.getInstance(LongPollService.this).sendBroadcast(intents.get(key));
                    }

                }
            });

            longPoll.requestLongPollServer();
            longPolls.put(ownerID, longPoll);
        } else {
            AdminLog.logInfo("LongPollService: LongPoll already exists for " + String.valueOf(ownerID));
            LongPollService2 longPoll = longPolls.get(ownerID);
            if (longPoll != null) {
                longPoll.requestLongPollServer();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True only when a poll is registered for this owner and reports that it is running.
     */
    public static boolean isLongPollActive(long ownerID) {
        if (longPolls == null) return false;
        if (longPolls.containsKey(ownerID)) {
            return longPolls.get(ownerID).isRunning();
        }
        return false;
    }

    public void stopAllPolls() {
        if (longPolls == null) return;
        AdminLog.logInfo("LongPollService: Stop all long polls");
        try {
            // Loops over a copy of the key set because entries are removed during the loop. This
            // method does not stop the service when the map ends up empty.
            for (Long key : new ArrayList<Long>(longPolls.keySet())) {
                longPolls.get(key).stop();
                longPolls.remove(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
