package com.jalverex.plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalverex.backend.BackendStandIn;
import com.jalverex.host.BackendTest;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.permissions.JalverexPermissionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The agent's requests (question, geo, screenshot, transfer) and notifyNewPage. */
public class AgentRequestTest extends BackendTest {

    @Test
    public void questionGeoAndScreenshotAreAnsweredAfterConsent() throws Exception {
        // A GPS fix is made the last known location, so the geo answer has coordinates to report;
        // its 45.07 and 7.69 are checked to within 1e-9.
        Application app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.69);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startChat();

        // sendEvent returns the id of the request it sent, which the answer must carry; the
        // question has one editable text field named order.
        String q = backend.sendEvent("question", new JSONObject().put("label", "Your order?").put("data", new JSONArray()
                .put(new JSONObject().put("name", "order").put("type", "text").put("desc", "Order number").put("edit", true))));
        AlertDialog dialog = dialog();
        assertEquals("Your order?", shadowOf(dialog).getMessage().toString());
        // The dialog's custom view is a LinearLayout, and its first child is taken as the text
        // field for the question's only field.
        EditText field = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        field.setText("A-17");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> event("answer") != null);
        BackendStandIn.Received answer = event("answer");
        assertEquals(q, answer.id);
        String data = answer.eventData().toString();
        // The answer data must hold the field's name, the typed value and a true value.
        assertTrue(data, data.contains("\"name\":\"order\"") && data.contains("\"value\":\"A-17\"") && data.contains("\"value\":true"));

        String geo = backend.sendEvent("geo", new JSONObject());
        // Accepting the geo dialog starts the permission screen for fine location only; the
        // permission is granted before that screen is set up.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent ask = started(JalverexPermissionActivity.class);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, (String[]) ask.getSerializableExtra("JalverexPermissionExtrasPermissions"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(JalverexPermissionActivity.class, ask).setup();
        waitFor(() -> event("geo") != null);
        BackendStandIn.Received located = event("geo");
        assertEquals(geo, located.id);
        // The geo answer is sent as a result-type event, with the latitude and longitude in its
        // data.
        assertEquals("result", located.type);
        assertEquals(45.07, ((JSONObject) located.eventData()).getDouble("latitude"), 1e-9);
        assertEquals(7.69, ((JSONObject) located.eventData()).getDouble("longitude"), 1e-9);

        String shot = backend.sendEvent("screenshot", new JSONObject());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> event("screenshot") != null);
        assertEquals(shot, event("screenshot").id);
        // The screenshot comes back as a base64 JPEG data URL.
        assertTrue(((JSONObject) event("screenshot").eventData()).getString("url").startsWith("data:image/jpeg;base64,"));

        exec("notifyNewPage", "p", new JSONArray());
        // result() drops the callback id and its space, leaving the status and the message.
        assertEquals("OK \"New page\"", result("p"));
    }

    @Test
    public void afterATransferTheChatScreenLogsInAgainWithTheNewId() throws Exception {
        startChat();
        // The chat screen is built from the intent the SDK started it with, so it is running when
        // the contact is dropped.
        Robolectric.buildActivity(JalverexChatActivity.class, started(JalverexChatActivity.class)).setup();
        String newId = backend.transferContact();
        // transferContact returns the new id; the wait ends once the SDK's contact holds it.
        waitFor(() -> newId.equals(Jalverex.getContact().contactID));
        backend.dropContact();
        // The chat screen offers to connect again; its retry logs in with the saved (new) id.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> newId.equals(backend.contactId()));
    }
}
