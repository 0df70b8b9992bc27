/* Plain stand-in for Firebase's FirebaseInstanceIdService (only on Google's own repository), not a
 * rebuild: a framework Service that the host starts with ACTION_TOKEN_REFRESH and a "token" extra;
 * the token is stored in FirebaseInstanceId and onTokenRefresh() is called. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            if (intent.hasExtra("token")) {
                FirebaseInstanceId.getInstance().setToken(intent.getStringExtra("token"));
            }
            // Runs even without a "token" extra, and then the stored token stays as it was.
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
