package com.jalverex.plugin;

import com.jalverex.host.BackendTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** J1: start and stop the SDK against the backend stand-in. */
public class StartTest extends BackendTest {

    @Test
    public void startFetchesConfigPollsAgentsAndStops() throws Exception {
        backend.setAvailableAgents(1);
        startSdk(true);
        assertEquals("OK \"Jalverex started successfully - server: " + backend.server() + "\"", result("start"));
        assertTrue(fired("sdkStarted"));
        assertTrue(backend.lastRequest("config").path.contains("/a/A1/api/mobile/S1/"));
        waitFor(() -> fired("agentAvailable"));
        assertNotNull(backend.lastRequest("state"));

        exec("stopJalverex", "stop", new JSONArray());
        waitFor(() -> fired("sdkStopped"));
    }
}
