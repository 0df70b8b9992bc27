/*
 * Keeps a static connected flag in step with the active network, updating it on each broadcast and
 * on direct checkConnection calls.
 */
package com.vk.admin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.admin.App;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Starts true, so code that reads it before the first check sees a connection.
     */
    public static boolean connected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        checkConnection(context);
    }

    public static void checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no active network, which counts as disconnected.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            connected = false;
            AdminLog.logInfo("Connection lost");
        } else {
            AdminLog.logInfo("Connection established");
            // Every check that finds a connection sends the connectivity_appeared local broadcast
            // and reloads main data, even when the flag was already true.
            connected = true;
            final Intent intent = new Intent("com.vk.admin.broadcast.service");
            intent.putExtra("action", "connectivity_appeared");

            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            MainDataLoader.loadMainData(false);
        }
    }
}
