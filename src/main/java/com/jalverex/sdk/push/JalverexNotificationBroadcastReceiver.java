package com.jalverex.sdk.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexIntentService;

/**
 * Receives the GCM pushes (com.google.android.c2dm.intent.RECEIVE). A push of this SDK (one that
 * carries the "vvc" extra) is handed, with all its extras, to JalverexIntentService, which posts
 * the notification; any other push is left to the app.
 */
public class JalverexNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * The id JalverexIntentService posts its notification with, so it can be dismissed.
     */
    public static final int NOTIFICATION_ID = JalverexIntentService.NOTIFICATION_ID;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JalverexUtils.isJalverexIntent(intent)) {
            return;
        }
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(new ComponentName(context.getPackageName(), JalverexIntentService.class.getName()));
        context.startService(serviceIntent);
    }
}
