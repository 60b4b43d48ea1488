package com.jalverex.plugin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.jalverex.host.BackendTest;
import com.jalverex.host.HostActivity;
import com.jalverex.sdk.internal.JalverexIntentService;
import com.jalverex.sdk.push.JalverexPushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push registration (GCM token -> set_token), a token set by the page, a push received. */
public class PushTest extends BackendTest {

    /**
     * The Play services check looks only for this package in the package manager, so a bare
     * PackageInfo is enough.
     */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(host.getPackageManager()).installPackage(info);
    }

    /**
     * Sends the options as a string with the popup turned off, so no dialog opens when services
     * are missing. It then blocks until the callback has a result.
     */
    private void register(String callbackId, String senderId) throws Exception {
        exec("createJalverexNotification", callbackId, new JSONArray().put(
                new JSONObject().put("senderId", senderId).put("isShowPlayServicesPopup", false).toString()));
        waitFor(() -> result(callbackId) != null);
    }

    @Test
    public void createNotificationRegistersWithGcmAndSendsTheToken() throws Exception {
        // Services must be installed and the SDK started before registering; otherwise
        // registration fails, as the next test shows.
        installPlayServices();
        startSdk(true);
        register("push", "S-123");
        // Registration starts the push service, and this is read back before the token is checked.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(JalverexPushService.class.getName(), started.getComponent().getClassName());
        assertTrue(result("push"), result("push").matches("OK \"[0-9a-f]{64}\""));
        // The reply is 'OK "' (4 characters) followed by 64 lowercase hex characters, so
        // substring(4, 68) is exactly the token.
        String token = result("push").substring(4, 68);
        waitFor(() -> backend.lastRequest("set_token") != null);
        assertEquals(token, backend.lastRequest("set_token").json().getString("token"));
    }

    @Test
    public void registrationFailsWithoutPlayServicesOrSenderId() throws Exception {
        // Three failure causes in turn: the SDK isn't started yet, Play services are missing, and
        // the sender id is empty. None of them sends set_token.
        register("early", "S-123");
        assertEquals("Error \"Failed registration\"", result("early"));
        startSdk(true);
        register("noGms", "S-123");
        assertEquals("Error \"Failed registration\"", result("noGms"));
        installPlayServices();
        register("noSender", "");
        assertEquals("Error \"Failed registration\"", result("noSender"));
        assertNull(backend.lastRequest("set_token"));
    }

    @Test
    public void setPushTokenSendsItToTheBackend() throws Exception {
        startSdk(true);
        exec("setPushToken", "token", new JSONArray().put("abc"));
        assertEquals("OK \"RegID set successfully\"", result("token"));
        waitFor(() -> backend.lastRequest("set_token") != null);
        assertEquals("abc", backend.lastRequest("set_token").json().getString("token"));
    }

    @Test
    public void pushOfThisSdkPostsANotification() throws Exception {
        // The controller is kept so the activity can later be paused and stopped.
        ActivityController<HostActivity> page = Robolectric.buildActivity(HostActivity.class).setup();
        host = page.get();
        startSdk(true);
        Application app = RuntimeEnvironment.getApplication();
        // As an installed app has: a launcher entry for its activity.
        ComponentName launcher = new ComponentName(app, HostActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // The user left the app: no screen of it is resumed when the push arrives.
        page.pause().stop();
        // The broadcast carries the push action, the app's package as its category, the vvc extra
        // and the message text. The receiver doesn't post the notification itself; it starts the
        // intent service checked below.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("vvc", "1").putExtra("message", "Agent wrote"));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JalverexIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric doesn't run a started service by itself, so the service is built and handed
        // the start intent by hand.
        Robolectric.buildService(JalverexIntentService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getNotification(JalverexIntentService.NOTIFICATION_ID);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Agent wrote"));
        // The notification's tap target is the launcher activity registered above.
        assertEquals(launcher, shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }
}
