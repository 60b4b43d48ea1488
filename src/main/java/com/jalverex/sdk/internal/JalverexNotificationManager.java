package com.jalverex.sdk.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.push.JalverexNotificationBroadcastReceiver;
import com.jalverex.sdk.push.JalverexPushService;

/**
 * Singleton that starts JalverexPushService and obtains a GCM registration ID, reporting it through
 * the stored callbacks.
 */
public class JalverexNotificationManager {
    public static final String EXTRA_MESSAGE = "message";
    public static final String TAG = "JalverexNotificationManager";
    private String regID;

    public interface JalverexNotificationManagerCallbacks {
        void onSuccess(String regID);
        void onFailure();
    }

    private JalverexNotificationManagerCallbacks callbacks;
    private static JalverexNotificationManager sInstance;

    GoogleCloudMessaging gcm;

    public GoogleCloudMessaging getGCM() {
        // Reads and writes through manager() rather than this, so the GCM instance is lazily
        // created once on the singleton from the current activity.
        if(JalverexNotificationManager.manager().gcm == null) {
            Activity mCurrentActivity = JalverexCore.manager().getCurrentActivity();
            JalverexNotificationManager.manager().gcm = GoogleCloudMessaging.getInstance( mCurrentActivity );
        }
        return JalverexNotificationManager.manager().gcm;
    }

    /**
     * Returns the singleton JalverexNotificationManager instance
     */
    public static synchronized JalverexNotificationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexNotificationManager();
        }
        return sInstance;
    }

    private String senderID;
    /**
     * Prepares the app for push notifications
     * @param senderID to register against in case there isn't one yet
     * @param callbacks object with onSuccess/onFailure response
     * @param showErrorDialog whether to show the Play Services error dialog when recoverable
     */
    public void register(String senderID, JalverexNotificationManagerCallbacks callbacks, boolean showErrorDialog) {
        // Passing null keeps the callbacks from an earlier register call.
        if(callbacks != null) {
            this.callbacks = callbacks;
        }

        Activity mCurrentActivity = JalverexCore.manager().getCurrentActivity();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");

        // When the context is null, isPushServiceRunning logs the warning and returns false, and no
        // service is started.
        if(!isPushServiceRunning()) {
            JalverexLog.VDLog("isPushServiceRunning NO");
            Context context = JalverexCore.getContext();
            if (context != null) {
                Intent intent = new Intent(context, JalverexPushService.class);
                mCurrentActivity.startService(intent);
            }
        } else {
            JalverexLog.VDLog("isPushServiceRunning YES");
        }

        // With a token the ID is reported synchronously, without contacting GCM or checking Play
        // Services.
        if(this.hasToken()) {
            JalverexCore.setPushRegistrationID(this.regID);
            this.callbacks.onSuccess(this.regID);
        } else {
            // Stored on the instance because the background task reads it back from the singleton.
            this.senderID = senderID;
            if( checkPlayServices(mCurrentActivity, showErrorDialog) ) {
                this.registerInBackground();
            } else {
                // callback
                if(this.callbacks != null) {
                    this.callbacks.onFailure();
                }
            }
        }
    }

    private boolean isPushServiceRunning() {
        Context context = JalverexCore.getContext();
        if (context == null) {
            JalverexLog.VWLog(TAG + ": Context is null, call " + TAG + ".manager().register() after Jalverex.start()!");
            return false;
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service; a match is by fully qualified class name
        // only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (JalverexPushService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request code for the Play Services error dialog; results come back to the activity under
     * this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     * Register to GCM only if Google Play Services was available
     */
    private boolean checkPlayServices(Activity activity, boolean showErrorDialog) {
        boolean canRequestGCM = false;

        // Only SUCCESS allows registration. A recoverable error shows a dialog only when
        // showErrorDialog is set, but still returns false, so register reports onFailure.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        canRequestGCM = ( resultCode == ConnectionResult.SUCCESS);
        if (!canRequestGCM) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && showErrorDialog) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }
        return canRequestGCM;
    }

    /**
     * Checks if the current session has a GCM Token (PushServiceRegistrationID)
     * If a token exists regID will be defined
     * @return boolean indicating if a token exists
     */
    private boolean hasToken() {
        boolean bHasToken = false;
        if(this.regID != null) {
            bHasToken = true;
        }
        return bHasToken;
    }

    /**
     * Registers the application with GCM servers asynchronously
     * and passes the registration ID to JalverexCore.
     */
    private void registerInBackground() {

        // gcm.register blocks on the network, so it runs via dispatch_async; both callbacks are
        // invoked on that background thread.
        JalverexUtils.dispatch_async(new Runnable() {

            @Override
            public void run() {
                GoogleCloudMessaging gcm = JalverexNotificationManager.manager().getGCM();

                /* Block that executes in a background thread */

                String regID;

                try {
                    String senderID = JalverexNotificationManager.manager().senderID;
                    regID = gcm.register(senderID);
                    JalverexNotificationManager.this.regID = regID;
                    JalverexCore.setPushRegistrationID(regID);
                    if( JalverexNotificationManager.this.callbacks != null) {
                        JalverexNotificationManager.this.callbacks.onSuccess(regID);
                    }
                } catch (Exception ex) {
                    if(JalverexNotificationManager.this.callbacks != null) {
                        JalverexNotificationManager.this.callbacks.onFailure();
                    }
                }

            }
        });

    }

    /**
     * Does nothing without a context; cancels only the notification posted under NOTIFICATION_ID.
     */
    public static void dismissNotifications() {
        Context context = JalverexCore.getContext();
        if(context != null) {
            ( (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) )
                    .cancel(JalverexNotificationBroadcastReceiver.NOTIFICATION_ID);
        }
    }
}
