package com.jalverex.sdk.internal;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalverex.sdk.R;

public class JalverexIntentService extends IntentService {

	static final public String TAG = "JalverexIntentService";
    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 1;


	/**
	 * The name argument is ignored, and the worker is always named TAG.
	 */
	public JalverexIntentService(String name) {
		super(TAG);
	}

	public JalverexIntentService() {
		super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    Bundle extras = intent.getExtras();
	    // With no screen (app in the background, or started by the push) GCM is made from this service.
	    GoogleCloudMessaging gcm = JalverexCore.manager().getCurrentActivity() != null
	            ? JalverexNotificationManager.manager().getGCM() : GoogleCloudMessaging.getInstance(this);
	    String messageType = gcm.getMessageType(intent);

	    JalverexLog.VDLog("RECEIVED " + intent);
	    // This runs before the type check and needs non-null extras. A "gcm" message therefore
	    // posts twice, and the second replaces the first.
	    sendNotification("Received: " + extras.toString());
	    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if ("send_error".equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            // If it's a regular GCM message, do some work.
            } else if ("gcm".equals(messageType)) {

                // Post notification of received message.
                sendNotification("Received: " + extras.toString());
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
	}

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // A tap reopens the current activity's class; with none, the app's launch activity; the app
        // having none either, the notification has no tap target.
        Activity current = JalverexCore.manager().getCurrentActivity();
        Intent tap = current != null ? new Intent(this, current.getClass())
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = tap == null ? null : PendingIntent.getActivity(this, 0, tap, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.default_agent_avatar)
                        .setContentTitle("Jalverex Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();

        notification.defaults |= Notification.DEFAULT_SOUND;

        // The fixed ID makes every notification replace the previous one.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
