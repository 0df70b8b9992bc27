/* Plain stand-in for Firebase's FirebaseMessagingService (only on Google's own repository), not a
 * rebuild: there is no Firebase. The host (a test, or adb) starts the service with
 * ACTION_MESSAGING_EVENT and the push data as string extras, which reach onMessageReceived; or with
 * ACTION_NEW_TOKEN and a "token" extra, which is stored in FirebaseInstanceId and reaches
 * onNewToken. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            String token = intent.getStringExtra("token");
            // A missing extra stores null, which clears any earlier token.
            FirebaseInstanceId.getInstance().setToken(token);
            onNewToken(token);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
