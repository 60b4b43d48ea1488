/*
 * Exercises the plugin's chat actions end to end against the backend: logging a contact in,
 * sending and receiving texts, agent queries, chat states, terminating in several phases, the
 * agent leaving, and starting from the side tab. Each test calls exec with an action, a result key
 * and JSON arguments, then reads result for that key or waits until fired sees an event name, and
 * checks the backend for what the SDK sent. startedChatScreen pops the next started intent, so
 * each chat-screen start can be taken only once.
 */
package com.jalverex.plugin;

import android.content.Intent;
import android.view.ViewGroup;

import com.jalverex.backend.BackendStandIn;
import com.jalverex.host.BackendTest;
import com.jalverex.host.HostActivity;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexXMPPConnection;
import com.jalverex.sdk.internal.JalverexXMPPUtils;
import com.jalverex.sdk.internal.view.JalverexSideTab;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Text chat, ending a chat and tapping the side tab, against the backend stand-in. */
public class ChatTest extends BackendTest {

    /** Answers the chat screen the SDK started, or null. */
    private Intent startedChatScreen() {
        // Removes the next started intent even when it is for another activity, and then returns
        // null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(JalverexChatActivity.class.getName()) ? intent : null;
    }

    @Test
    public void chatLogsInSendsAndReceivesTexts() throws Exception {
        // A data collection form with one nickname field, whose value becomes the contact's nick.
        String form = "{\"name\":\"contact\",\"desc\":\"About you\",\"data\":["
                + "{\"name\":\"nick\",\"desc\":\"Nickname\",\"value\":\"Ann\",\"type\":\"nickname\"}]}";
        exec("setDataCollection", "dc", new JSONArray().put(form));
        // the contact colour the app set while the SDK ran before (kept in the SDK's preferences)
        RuntimeEnvironment.getApplication().getSharedPreferences("JalverexSharedPreferences", 0).edit()
                .putString("contactColor", "blue").commit();
        // The preferences are written before the SDK starts, and the contact request below carries
        // the colour read from them.
        startSdk(true);
        exec("startChat", "chat", new JSONArray());
        waitFor(() -> backend.isContactConnected() && fired("createNewContactDidSucceed"));
        JSONObject contact = backend.lastRequest("new_contact").json();
        assertEquals("Ann", contact.getString("nick"));
        // contact_color is itself a JSON string inside the request, hence the second parse.
        assertEquals("blue", new JSONObject(contact.getString("contact_color")).getString("color"));
        assertTrue(contact.getString("data"), contact.getString("data").contains("\"Ann\""));
        // The contact user is the VVCU followed by a fixed platform name and SDK version,
        // separated by |.
        assertEquals(Jalverex.getVVCU() + "|Jalverex-Android|2.5.4", backend.contactUser());
        // The backend holds one contact, and it is the connected one.
        assertEquals(backend.contacts().keySet().iterator().next(), backend.contactId());
        assertNotNull(startedChatScreen());

        exec("sendTextMessage", "m1", new JSONArray().put("{\"messageText\":\"Hello\",\"timestamp\":1700000000000,\"isOutgoing\":true}"));
        // The second message has empty text; only one message reaches the backend, so the empty
        // one is not sent.
        exec("sendTextMessage", "m2", new JSONArray().put("{\"messageText\":\"\",\"timestamp\":1700000000000,\"isOutgoing\":true}"));
        waitFor(() -> backend.messages().size() == 1 && fired("textMessageSent"));
        assertEquals("Hello", backend.messages().get(0).raw().getString("body"));

        // Before any agent joins, getAgent answers with an error.
        exec("getAgent", "a0", new JSONArray());
        assertEquals("Error \"The agent has not joined yet.\"", result("a0"));
        backend.agentJoin("Bob", "https://example.com/bob.png", false);
        waitFor(() -> fired("receivedAgentPresence"));
        assertTrue(host.events.toString(), host.events.toString().contains("\"agentName\":\"Bob\""));
        exec("getAgent", "a", new JSONArray());
        // The OK prefix is stripped so the rest of the answer parses as JSON.
        JSONObject agent = new JSONObject(result("a").substring("OK ".length()));
        assertEquals("Bob", agent.getString("name"));
        assertEquals("https://example.com/bob.png", agent.getString("avatarURL"));

        // agentSay returns a value that the SDK's receipt XML must contain, so the wait finds the
        // receipt for this message.
        String said = backend.agentSay("Hi Ann");
        waitFor(() -> fired("receivedTextMessage"));
        waitFor(() -> backend.received().stream().anyMatch(r -> r.isReceipt() && r.xml.contains(said)));

        // A string where a boolean is expected yields a JSON error answer, while true below is
        // accepted and sends composing.
        exec("sendChatState", "cs0", new JSONArray().put("maybe"));
        assertTrue(result("cs0"), result("cs0").startsWith("Error \"JSON error"));
        exec("sendChatState", "cs", new JSONArray().put(true));
        exec("sendBackground", "bg", new JSONArray());
        // sendBackground shows up at the backend as a background event.
        waitFor(() -> backend.chatStates().contains("composing")
                && backend.events().stream().anyMatch(r -> "background".equals(r.eventType())));
        exec("getContact", "c", new JSONArray());
        JSONObject state = new JSONObject(result("c").substring("OK ".length()));
        assertTrue(state.getBoolean("isShowingChat"));
        assertFalse(state.getBoolean("isTerminated"));
        exec("setDataCollection", "dc0", new JSONArray().put(""));
    }

