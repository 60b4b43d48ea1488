/*
 * Drives audio and video calls end to end: each test starts the SDK through the BackendTest
 * helpers, plays an agent with AgentWebRTC over the backend, and clicks the SDK's screens, dialogs
 * and widgets while waitFor polls for the outcome. Permission prompts are answered by building the
 * JalverexPermissionActivity from the intent the SDK started and feeding it a result. Chat screens
 * are built the same way and recorded in screens, so leaveScreens can take them down after each
 * test. What the SDK sent is read back from the backend's "vvcreq" events, each an [id, type,
 * payload] array, and lastMediaOffer picks the payload of the newest MediaOffer among them.
 */
package com.jalverex.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.jalverex.backend.AgentWebRTC;
import com.jalverex.backend.BackendStandIn;
import com.jalverex.host.BackendTest;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexVideoSurface;
import com.jalverex.sdk.internal.JalverexWebRTCManager;
import com.jalverex.sdk.internal.permissions.JalverexPermissionActivity;
import com.jalverex.sdk.internal.view.JalverexSideTab;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.webrtc.PeerConnection.SignalingState.STABLE;

/** Audio and video calls, the SDK's signalling against the stand-in's agent and its WebRTC side. */
public class CallTest extends BackendTest {
    /**
     * Holds every chat screen openChat builds, in build order, for leaveScreens to walk after each
     * test; JUnit makes a new test instance per test method, so the list starts empty each time.
     */
    private final List<ActivityController<JalverexChatActivity>> screens = new ArrayList<>();

