package com.jalverex.host;

import android.content.Intent;
import android.os.Looper;

import com.jalverex.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: starts the backend stand-in (host.agents agents available, 1 unless given), runs the host
 * app and makes the calls given in the system property host.calls, one per line or separated by ';;',
 * each "Service.action JSON-array-of-args", where ${server} stands for the stand-in's address. Not
 * named like a test, so `mvn test` leaves it out; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn().start();
        backend.setAvailableAgents(Integer.getInteger("host.agents", 1));
        System.out.println("[backend] stand-in at " + backend.server() + " (XMPP on 5222)");
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        System.out.println("[host] started; plugins from res/xml/config.xml");
        String calls = System.getProperty("host.calls", "").replace("${server}", backend.server());
        int id = 0;
        for (String call : calls.split(";;|\n")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            int dot = call.indexOf('.');
            int space = call.indexOf(' ');
            String service = call.substring(0, dot);
            String action = space < 0 ? call.substring(dot + 1) : call.substring(dot + 1, space);
            String args = space < 0 ? "[]" : call.substring(space + 1).trim();
            String callbackId = service + ++id;
            System.out.println("[call] " + callbackId + " " + service + "." + action + " " + args);
            host.exec(service, action, callbackId, args);
            shadowOf(Looper.getMainLooper()).idle();
            printStarted();
        }
        // Lets network answers (delivered on the main looper) arrive before the host stops.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            printStarted();
            Thread.sleep(50);
        }
        backend.stop();
    }

    /** The activities started since, through the host activity or the application (the SDK starts its screens there). */
    private static void printStarted() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[started] " + started.getComponent().getClassName() + " " + started.getExtras());
        }
    }
}
