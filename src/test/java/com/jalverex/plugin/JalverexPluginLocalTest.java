/*
 * Drives the plugin through HostActivity.exec and reads the reply that the host appends to its
 * results list. Each call passes a service name, an action, a callback id and a JSON-array
 * argument string. Each reply is formatted as "<callbackId> <status> <JSON payload>". Each test
 * builds a fresh Robolectric activity and starts no backend. Where the reply alone doesn't show
 * the effect, the test reads the SDK's static state directly.
 */
package com.jalverex.plugin;

import com.jalverex.host.HostActivity;
import com.jalverex.sdk.Jalverex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Look and pre-chat data: plugin calls that need no backend. */
@RunWith(RobolectricTestRunner.class)
public class JalverexPluginLocalTest {

    /**
     * Robolectric's setup creates, starts and resumes the activity, so each test gets its own
     * host.
     */
    private HostActivity host() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * The reply to the latest exec; it throws if nothing has been recorded yet.
     */
    private static String last(HostActivity host) {
        return host.results.get(host.results.size() - 1);
    }

    @Test
    public void themeIsSetAndReadBackAndContactColorsAreChecked() throws Exception {
        HostActivity host = host();
        // The theme is static, so clearing it first makes the getTheme failure independent of
        // earlier tests in the same run.
        Jalverex.setTheme(null);
        host.exec("Jalverex", "getTheme", "t0", "[]");
        assertEquals("t0 Error \"Unable to get a theme\"", last(host));

        // The theme travels as a JSON string inside the argument array, hence the escaped quotes.
        host.exec("Jalverex", "setTheme", "t2", new JSONArray().put(
                "{\"sideButtonBackgroundColor\":\"#FF0000\",\"sideButtonSide\":3,\"chatLoaderTextColor\":\"#00FF00\"}").toString());
        assertEquals("t2 OK \"Jalverex theme set.\"", last(host));
        host.exec("Jalverex", "getTheme", "t3", "[]");
        // The payload after "t3 OK " is the theme as a JSON object. The hex colours are
        // upper-cased so the comparison doesn't depend on the case the SDK writes.
        JSONObject theme = new JSONObject(last(host).substring("t3 OK ".length()));
        assertEquals("#FF0000", theme.getString("sideButtonBackgroundColor").toUpperCase());
        assertEquals(3, theme.getInt("sideButtonSide"));
        assertEquals("#00FF00", theme.getString("chatLoaderTextColor").toUpperCase());

        // The named constant is reported as "blue", while a bare colour name such as "pink" is
        // refused.
        host.exec("Jalverex", "setContactColor", "c1", "[\"JalverexContactColorBlue\"]");
        assertEquals("c1 OK \"Color set successfully: blue\"", last(host));
        host.exec("Jalverex", "setContactColor", "c2", "[\"pink\"]");
        assertEquals("c2 Error \"Parameter color must be specified\"", last(host));
    }

    @Test
    public void dataCollectionIsSetRejectedWhenMalformedAndCleared() throws Exception {
        HostActivity host = host();
        // The form has two fields. The nickname field's value becomes the SDK nickname, and the
        // hidden mail field still appears in the JSON representation.
        String form = "{\"name\":\"contact\",\"desc\":\"About you\",\"data\":["
                + "{\"name\":\"nick\",\"desc\":\"Nickname\",\"value\":\"Ann\",\"type\":\"nickname\"},"
                + "{\"name\":\"mail\",\"desc\":\"E-mail\",\"value\":\"ann@example.com\",\"type\":\"email\",\"visible\":false}]}";
        host.exec("Jalverex", "setDataCollection", "d1", new JSONArray().put(form).toString());
        assertEquals("d1 OK \"DataCollection set\"", last(host));
        JSONArray forms = Jalverex.getDataCollection().jsonRepresentation();
        assertEquals(1, forms.length());
        String text = forms.toString();
        assertTrue(text, text.contains("\"Ann\"") && text.contains("ann@example.com") && text.contains("About you"));
        assertEquals("Ann", Jalverex.getDataCollection().getNickname());

        // A truncated JSON string is refused as malformed and does not clear the stored form.
        host.exec("Jalverex", "setDataCollection", "d2", "[\"{\\\"name\\\":\\\"x\\\"\"]");
        assertEquals("d2 Error \"malformed DataCollection\"", last(host));

        // An empty string clears the stored form instead of failing to parse.
        host.exec("Jalverex", "setDataCollection", "d3", "[\"\"]");
        assertEquals("d3 OK \"DataCollection cleared\"", last(host));
        assertNull(Jalverex.getDataCollection());
    }
}
