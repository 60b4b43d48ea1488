package com.jalverex.plugin;

import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;

import com.jalverex.host.BackendTest;
import com.jalverex.host.HostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

/** The app going to the background sends the background event and disconnects; coming back reconnects. */
public class AppLifecycleTest extends BackendTest {

    @Test
    public void backgroundDisconnectsAndForegroundReconnects() throws Exception {
        // What the device does at app start with the manifest's provider; then the page's activity.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<HostActivity> page = Robolectric.buildActivity(HostActivity.class).setup();
        host = page.get();
        startChat();

        page.pause().stop();
        waitFor(() -> event("background") != null && !backend.isContactConnected());

        page.start().resume();
        waitFor(backend::isContactConnected);
    }
}