    /**
     * Terminate is tried with no contact, soon after createContact (reason cancel), after a
     * 20-second wait (reason close), and while a send holds the connection.
     */
    @Test
    public void terminateClosesTheChatOrClearsItBeforeLogin() throws Exception {
        startSdk(true);
        // With no contact, terminate answers with an error at once.
        exec("terminate", "t0", new JSONArray());
        assertEquals("Error \"No contact in progress\"", result("t0"));
        JSONArray chat = new JSONArray().put("{\"type\":\"chat\",\"parameters\":{}}");
        exec("createContact", "cc", chat);
        waitFor(() -> result("cc") != null);
        assertEquals("chat", backend.lastRequest("new_contact").json().getString("type"));
        assertNotNull(startedChatScreen());
        exec("terminate", "t1", new JSONArray());
        waitFor(() -> backend.lastRequest("clear") != null && fired("contactTerminated"));
        // Terminating soon after createContact clears the contact with reason cancel.
        assertEquals("cancel", backend.lastRequest("clear").param("reason"));
        exec("createContact", "cc1", chat);
        waitFor(() -> result("cc1") != null && startedChatScreen() != null);
        // waited 20 s with no dissuasion time configured
        Jalverex.getContact().startDate = new Date(System.currentTimeMillis() - 20000);
        exec("terminate", "t1b", new JSONArray());
        waitFor(() -> backend.requests("clear").size() == 2);
        assertEquals("close", backend.lastRequest("clear").param("reason"));

        // Cleared so the later check on host.events sees only this phase.
        host.events.clear();
        exec("createContact", "cc2", chat);
        waitFor(() -> result("cc2") != null);
        // connect runs apart from createContact here, and the screen is built only once the
        // contact is connected.
        exec("connect", "co", new JSONArray());
        waitFor(backend::isContactConnected);
        JalverexChatActivity screen = Robolectric.buildActivity(JalverexChatActivity.class, startedChatScreen()).setup().get();
        backend.agentJoin("Bob", null, false);
        waitFor(() -> fired("receivedAgentPresence"));
        // terminate while a send is in progress: its close goes out behind that send, and the
        // connection closing after it does not end the chat a second time
        CountDownLatch sending = new CountDownLatch(1);
        // The second argument blocks on the latch, so this send stays in progress until countDown.
        JalverexXMPPConnection.currentConnection().send(JalverexXMPPUtils.generateIsTyping(), () -> {
            try {
                sending.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        exec("terminate", "t2", new JSONArray());
        // Waits up to 1 s, in 20 ms steps, while the contact is still connected; the loop ends
        // early once the backend sees a disconnect.
        for (long end = System.currentTimeMillis() + 1000; backend.isContactConnected() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Opening the latch lets the held send, and the close behind it, go out.
        sending.countDown();
        CountDownLatch queued = new CountDownLatch(1);
        // The wait below also needs this task, handed to dispatch_async, to have run.
        JalverexUtils.dispatch_async(queued::countDown);
        waitFor(() -> queued.getCount() == 0 && !backend.isContactConnected() && fired("contactTerminated") && screen.isFinishing());
        idle();
        // Only the first close event is checked; its reason must be close.
        BackendStandIn.Received close = backend.events().stream().filter(r -> "close".equals(r.eventType())).findFirst().orElse(null);
        assertNotNull(backend.events().toString(), close);
        assertEquals("close", ((JSONObject) close.eventData()).getString("reason"));
        // Since the clear at the start of this phase, no contactTerminated event with an empty
        // payload reached the host.
        assertFalse(host.events.toString(), host.events.toString().contains("contactTerminated', {}"));
        exec("getContact", "c", new JSONArray());
        // After the end, getContact finds no contact.
        assertEquals("Error \"Unable to get a contact\"", result("c"));
    }

    /**
     * The agent leaving fires contactTerminatedByOtherPeer and a GONE presence;
     * terminateHidingView(true) then ends the contact and finishes the screen.
     */
    @Test
    public void agentLeavingEndsTheChatAndTerminateHidingViewCloses() throws Exception {
        startSdk(true);
        exec("startChat", "chat", new JSONArray());
        waitFor(() -> backend.isContactConnected() && fired("createNewContactDidSucceed"));
        JalverexChatActivity screen = Robolectric.buildActivity(JalverexChatActivity.class, startedChatScreen()).setup().get();
        backend.agentJoin("Bob", null, false);
        waitFor(() -> fired("receivedAgentPresence"));
        backend.agentLeave();
        waitFor(() -> fired("contactTerminatedByOtherPeer"));
        waitFor(() -> host.events.toString().contains("\"presenceType\":\"GONE\""));
        exec("terminateHidingView", "th", new JSONArray().put(true));
        waitFor(() -> fired("contactTerminated") && screen.isFinishing());
    }

    /**
     * With one agent available the side tab becomes the last child of the content view; tapping it
     * creates a contact and starts the chat screen.
     */
    @Test
    public void tappingTheSideTabStartsAChat() throws Exception {
        backend.setAvailableAgents(1);
        startSdk(false);
        ViewGroup content = host.findViewById(android.R.id.content);
        waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof JalverexSideTab);
        content.getChildAt(content.getChildCount() - 1).performClick();
        waitFor(() -> backend.lastRequest("new_contact") != null && fired("createNewContactDidSucceed"));
        Robolectric.buildActivity(JalverexChatActivity.class, startedChatScreen()).setup();
        waitFor(backend::isContactConnected);
    }

    @Test
    public void aChatThatFailsWithNoScreenResumedReportsTheFailure() throws Exception {
        // The host is built here so the test owns its lifecycle; page.pause below leaves no
        // resumed screen while the chat fails.
        ActivityController<HostActivity> page = Robolectric.buildActivity(HostActivity.class).setup();
        host = page.get();
        backend.setAvailableAgents(1);
        startSdk(false);
        ViewGroup content = host.findViewById(android.R.id.content);
        waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof JalverexSideTab);
        // Refusing makes contact creation fail; createNewContactDidFail must still fire though the
        // host is paused.
        backend.setRefusing(true);
        content.getChildAt(content.getChildCount() - 1).performClick();
        page.pause();
        waitFor(() -> fired("createNewContactDidFail"));
    }
}
