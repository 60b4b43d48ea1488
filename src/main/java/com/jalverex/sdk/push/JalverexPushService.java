package com.jalverex.sdk.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by JalverexNotificationManager.register when it is not running yet; the manager checks for it
 * among the running services. The GCM registration and the token are handled by the manager, and pushes
 * reach JalverexNotificationBroadcastReceiver through the manifest.
 */
public class JalverexPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