    /**
     * The chat screens are left before the SDK stops: stopping it under an open screen throws
     * (its next layout reads a null context; under a landscape video call setupInputArea reads a
     * null contact core).
     */
    @After
    public void leaveScreens() {
        // Each screen goes through pause, stop and destroy in that order, the lifecycle order for
        // an activity that was set up and resumed.
        for (ActivityController<JalverexChatActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Runs once after the loop, so work the destroyed screens posted runs inside this method
        // rather than later.
        idle();
    }

    /**
     * Three startVideoChat calls in a row: permissions refused, a permission request interrupted,
     * and permissions granted; only the third reaches the agent, and that call then ends from the
     * floating widget's close button.
     */
    @Test
    public void startVideoChatCallsTheAgentShowsTheWidgetAndItsCloseEndsTheContact() throws Exception {
        // The agent is wired to the backend before the SDK starts; later checks ask it for its
        // signaling state and for the tracks it receives from the contact.
        AgentWebRTC agent = new AgentWebRTC(backend);
        backend.setAvailableAgents(1);
        startSdk(true);

        // The second argument is the key under which result later reads the plugin's answer, here
        // "refused".
        exec("startVideoChat", "refused", new JSONArray());
        // Both camera and microphone are denied; the answer arrives asynchronously, so the assert
        // waits for the result first.
        answerPermissions(false);
        waitFor(() -> result("refused") != null);
        assertEquals("Error \"Failed to create video chat. Don't have permissions\"", result("refused"));

        // an interrupted request delivers empty arrays
        exec("startVideoChat", "cancelled", new JSONArray());
        // Built by hand rather than with answerPermissions, because that helper passes the
        // requested names with one result each, while here both arrays have length zero.
        ActivityController<JalverexPermissionActivity> asking = Robolectric.buildActivity(JalverexPermissionActivity.class,
                nextStarted(JalverexPermissionActivity.class)).setup();
        asking.get().onRequestPermissionsResult(shadowOf(asking.get()).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        asking.pause().stop().destroy();
        // Resuming the host matches what answerPermissions does after its own permission activity
        // is destroyed.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        waitFor(() -> result("cancelled") != null);
        assertEquals("Error \"Failed to create video chat. Don't have permissions\"", result("cancelled"));

        exec("startVideoChat", "video", new JSONArray());
        answerPermissions(true);
        // After the grant the SDK connects a contact; the agent has to join before the plugin
        // reports success, so the result is awaited only after agentJoin.
        waitFor(backend::isContactConnected);
        backend.agentJoin("Ann", null, false);
        waitFor(() -> result("video") != null);
        assertEquals("OK \"Contact created successfully. Video chat created successfully \"", result("video"));
        assertTrue(fired("createNewContactDidSucceed"));
        // The webrtc request carries the id of the contact just created as its cid parameter.
        assertEquals(backend.contactId(), backend.lastRequest("webrtc").param("cid"));
        String session = backend.webrtcSessionIds().get(0);
        // Keeps only the type at index 1 of each sent [id, type, payload], in send order, so
        // indexOf gives the first position of each type.
        List<String> sent = sentRequests().stream().map(r -> r.optString(1)).collect(Collectors.toList());
        // Checks send order: the WebRTC request first, then the MediaOffer, then a request whose
        // type is the first WebRTC session id.
        assertTrue(sent.indexOf("WebRTC") < sent.indexOf("MediaOffer") && sent.indexOf("MediaOffer") < sent.indexOf(session));
        // rx "required" on Video means the contact asks to receive the agent's video.
        assertEquals("required", lastMediaOffer().getJSONObject("Video").getString("rx"));
        // STABLE is the WebRTC signaling state once an offer and its answer have both been applied
        // on the agent's peer connection.
        waitFor(() -> agent.signalingState(session) == STABLE && agent.contactTracks().contains("audio"));

        // The chat is not shown: the floating widget shows the agent's video.
        waitFor(() -> host.findViewById(R.id.floating_video_view) != null
                && ((JalverexVideoSurface) host.findViewById(R.id.floating_video_view).findViewById(R.id.jalverex_view_surface)).hasRenderedFirstFrame());
        // Closing the widget ends both the call and the contact: the manager goes inactive, the
        // widget is removed, getContact returns null and the backend sees the contact disconnect.
        host.findViewById(R.id.floating_close_btn).performClick();
        waitFor(() -> !JalverexWebRTCManager.manager().isActive() && host.findViewById(R.id.floating_close_btn) == null);
        assertNull(Jalverex.getContact());
        waitFor(() -> !backend.isContactConnected());
    }

    /**
     * A chat screen whose agent offers voice and video: the portrait mic button toggles an
     * audio-only call, and the camera button then starts sending video.
     */
    @Test
    public void screenMicStartsAndEndsAnAudioCallAndCameraTurnsVideoOn() throws Exception {
        AgentWebRTC agent = new AgentWebRTC(backend);
        // true, true marks both voice and video as available in the agent's capabilities.
        JalverexChatActivity chat = chatWithAgent(true, true).get();

        chat.findViewById(R.id.buttonMikePortrait).performClick();
        waitFor(() -> JalverexWebRTCManager.manager().isActive() && agent.contactTracks().contains("audio"));
        // The audio call's offer sends voice (tx required) and neither sends nor receives video.
        assertEquals("required", lastMediaOffer().getJSONObject("Voice").getString("tx"));
        assertEquals("off", lastMediaOffer().getJSONObject("Video").getString("tx"));
        assertEquals("off", lastMediaOffer().getJSONObject("Video").getString("rx"));
        assertFalse(agent.contactTracks().contains("video"));

        // A second tap on the same mic button ends the call; the offer sent with it turns voice tx
        // off.
        chat.findViewById(R.id.buttonMikePortrait).performClick();
        waitFor(() -> !JalverexWebRTCManager.manager().isActive());
        assertEquals("off", lastMediaOffer().getJSONObject("Voice").getString("tx"));

        // isLocalVideoEnabled together with a video track arriving at the agent shows the camera
        // is on, and the newest offer now sends video.
        chat.findViewById(R.id.buttonVideoPortrait).performClick();
        waitFor(() -> JalverexWebRTCManager.manager().isLocalVideoEnabled() && agent.contactTracks().contains("video"));
        assertEquals("required", lastMediaOffer().getJSONObject("Video").getString("tx"));
    }

    /**
     * The agent offers a call twice, the first declined in the dialog and the second accepted;
     * between them a call started from the screen fails while the backend refuses. Turning to
     * landscape then shows the remote video full screen.
     */
    @Test
    public void agentStartedCallIsRefusedOrAcceptedAndShownFullScreenInLandscape() throws Exception {
        AgentWebRTC agent = new AgentWebRTC(backend);
        // Voice available, video not; that flag is what later hides the full-screen camera button.
        ActivityController<JalverexChatActivity> screen = chatWithAgent(true, false);
        // A full two-way voice and video offer; org.json accepts the unquoted keys and
        // single-quoted strings.
        JSONObject video = new JSONObject("{Voice:{tx:'required',rx:'required'},Video:{tx:'required',rx:'required'}}");

        // The id of this first session is not kept; only the second session, opened later, is used
        // for an SDP offer.
        agent.openSession();
        String refused = backend.sendProtocolRequest("MediaOffer", video);
        // null, since no dialog has been shown yet in this test, so any showing dialog is the
        // incoming-call one; the negative button declines.
        incomingCallDialog(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> backend.protocolResponse(refused) != null);
        // Index 2 of the response holds the media answer; after a decline every tx and rx flag in
        // it is false.
        JSONObject off = backend.protocolResponse(refused).getJSONObject(2);
        assertFalse(off.getJSONObject("Video").getBoolean("tx") || off.getJSONObject("Video").getBoolean("rx")
                || off.getJSONObject("Voice").getBoolean("tx") || off.getJSONObject("Voice").getBoolean("rx"));

        // a call the screen starts while no token can be had leaves no session behind for the next one
        backend.setRefusing(true);
        screen.get().findViewById(R.id.buttonMikePortrait).performClick();
        // The wait ends once an offer has been sent and a webrtc request has reached the backend,
        // which is refusing.
        waitFor(() -> lastMediaOffer() != null && !backend.requests("webrtc").isEmpty());
        // A fixed 300 ms pause and idle let the refused request and its main-thread callbacks
        // finish before the backend is allowed to answer again.
        Thread.sleep(300);
        idle();
        backend.setRefusing(false);

        // the contact is asked for its camera without its microphone
        String session = agent.openSession();
        String accepted = backend.sendProtocolRequest("MediaOffer", new JSONObject("{Voice:{tx:'off',rx:'required'},Video:{tx:'required',rx:'required'}}"));
        // The earlier dialog is passed so the wait skips it and returns only a new one; the
        // positive button accepts.
        incomingCallDialog(ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.protocolResponse(accepted) != null);
        JSONObject media = backend.protocolResponse(accepted).getJSONObject(2);
        // The accepted answer both sends and receives video, matching what the agent asked for.
        assertTrue(media.getJSONObject("Video").getBoolean("tx") && media.getJSONObject("Video").getBoolean("rx"));
        // With the media agreed, the agent sends an SDP offer; the SDK's reply to that request
        // must be of type answer, and the agent's connection must reach STABLE.
        String sdp = agent.offer(session, media);
        waitFor(() -> backend.protocolResponse(sdp) != null && agent.signalingState(session) == STABLE);
        assertEquals("answer", backend.protocolResponse(sdp).getJSONObject(2).getString("type"));
        // Tracks follow the second offer: voice rx was off for the agent, so the contact sends
        // video but no audio.
        assertTrue(agent.contactTracks().contains("video"));
        assertFalse(agent.contactTracks().contains("audio"));

        // Turned to landscape: the call full screen; the agent can do voice, not video.
        RuntimeEnvironment.setQualifiers("+land");
        // +land adds the landscape qualifier to the current ones; get is read after
        // configurationChange, since the activity may have been recreated for the new
        // configuration.
        JalverexChatActivity chat = screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).get();
        // hasRenderedFirstFrame keeps the wait going until a frame from the agent's track has
        // actually been drawn, not just until the view exists.
        waitFor(() -> chat.findViewById(R.id.fullscreenRemoteView) != null
                && ((JalverexVideoSurface) chat.findViewById(R.id.fullscreenRemoteView).findViewById(R.id.jalverex_view_surface)).hasRenderedFirstFrame());
        // The mic shows because voice was marked available; the camera is gone because
        // chatWithAgent(true, false) marked video unavailable.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.fullscreenMikeButton).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.fullscreenCameraButton).getVisibility());
    }

    /**
     * With autoStart set to video in the service config, a tap on the side tab goes straight to a
     * video call.
     */
    @Test
    public void sideTabStartsAVideoChatWhenTheServiceAutoStartsVideo() throws Exception {
        // Constructed only for its effect on the backend; no reference is kept.
        new AgentWebRTC(backend);
        // Granted up front so no permission activity has to be answered; this test has no step
        // that would answer one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        backend.putConfig("autoStart", "video");
        backend.putConfig("video", true);
        backend.setAvailableAgents(1);
        startSdk(false);
        // A one-element array lets the lambda store the tab it found, since a lambda can only
        // capture effectively final locals.
        View[] tab = new View[1];
        // find looks only at direct children of the content view.
        waitFor(() -> (tab[0] = find((ViewGroup) host.findViewById(android.R.id.content), JalverexSideTab.class)) != null);

        tab[0].performClick();
        waitFor(backend::isContactConnected);
        backend.agentJoin("Ann", null, false);
        // The manager being active after the agent joins, with an offer that asks to receive
        // video, shows the call was a video one.
        waitFor(() -> JalverexWebRTCManager.manager().isActive());
        assertEquals("required", lastMediaOffer().getJSONObject("Video").getString("rx"));
    }

    /** Started SDK, a chat with an agent whose capabilities say voice/video are available, and its chat screen. */
    private ActivityController<JalverexChatActivity> chatWithAgent(boolean voice, boolean video) throws Exception {
        // Chat uses the Native engine, and voice and video use WebRTC; MediaAvailability gets the
        // two flags, concatenated as the literals true or false.
        backend.setAgentCapabilities(new JSONObject("{Media:{Chat:{Engines:{Native:true}},Voice:{Engines:{WebRTC:true}},"
                + "Video:{Engines:{WebRTC:true}}},MediaAvailability:{Voice:" + voice + ",Video:" + video + "}}"));
        // With camera and microphone granted beforehand, a call started from the screen never
        // opens the permission activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        backend.setAvailableAgents(1);
        startSdk(true);
        // startChat, not startVideoChat: any call is started later, from the chat screen or by the
        // agent.
        exec("startChat", "chat", new JSONArray());
        waitFor(backend::isContactConnected);
        backend.agentJoin("Ann", null, false);
        // openChat picks up the chat-screen intent the SDK started for startChat.
        return openChat();
    }

    /** The chat screen from the intent the SDK started. */
    private ActivityController<JalverexChatActivity> openChat() throws InterruptedException {
        // setup takes the screen through create, start and resume; it is then recorded for
        // leaveScreens.
        ActivityController<JalverexChatActivity> chat = Robolectric.buildActivity(JalverexChatActivity.class, nextStarted(JalverexChatActivity.class)).setup();
        screens.add(chat);
        // Lets the screen's posted work run before callers click on it.
        idle();
        return chat;
    }

    /**
     * Polls the started-activity queue until the intent for the given class comes out; each poll
     * removes one intent, so intents for other activities started meanwhile are discarded.
     */
    private Intent nextStarted(Class<? extends Activity> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        return started[0];
    }

    /** The permission activity the SDK started: asks for camera and microphone, then grants or refuses. */
    private void answerPermissions(boolean grant) throws InterruptedException {
        // Setting the permission activity up from the SDK's intent makes it request permissions,
        // and its shadow records that request.
        ActivityController<JalverexPermissionActivity> controller = Robolectric.buildActivity(JalverexPermissionActivity.class,
                nextStarted(JalverexPermissionActivity.class)).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // containsAll allows extra permissions in the request, but camera and microphone must both
        // be in it.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        // One result per requested permission, all the same: all granted or all denied.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // When granting, the permissions are also granted to the application, so later permission
        // checks agree with the result delivered.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // The permission activity is torn down and the host resumed, the same steps the
        // interrupted-request case in the first test does by hand.
        controller.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host);
        idle();
    }

