package com.jalverex.plugin;

import com.jalverex.backend.BackendStandIn;
import com.jalverex.host.BackendTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

/** The feature switches refuse the agent's requests and show in the Capabilities sent. */
public class FeatureSwitchTest extends BackendTest {

    @Test
    public void disabledFeaturesAreRefusedAndLeftOutOfTheCapabilities() throws Exception {
        for (String feature : new String[]{"Location", "Screenshot", "CannedQuestion", "AudioVideo"}) {
            exec("disable" + feature + "Feature", feature, new JSONArray());
            assertTrue(result(feature), result(feature).startsWith("OK "));
        }
        startChat();
        exec("bindAction", "b", new JSONArray().put("ping"));
        waitFor(() -> capabilities() != null);
        JSONObject media = capabilities().getJSONObject("Media");
        JSONObject sharing = media.getJSONObject("Sharing");
        assertFalse(sharing.getBoolean("GeoLocation"));
        assertFalse(sharing.getBoolean("Cobrowsing"));
        assertFalse(sharing.getBoolean("Questions"));
        assertFalse(media.has("Voice") || media.has("Video"));

        backend.sendEvent("geo", new JSONObject());
        backend.sendEvent("screenshot", new JSONObject());
        String q = backend.sendEvent("question", new JSONObject().put("label", "Your order?"));
        backend.sendCustomAction("ping", new JSONObject());
        // The question is acknowledged before it is refused; the action comes after all three.
        waitFor(() -> fired("receiveCustomAction") && backend.received().stream().anyMatch(r -> q.equals(r.id)));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (BackendStandIn.Received r : backend.events()) {
            assertFalse(r.xml, r.eventType().matches("geo|screenshot|answer"));
        }
    }

    /** The switches are static: switch them back on for the tests that follow. */
    /** The payload of the SDK's Capabilities request, or null before it is sent. */
    private JSONObject capabilities() {
        for (BackendStandIn.Received r : backend.events()) {
            if ("vvcreq".equals(r.eventCode()) && "Capabilities".equals(((JSONArray) r.eventData()).optString(1))) {
                return ((JSONArray) r.eventData()).optJSONObject(2);
            }
        }
        return null;
    }
}
