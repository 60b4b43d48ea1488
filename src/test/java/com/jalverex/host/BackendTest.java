package com.jalverex.host;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.jalverex.backend.BackendStandIn;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLocationManager;
import com.jalverex.sdk.internal.JalverexNotificationManager;
import com.jalverex.sdk.model.JalverexTheme;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the plugins in the Cordova host against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected BackendStandIn backend;
    protected HostActivity host;

    @Before
    public void startHostAndBackend() throws Exception {
        // Each test is a fresh app process: the SDK keeps its themes, configuration, location and push services and
        // feature switches once per process.
        Object[][] perProcess = {{JalverexTheme.class, "sRemoteTheme"}, {JalverexTheme.class, "sMergedTheme"},
                {JalverexConfigurationManager.class, "sInstance"}, {JalverexLocationManager.class, "sInstance"},
                {JalverexNotificationManager.class, "sInstance"},
                {JalverexCore.class, "devDoesNotWantLocation"}, {JalverexCore.class, "devDoesNotWantScreenshot"},
                {JalverexCore.class, "devDoesNotWantCannedQuestions"}, {JalverexCore.class, "devDoesNotWantWebRTC"}};
        for (Object[] field : perProcess) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
        }
        backend = new BackendStandIn().start();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @After
    public void stopBackend() throws InterruptedException {
        try {
            // A contact left connected would be dropped by backend.stop() and end itself later, when
            // the next test's contact already uses the SDK's shared connection: end it first.
            if (Jalverex.getContact() != null) {
                Jalverex.getContact().terminate();
                waitFor(() -> !backend.isContactConnected());
            }
            Jalverex.stop();
            idle();
        } finally {
            backend.stop();
        }
    }

    /** The plugin's start, as the page calls it, against the stand-in. */
    protected void startSdk(boolean hideButton) throws Exception {
        JSONObject params = new JSONObject().put("devMode", false).put("hideButton", hideButton)
                .put("servId", "S1").put("acctId", "A1").put("automatic", false).put("server", backend.server());
        exec("start", "start", new JSONArray().put(params.toString()));
        waitFor(() -> result("start") != null && backend.lastRequest("config") != null);
    }

    /** The SDK started and a chat started through the plugin, as the page does, until its contact is logged in. */
    protected void startChat() throws Exception {
        startSdk(true);
        exec("startChat", "startChat", new JSONArray());
        waitFor(backend::isContactConnected);
    }

    protected void exec(String action, String callbackId, JSONArray args) {
        host.exec("Jalverex", action, callbackId, args.toString());
        idle();
    }

    /** Runs what is due on the main looper (Volley and the SDK post their results there). */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper and moves its clock on until the condition holds, for at most 15 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; results " + host.results + " events " + host.events);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The last result line ("status message") for that callback id, or null. */
    protected String result(String callbackId) {
        String found = null;
        for (String line : host.results) {
            if (line.startsWith(callbackId + " ")) {
                found = line.substring(callbackId.length() + 1);
            }
        }
        return found;
    }

    /** Whether the plugins fired the document event jalverex.NAME. */
    protected boolean fired(String name) {
        for (String js : host.events) {
            if (js.contains("'jalverex." + name + "'")) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a dialog to show, and forgets it so that the next call waits for another. */
    protected AlertDialog dialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    /** Waits for the SDK to start that activity and answers its intent (others started meanwhile are passed over). */
    protected Intent started(Class<?> activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first event IQ of that type (the request element's type) the SDK sent, or null. */
    protected BackendStandIn.Received event(String type) {
        for (BackendStandIn.Received r : backend.events()) {
            if (type.equals(r.eventType())) {
                return r;
            }
        }
        return null;
    }
}