    /** The incoming-call dialog shown after the one given (null: any). */
    private AlertDialog incomingCallDialog(AlertDialog before) throws InterruptedException {
        // Waits until a dialog other than before is the latest and is showing; with null any
        // showing dialog qualifies, since the latest is then non-null.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The protocol requests [id, type, payload] the SDK sent, in order. */
    private List<JSONArray> sentRequests() {
        List<JSONArray> sent = new ArrayList<>();
        // Events come in the order the backend recorded them; only those with event code vvcreq
        // are protocol requests, and their data is the [id, type, payload] array.
        for (BackendStandIn.Received e : backend.events()) {
            if ("vvcreq".equals(e.eventCode())) {
                sent.add((JSONArray) e.eventData());
            }
        }
        return sent;
    }

    /**
     * Scans all sent requests and keeps the payload at index 2 of the last one typed MediaOffer;
     * null when none was sent, and optJSONObject also gives null for a payload that is not an
     * object.
     */
    private JSONObject lastMediaOffer() {
        JSONObject last = null;
        for (JSONArray request : sentRequests()) {
            last = "MediaOffer".equals(request.optString(1)) ? request.optJSONObject(2) : last;
        }
        return last;
    }

    /**
     * Checks only the direct children of group, not deeper; a null group or no match gives null.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }
}
