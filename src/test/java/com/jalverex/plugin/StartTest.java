package com.jalverex.plugin;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalverex.host.BackendTest;
import com.jalverex.sdk.internal.view.JalverexSideTab;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/** Start and stop, the side tab shown, web lead, call back now and survey, the tokens, and the remote look. */
public class StartTest extends BackendTest {

    /**
     * Only direct children of the activity's content frame are searched; the result is null while
     * the tab isn't shown.
     */
    private JalverexSideTab sideTab() {
        ViewGroup content = host.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof JalverexSideTab) {
                return (JalverexSideTab) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startFetchesConfigPollsAgentsAndStops() throws Exception {
        // With one agent available, the state poll reports availability and agentAvailable fires.
        backend.setAvailableAgents(1);
        startSdk(true);
        assertEquals("OK \"Jalverex started successfully - server: " + backend.server() + "\"", result("start"));
        assertTrue(fired("sdkStarted"));
        // The config path carries the account id A1 and the service id S1 that startSdk uses.
        assertTrue(backend.lastRequest("config").path.contains("/a/A1/api/mobile/S1/"));
        waitFor(() -> fired("agentAvailable"));
        assertNotNull(backend.lastRequest("state"));

        exec("stopJalverex", "stop", new JSONArray());
        waitFor(() -> fired("sdkStopped"));
    }

    @Test
    public void startNeedsBothIdsAndDeveloperModeShowsInTheUserAgent() throws Exception {
        // These are the same options startSdk would use, except for an empty service id, so the
        // start is refused.
        JSONObject params = new JSONObject().put("devMode", false).put("hideButton", true)
                .put("servId", "").put("acctId", "A1").put("automatic", false).put("server", backend.server());
        exec("start", "bad", new JSONArray().put(params.toString()));
        assertEquals("Error \"Failed to init jalverex. Verify account id and\\/or service id\"", result("bad"));

        startSdk(true);
        // Developer mode is off at first, so the user agent lacks the /dev suffix. After
        // setDeveloperMode, the next request (here a log) carries it.
        assertFalse(backend.lastRequest("config").header("user-agent").endsWith("/dev"));
        exec("setDeveloperMode", "dev", new JSONArray().put(true));
        exec("notifyCustomEngagementButtonHidden", "hidden", new JSONArray());
        waitFor(() -> backend.lastRequest("log") != null);
        // The custom button being hidden is logged as ev 0; being shown is logged as ev 1, as the
        // last test checks.
        assertEquals("0", backend.lastRequest("log").param("ev"));
        assertTrue(backend.lastRequest("log").header("user-agent").endsWith("/dev"));
    }

    @Test
    public void sideTabShowsWithAgentsInTheRemoteLookAndHides() throws Exception {
        backend.setAvailableAgents(1);
        // The remote theme value sets the tab background, which is checked below as opaque
        // 0xFF123456.
        backend.putTheme("sidetab_background_color", "#123456");
        // The SDK looks remote strings up under the full locale name (en_US), with no fallback.
        backend.putString(host.getResources().getConfiguration().locale.toString(), "sidetab_text", "Talk to us");
        startSdk(false);
        waitFor(() -> sideTab() != null);
        assertNotNull(findText(sideTab(), "Talk to us"));
        assertEquals(0xFF123456, ((GradientDrawable) sideTab().getBackground()).getColor().getDefaultColor());
        // Hiding removes the tab from the view tree. Once the side button is blocked,
        // showChatButton no longer brings it back.
        exec("hideChatButton", "hide", new JSONArray());
        assertNull(sideTab());
        exec("setBlockSideButton", "block", new JSONArray().put("true"));
        exec("showChatButton", "show", new JSONArray());
        assertNull(sideTab());

        exec("notifyCustomEngagementButtonShown", "shown", new JSONArray());
        waitFor(() -> backend.lastRequest("log") != null);
        assertEquals("1", backend.lastRequest("log").param("ev"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * if there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void webLeadCallBackNowAndSurveyPostToTheBackend() throws Exception {
        // a contact colour the page sets before the first start
        exec("setContactColor", "cc", new JSONArray().put("JalverexContactColorGreen"));
        startSdk(true);
        exec("startWebLead", "lead", new JSONArray().put("ann@example.com"));
        waitFor(() -> result("lead") != null);
        assertTrue(result("lead"), result("lead").startsWith("OK"));
        // The lead carries the type, the e-mail as uri and the contact colour. The colour is
        // itself a JSON string holding the name set before start.
        JSONObject lead = backend.lastRequest("new_contact").json();
        assertEquals("weblead", lead.getString("type"));
        assertEquals("ann@example.com", lead.getString("uri"));
        assertEquals("green", new JSONObject(lead.getString("contact_color")).getString("color"));
        assertTrue(fired("createNewContactDidSucceed"));

        exec("createCallBackNow", "cbn", new JSONArray().put("+3912345"));
        waitFor(() -> result("cbn") != null);
        assertTrue(result("cbn").startsWith("OK"));
        // Call-back-now reuses new_contact, with type cbn and the phone number as uri.
        assertEquals("cbn", backend.lastRequest("new_contact").json().getString("type"));
        assertEquals("+3912345", backend.lastRequest("new_contact").json().getString("uri"));

        String survey = "{\"name\":\"survey\",\"desc\":\"How was it\",\"data\":[{\"name\":\"score\",\"desc\":\"Score\",\"value\":\"5\",\"type\":\"number\"}]}";
        // storeSurvey takes the contact id and the form, and the form is posted as a string under
        // data.
        exec("storeSurvey", "survey", new JSONArray().put("C42").put(survey));
        waitFor(() -> result("survey") != null);
        assertEquals("OK \"Survey set\"", result("survey"));
        JSONObject stored = backend.lastRequest("storeSurvey").json();
        assertEquals("C42", stored.getString("cid"));
        assertTrue(stored.getString("data").contains("How was it"));

        // Once the backend refuses, the same survey call replies with an error.
        backend.setRefusing(true);
        exec("storeSurvey", "refused", new JSONArray().put("C42").put(survey));
        waitFor(() -> result("refused") != null);
        assertTrue(result("refused").startsWith("Error"));
    }

    @Test
    public void visitorTokensComeFromTheBackendAfterStart() throws Exception {
        // Before start no tokens are known and no contact exists, so all three calls fail at once.
        exec("getVVCU", "u0", new JSONArray());
        exec("getVVCT", "t0", new JSONArray());
        exec("getContact", "c0", new JSONArray());
        assertEquals("Error \"VVCU is not received\"", result("u0"));
        assertEquals("Error \"VVCT is not received\"", result("t0"));
        assertEquals("Error \"Unable to get a contact\"", result("c0"));

        startSdk(true);
        exec("getVVCU", "u1", new JSONArray());
        exec("getVVCT", "t1", new JSONArray());
        // After start, each token returned equals the x-vvc-u or x-vvc-t header that was sent with
        // the config request.
        assertEquals("OK \"" + backend.lastRequest("config").header("x-vvc-u") + "\"", result("u1"));
        assertEquals("OK \"" + backend.lastRequest("config").header("x-vvc-t") + "\"", result("t1"));
        // The API manager the call before start made has no request queue; the started SDK reaches the backend.
        exec("startChat", "chat", new JSONArray());
        waitFor(backend::isContactConnected);
    }
}
