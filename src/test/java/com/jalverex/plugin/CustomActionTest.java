/*
 * Checks custom actions in both directions: after bindAction, an action the backend sends reaches
 * the page as a receiveCustomAction event carrying its name and data, and sendCustomAction
 * delivers an action to the backend as a custom event whose code is the action name.
 */
package com.jalverex.plugin;

import com.jalverex.backend.BackendStandIn;
import com.jalverex.host.BackendTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Custom actions both ways. */
public class CustomActionTest extends BackendTest {

    @Test
    public void boundActionReachesThePageAndSentActionReachesTheAgent() throws Exception {
        startChat();
        exec("bindAction", "b", new JSONArray().put("openCart"));
        assertEquals("OK \"Bound a custom action with the 'jalverex.receiveCustomAction' event\"", result("b"));
        // An empty action name is refused with an error.
        exec("bindAction", "b0", new JSONArray().put(""));
        assertEquals("Error \"actionName must be specified.\"", result("b0"));

        backend.sendCustomAction("openCart", new JSONObject().put("sku", "A7"));
        waitFor(() -> fired("receiveCustomAction"));
        String js = host.events.stream().filter(e -> e.contains("receiveCustomAction")).findFirst().get();
        assertTrue(js, js.contains("\"actionName\":\"openCart\"") && js.contains("\"actionData\":{\"sku\":\"A7\"}"));

        exec("sendCustomAction", "s", new JSONArray().put(new JSONObject().put("id", "act1").put("actionName", "showPage")
                .put("json", new JSONObject()).put("data", new JSONObject().put("page", 2).put("note", "<b>Fish &amp; Chips</b>")).toString()));
        assertEquals("OK \"JalverexContact sent custom action.\"", result("s"));
        // Without json and data the action cannot be parsed, so it answers with a JSON error and
        // only act1 reaches the backend.
        exec("sendCustomAction", "s0", new JSONArray().put(new JSONObject().put("id", "act0").put("actionName", "showPage").toString()));
        assertTrue(result("s0"), result("s0").startsWith("Error \"JSON error"));
        waitFor(() -> backend.events().stream().anyMatch(r -> "showPage".equals(r.eventCode())));
        BackendStandIn.Received sent = backend.events().stream().filter(r -> "showPage".equals(r.eventCode())).findFirst().get();
        assertEquals("custom", sent.eventType());
        assertEquals("act1", sent.id);
        assertEquals(2, ((JSONObject) sent.eventData()).getInt("page"));
        // The HTML entity in the note arrives unchanged, not decoded.
        assertEquals("<b>Fish &amp; Chips</b>", ((JSONObject) sent.eventData()).getString("note"));
    }
}
