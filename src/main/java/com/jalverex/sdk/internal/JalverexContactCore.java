/*
 * Holds the state of one contact's support session and wires it to the shared XMPP connection, the
 * chat history store, the WebRTC manager and the app's process lifecycle. Construction runs _init,
 * which registers a media listener that keeps the remote capabilities and an internal listener
 * that turns incoming media offers into accept popups or direct answers. connect then, on a
 * background dispatch, installs message and connection callbacks, saves the contact data, opens
 * the connection and starts watching foreground and background changes. Incoming actions are
 * routed by name to geolocation, canned questions, transfers, screenshots, attachments and a
 * request/response protocol; responses find their pending callback by request id. Media changes
 * travel as MediaOffer requests and responses that update the shared currentMediaStatus before
 * WebRTC moves to it, and terminate sends an end reason, stops media, location and timers, and
 * clears the connection, id, host and key.
 */
package com.jalverex.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.model.JalverexCallbackCapsule;
import com.jalverex.sdk.model.JalverexCannedQuestion;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.JalverexPage;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.JalverexProtocolObject;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilitiesValue;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferRequest;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferRequestValue;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferResponse;
import com.jalverex.sdk.model.protocol.mo.JalverexMediaOfferResponseValue;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwner;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

/**
 * One instance per contact session; the popup and screenshot code read the instance back through
 * JalverexCore accessors as well as through this, so the flags on the returned instance and this
 * one are treated as the same state.
 */
public class JalverexContactCore {
    /**
     * Moment the contact started waiting; getDuration counts whole seconds from it to choose the
     * termination reason, and _connect persists it with saveContactData. _init fills it with the
     * current time when the constructor received null.
     */
    public Date startDate;
    /**
     * Set when any non-online presence arrives; onDisconnected then skips its own terminate,
     * because the agent has already ended the chat.
     */
    public boolean chatEndedByAgent;
    /**
     * True from showView until hideView or takeScreenshot clears it. While true, onDisconnected
     * does not terminate, and the popups prefer chatActivity as their parent.
     */
    public boolean isShowingChat;
    /**
     * While null, every received message and attachment raises unreadMessages and the badge;
     * hideView and takeScreenshot set it back to null.
     */
    JalverexChatActivity chatActivity;
    public boolean isTerminated;
    /**
     * The single JalverexMedia object created in _init and returned by getMedia. Offers, responses
     * and resets change it in place with set, so any holder of the reference sees later states.
     */
    private JalverexMedia currentMediaStatus;
    /**
     * At most one observer is registered at a time: registerAppLifecycleCallback removes the
     * previous one before adding a new one.
     */
    private GenericLifecycleObserver appLifecycleObserver;

    /**
     * Receives each parsed incoming offer together with the wantsTo level of each direction, in
     * the order local audio, local video, remote audio, remote video; _init registers the listener
     * that forwards to manageChangeMediaRequest.
     */
    public interface JalverexInternalMediaCallbacks {
        void onMediaRequest(JalverexMediaOfferRequest request, int localAudio, int localVideo, int remoteAudio, int remoteVideo);
    }

    /**
     * Driven by the process lifecycle observer: ON_START maps to onForeground and ON_STOP to
     * onBackground.
     */
    private interface AppInBackgroundCallback {
        void onForeground();

        void onBackground();
    }

    public String contactID = null;
    JalverexAgent currentAgent = null;
    /**
     * Counts messages and attachments received while chatActivity is null; each increment is
     * pushed at once to JalverexCore.setBadgeValue.
     */
    int unreadMessages = 0;
    /**
     * Set through _setResumed. When false, _connect starts the dissuasion timer; when true, the
     * first online presence clears it and calls onResume to restore media already running with the
     * agent.
     */
    boolean isResumed = false;

    private String host = null;
    /**
     * Handed to the connection as its encryption key and used to build outgoing messages,
     * attachment events and to read incoming attachments; terminate sets it to null.
     */
    private String _key = null;
    private JalverexXMPPConnection currentConnection = null;
    private JalverexContact.JalverexContactConnectionStateCallbacks connectionCallbacks = null;
    /**
     * Created on the first setContactEventCallbacks call; every listener in it receives every
     * contact event in registration order, and null entries are skipped at each dispatch.
     */
    private ArrayList<JalverexContact.JalverexContactEventCallbacks> contactEventsCallbackList = null;

    /**
     * Each entry pairs a media listener with an owner object, so removeMediaCallbacks can drop all
     * listeners of one owner at once. The first entry is the listener added by _init.
     */
    private ArrayList<JalverexCallbackCapsule> mediaEventCallbackList = null;
    private ArrayList<JalverexInternalMediaCallbacks> internalMediaCallbackList = null;

    /**
     * The media popup currently waiting for an answer. Every button and the cancel path set it
     * back to null, showPendingPopup shows it again and dismissPopups dismisses it.
     */
    private AlertDialog callPopupAlertDialog = null;
    /**
     * Once true, geo requests skip the authorization popup. Loaded by _setAuthorizations and saved
     * with the screen flag by _saveAuthorizations.
     */
    private boolean geoUserAuthorization;
    /**
     * Once true, screenshot requests are served without asking the user again.
     */
    private boolean screenUserAuthorization;

    /**
     * Together with geoRequestID decides in _newGeoLocation whether a new fix is forwarded: either
     * periodic sending is on or a one-shot request is pending.
     */
    private boolean autoGeoEnabled;
    /**
     * Packet id of the pending one-shot geo request; when set, _sendGeoLocation answers as a
     * result carrying this id instead of an unsolicited set.
     */
    private String geoRequestID;
    /**
     * Set only after the background command has been sent, so the disconnect that follows does not
     * terminate the contact; onForeground clears it.
     */
    private boolean disconnectionRequestedOnBackground = false;

    private JalverexMediaOfferRequest currentMediaOffer;
    private JalverexMediaOfferResponse currentMediaOfferResponse;

    /**
     * Set by a "transferred" action and cleared by the next online presence from the new agent.
     */
    private boolean transferring;

    /**
     * Delegates with a null date, so _init stamps the current time as the start.
     */
    public JalverexContactCore(String ID, String host, String key) {
        this(ID, host, key, null);
    }

    /**
     * Fields are assigned before _init because _init only fills startDate when the caller passed
     * none; passing an earlier date makes termination durations count from it.
     */
    public JalverexContactCore(String ID, String host, String key, Date date) {
        contactID = ID;
        this.host = host;
        this._key = key;
        startDate = date;
        _init();
    }

    private Timer timerIsTyping;

    void setAgent(JalverexAgent agent) {
        currentAgent = agent;
    }

    /**
     * Only the location and screen keys are read; any other key is ignored and a key that is
     * absent leaves the current flag unchanged.
     */
    void _setAuthorizations(HashMap<String, Boolean> authorizations) {
        for (String key : authorizations.keySet()) {
            if (key != null && key.equals(JalverexConfigurationManager.JalverexSDK_Contact_LocationAuth))
                geoUserAuthorization = authorizations.get(key);
            if (key != null && key.equals(JalverexConfigurationManager.JalverexSDK_Contact_ScreenAuth))
                screenUserAuthorization = authorizations.get(key);
        }
    }

    void _setResumed(boolean resumed) {
        isResumed = resumed;
    }

    /**
     * Both flags are written together every time, so granting one authorization also re-saves the
     * current value of the other.
     */
    void _saveAuthorizations() {
        HashMap<String, Boolean> authorizations = new HashMap<>();
        authorizations.put(JalverexConfigurationManager.JalverexSDK_Contact_LocationAuth, geoUserAuthorization);
        authorizations.put(JalverexConfigurationManager.JalverexSDK_Contact_ScreenAuth, screenUserAuthorization);
        JalverexConfigurationManager.manager().saveContactAuthorizations(authorizations);
    }

    /**
     * <p>Get the {@link com.jalverex.sdk.model.chat.JalverexAgent} currently chatting with the Contact</p>
     *
     * @return the currently chatting Agent
     */
    public JalverexAgent getAgent() {
        return currentAgent;
    }

    boolean _hasAgent() {
        return currentAgent != null;
    }

    Object _getCurrentConnection() {
        return currentConnection;
    }

    /**
     * <p>Set the callbacks for connection events to the {@link com.jalverex.sdk.internal.JalverexXMPPConnection}</p>
     *
     * @param connectionCallbacks block that will be called on the connection events
     */
    public void setConnectionStateCallbacks(JalverexContact.JalverexContactConnectionStateCallbacks connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    private JalverexCapabilities localCapabilities;

    /**
     * Built once and cached in localCapabilities, so feature flags are read only on the first
     * call; later calls return the same object for Capabilities and MediaGet payloads and for
     * capability replies.
     */
    private JalverexCapabilities getLocalCapabilities() {
        if (localCapabilities == null) {
            JalverexCapabilities caps = new JalverexCapabilities();

            // Tells the peer that the contact runs on a mobile client.
            caps.addValue("Mobile", true);

            JalverexCapabilitiesValue webrtc = new JalverexCapabilitiesValue("WebRTC");
            webrtc.addKeyPair("VideoQuality", false);
            webrtc.addKeyPair("ScreenCapture", false);
            webrtc.addKeyPair("AudioRecording", false);
            webrtc.addKeyPair("VideoRecording", false);
            caps.addValue(webrtc);

            JalverexCapabilitiesValue chat = new JalverexCapabilitiesValue("Chat");
            chat.addEngine("Native", true);
            JalverexCapabilitiesValue voice = null, video = null;
            // Voice and Video exist only when the WebRTC feature is on; inside this branch the
            // engine flag passed to addEngine is therefore always true.
            if (JalverexCore.manager()._isWebRTCFeatureEnabled()) {
                voice = new JalverexCapabilitiesValue("Voice");
                voice.addEngine("WebRTC", JalverexCore.manager()._isWebRTCFeatureEnabled());
                video = new JalverexCapabilitiesValue("Video");
                video.addEngine("WebRTC", JalverexCore.manager()._isWebRTCFeatureEnabled());
            }

            JalverexCapabilitiesValue sharing = new JalverexCapabilitiesValue("Sharing");
            sharing.addEngine("Native", true);
            sharing.addKeyPair("DocumentPush", false);
            sharing.addKeyPair("FormSharing", false);
            // Each sharing key mirrors the matching feature switch, so the peer does not offer
            // screenshots, geolocation, questions or file transfer that this side would ignore.
            sharing.addKeyPair("Cobrowsing", JalverexCore.manager()._isScreenshotFeatureEnabled());
            sharing.addKeyPair("Location", true);
            sharing.addKeyPair("GeoLocation", JalverexCore.manager()._isLocationFeatureEnabled());
            sharing.addKeyPair("Questions", JalverexCore.manager()._isCannedQuestionFeatureEnabled());
            sharing.addKeyPair("FileTransfer", JalverexCore.manager()._isFileTransferFeatureEnabled());

            // Media groups Chat, the optional Voice and Video, and Sharing, so a peer sees two or
            // four sub values depending on the WebRTC feature.
            JalverexCapabilitiesValue media = new JalverexCapabilitiesValue("Media");
            media.addSubValue(chat);
            if (voice != null)
                media.addSubValue(voice);
            if (video != null)
                media.addSubValue(video);
            media.addSubValue(sharing);

            caps.addValue(media);

            localCapabilities = caps;
        }
        return localCapabilities;
    }

    private JalverexCapabilities remoteCapabilities;

    boolean hasRemoteCapabilities() {
        return remoteCapabilities != null;
    }

    /**
     * A cached answer is delivered synchronously; otherwise a Capabilities request carrying the
     * local capabilities is sent and the callback runs once the matching response arrives through
     * manageProtocol.
     */
    void getRemoteCapabilities(final JalverexContact.JalverexMediaCallbacks mediaCallbacks) {
        if (remoteCapabilities != null) {
            if (mediaCallbacks != null)
                mediaCallbacks.onCapabilities(remoteCapabilities);
        }
        else
        {
            sendProtocolRequest(JalverexProtocolRequest.request(JalverexUtils.getRandomUUIDNoDashes(), "Capabilities", getLocalCapabilities().toJSON()), new JalverexContact.JalverexProtocolCallBack() {
                @Override
                public void onProtocolCompleteEvent(JalverexProtocolRequest capsRequest, JalverexProtocolResponse capsResponse) {
                    if (capsResponse != null && capsResponse.error == null) {
                        // parseRemoteCapabilities hands the result to every media listener; the
                        // _init listener, registered first, stores it in remoteCapabilities before
                        // the next line reads it.
                        parseRemoteCapabilities((JSONObject) capsResponse.payload);
                    }
                    // Runs on error and on a null response as well, passing whatever
                    // remoteCapabilities holds, which is null when none were ever received.
                    if (mediaCallbacks != null)
                        mediaCallbacks.onCapabilities(remoteCapabilities);
                }
            });
        }
    }

    void getRemoteCapabilities() {
        getRemoteCapabilities(null);
    }

    /**
     * <p>Add callbacks for contact events coming from the agent the Contact is chatting with.</p>
     *
     * @param callbacks block that will be called on the contact events
     */
    public void setContactEventCallbacks(JalverexContact.JalverexContactEventCallbacks callbacks) {
        if (contactEventsCallbackList == null) {
            contactEventsCallbackList = new ArrayList<>();
        }
        contactEventsCallbackList.add(callbacks);
    }

    /**
     * The owner object is only used for identity matching in removeMediaCallbacks.
     */
    void addMediaCallbacks(JalverexContact.JalverexMediaCallbacks callbacks, Object object) {
        if (mediaEventCallbackList == null) {
            mediaEventCallbackList = new ArrayList<>();
        }
        JalverexCallbackCapsule capsule = new JalverexCallbackCapsule(callbacks, object);
        mediaEventCallbackList.add(capsule);
    }

    /**
     * Matches owners by reference (==), collects the hits first and removes them afterwards so the
     * list is not changed while it is being walked; an owner with no entries leaves the list
     * untouched.
     */
    void removeMediaCallbacks(Object object) {
        ArrayList<JalverexCallbackCapsule> toRemove = new ArrayList<>();
        if (mediaEventCallbackList != null) {
            for (int i = 0; i < mediaEventCallbackList.size(); i++) {
                JalverexCallbackCapsule cap = mediaEventCallbackList.get(i);
                if (cap.owner == object)
                    toRemove.add(cap);
            }
        }

        if (toRemove.size() > 0)
            mediaEventCallbackList.removeAll(toRemove);
        toRemove.clear();
    }

    private void setInternalMediaCallbacks(JalverexInternalMediaCallbacks callbacks) {
        if (internalMediaCallbackList == null) {
            internalMediaCallbackList = new ArrayList<>();
        }
        internalMediaCallbackList.add(callbacks);
    }

    /**
     * <p>Start the connection to the Jalverex backend</p>
     * <p>This method is asynchronous, connection events are notified via callbacks</p>
     */
    public void connect() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _connect();
            }
        });
    }

    /**
     * Steps run in this order: stop the media fetcher, drop any old lifecycle observer, take the
     * shared connection and give it the key, start dissuasion unless resuming, load stored
     * history, install both callback sets, persist the contact data, connect, then watch the app
     * lifecycle.
     */
    private void _connect() {
        if (isConnected())
            return;
        JalverexAPIManager.manager().stopMediaFetcher();
        unregisterAppLifecycleCallback();
        final JalverexContactCore self = this;
        // The user agent string joins three parts with "|": the configuration value, the SDK name
        // and the SDK version.
        String ua = JalverexConfigurationManager.manager().getVVCU() + "|" + JalverexUtils._getJalverexSDKName() + "|" + JalverexUtils._getJalverexSDKVersion();

        // The connection object is shared through JalverexXMPPConnection.currentConnection(); the
        // key is set before connect so the first messages can already be encrypted and decrypted.
        currentConnection = JalverexXMPPConnection.currentConnection();
        currentConnection.setEncryptionKey(JalverexContactCore.this._key);
        // Only a fresh contact gets a dissuasion timer; a resumed one already had its waiting time
        // counted.
        if (!isResumed)
            startDissuasionTimer();

        // History for this contact id is loaded before callbacks are installed, so stored messages
        // come before any new ones.
        storageManager.loadHistory(contactID);

        currentConnection.setMessageCallbacks(new JalverexXMPPConnection.XMPPMessageCallbacks() {
            @Override
            public void onSendMessage(JalverexMessage message) {
                // Outgoing messages are recorded in storage once the connection reports them sent,
                // then echoed to every event listener.
                storageManager.manageMessage(message, false);
                if (contactEventsCallbackList != null)
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) cb.onMessageSent(message);
                    }
            }

            @Override
            public void onSendPresence(JalverexPresence presence) {

            }

            @Override
            public void onReceivePresence(JalverexPresence presence) {
                // Any presence means an agent answered, so the dissuasion timer is stopped before
                // anything else.
                stopDissuasionTimer();
                storageManager.managePresence(presence, false);
                if (contactEventsCallbackList != null)
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) cb.onAgentPresence(presence);
                    }
                // The core-wide listener is notified after the per-contact listeners.
                if (JalverexCore.manager().contactEventCallbacks != null)
                    JalverexCore.manager().contactEventCallbacks.onAgentPresence(presence);

                // Online presence clears the transfer state and, when resuming, restores media
                // through onResume. Any other presence ends the chat: WebRTC, if active, is
                // stopped first and then the connection is destroyed, media reset and the widget
                // hidden; without WebRTC only the connection is destroyed.
                if (presence.type == JalverexPresence.ONLINE) {
                    transferring = false;
                    self.onJoin();
                    if (isResumed) {
                        isResumed = false;
                        onResume();
                    }
                } else {
                    chatEndedByAgent = true;

                    if (JalverexWebRTCManager.manager().isActive()) {
                        JalverexWebRTCManager.manager().stop(new Runnable() {
                            @Override
                            public void run() {
                                destroyConnection();


                                // Resetting to all off and notifying lets the _init listener hide
                                // the widget and show the side tab 100 ms later.
                                currentMediaStatus.set(false, false, false, false);
                                notifyMediaStatusChanged(getMedia());

                                JalverexCore.manager().hideContactWidget();
                            }
                        });
                    } else {
                        destroyConnection();
                    }
                }
            }

            @Override
            public void onReceiveMessage(JalverexMessage message) {
                stopDissuasionTimer();
                // Before an agent has joined, a message may carry the agent's data,
                // so it is passed on as an online presence
                if (message == null)
                    return;
                // Without an agent, presenceFromMessage may return null, in which case the message
                // is handled as a plain message only.
                if (JalverexContactCore.this.currentAgent == null) {
                    JalverexPresence fakePresence = JalverexPresence.presenceFromMessage(message);
                    if (fakePresence != null)
                        onReceivePresence(fakePresence);
                }
                storageManager.manageMessage(message, false);
                if (contactEventsCallbackList != null)
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) cb.onMessageReceived(message);
                    }
                // The unread count grows only while the chat screen is closed; with the chat open,
                // listeners alone receive the message.
                if (chatActivity == null) {
                    unreadMessages++;
                    JalverexCore.manager().setBadgeValue(unreadMessages);
                }
            }

            @Override
            public void onIsTyping(boolean isTyping) {
                // Typing state is stored first so a chat screen opened later can read it, then
                // forwarded to listeners.
                storageManager.manageComposingState(isTyping);
                if (contactEventsCallbackList != null)
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) cb.onAgentTyping(isTyping);
                    }
            }

            @Override
            public void onReceiveAction(JalverexEvent event) {
                // Lowercasing with a fixed English locale keeps the name comparisons below
                // independent of the device language.
                final String eventName = event.eventName.toLowerCase(Locale.ENGLISH);
                // Set-type autogeo and question events are acknowledged with a result carrying the
                // same packet id before any feature check, so even a disabled feature answers the
                // request.
                if (event.type == IQ.Type.set) {
                    if (eventName.equals("autogeo") || eventName.equals("question")) {
                        JalverexEvent ack = new JalverexEvent();
                        ack.type = IQ.Type.result;
                        ack.packetID = event.packetID;
                        ack.eventName = eventName;
                        sendEvent(ack);
                    }
                }
                if (eventName.equals("autogeo")) {
                    if (!JalverexCore.manager()._isLocationFeatureEnabled()) {
                        return;
                    }
                    // A missing freq attribute means 0. A frequency of 0 turns the location
                    // service off and clears the auto mode; any other value turns periodic sending
                    // on at that frequency.
                    String freqAttribute = (String) event.attributes.get("freq");
                    double freq = 0;
                    if (freqAttribute != null)
                        freq = Double.parseDouble(freqAttribute);
                    if (!geoUserAuthorization) {
                        showGeoAuthorizationPopup(freq, null, true);
                    } else {
                        if (freq == 0) {
                            enableLocationService(false, false, freq, null);
                        } else {
                            enableLocationService(true, true, freq, null);
                        }
                    }
                } else if (eventName.equals("geo")) {
                    if (!JalverexCore.manager()._isLocationFeatureEnabled()) {
                        return;
                    }
                    if (!geoUserAuthorization) {
                        showGeoAuthorizationPopup(0, event.packetID, false);
                    } else {
                        enableLocationService(false, true, 0, event.packetID);
                    }
                } else if (eventName.equals("question")) {
                    if (event.eventData == null)
                        return;
                    if (!JalverexCore.manager()._isCannedQuestionFeatureEnabled()) {
                        return;
                    }
                    new JalverexCannedQuestion(event.packetID, event.eventData).showAlert(new JalverexCannedQuestion.JalverexCannedQuestionResponseCallback() {
                        @Override
                        public void onSuccess(JalverexCannedQuestion question) {
                            JalverexEvent answer = new JalverexEvent();
                            answer.packetID = question.packetID;
                            answer.eventData = question.jsonRepresentation();
                            answer.eventName = "answer";
                            answer.type = IQ.Type.get;
                            JalverexLog.VDLog("Question", "OnSuccess " + question);
                            sendEvent(answer);
                        }

                        @Override
                        public void onCancel(JalverexCannedQuestion question) {
                            JalverexEvent answer = new JalverexEvent();
                            answer.packetID = question.packetID;
                            answer.eventData = question.jsonRepresentation();
                            answer.eventName = "answer";
                            answer.type = IQ.Type.get;
                            JalverexLog.VDLog("Question", "onCancel");
                            sendEvent(answer);
                        }
                    });
                } else if (eventName.equals("transferred")) {
                    JSONObject json = (JSONObject) event.eventData;
                    if (json != null) {
                        String oldContactId = JalverexUtils.getJSONString(json, "old_id");
                        String newContactId = JalverexUtils.getJSONString(json, "new_id");
                        if (oldContactId != null && newContactId != null) {
                            JalverexLog.VDLog("Transfer -> old:" + oldContactId + " new:" + newContactId);
                            JalverexChatStorageManager.manager().moveHistory(oldContactId, newContactId);
                            self.contactID = newContactId;
                            self.transferring = true;
                            JalverexConfigurationManager.manager().saveContactID(newContactId);
                        }
                    }
                } else if (eventName.equals("custom")) {
                    String subName = event.eventSubname;
                    if (subName.equalsIgnoreCase("vvcreq") || subName.equalsIgnoreCase("vvcres")) {
                        if (subName.equalsIgnoreCase("vvcreq")) {
                            // JALVEREX PROTOCOL REQUEST
                            JalverexProtocolRequest req = JalverexProtocolRequest.requestFromEvent(event);
                            manageProtocol(req);
                        } else {
                            // JALVEREX PROTOCOL RESPONSE
                            JalverexProtocolResponse res = JalverexProtocolResponse.responseFromEvent(event);
                            manageProtocol(res);
                        }
                    } else {
                        Jalverex.JalverexCustomActionCallback cb = JalverexCore.manager().getCustomActionCallback(subName);
                        if (cb != null)
                            cb.onAction(new JalverexCustomAction(event.packetID, subName, event.eventData));
                    }
                } else if (eventName.equals("screenshot")) {
                    if (!JalverexCore.manager()._isScreenshotFeatureEnabled()) {
                        return;
                    }
                    if (!screenUserAuthorization) {
                        showScreenshotAuthorizationPopup(event.packetID);
                    } else {
                        takeScreenshot(event.packetID);
                    }
                } else if (eventName.equals("attachment")) {

                    JalverexAttachment attachment = JalverexAttachment.attachmentFromEvent(event, _key);
                    if (currentConnection != null && currentConnection.isConnected()) {
                        currentConnection.send(event.getAck());
                    }
                    storageManager.manageAttachment(attachment, false);
                    if (chatActivity == null) {
                        unreadMessages++;
                        JalverexCore.manager().setBadgeValue(unreadMessages);
                    }
                }
            }

            // Sent custom actions are only echoed to listeners; nothing is stored.
            @Override
            public void onSendAction(JalverexCustomAction action) {
                if (contactEventsCallbackList != null)
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) cb.onCustomActionSent(action);
                    }
            }
        });

        currentConnection.setConnectionCallbacks(new JalverexXMPPConnection.XMPPConnectionCallbacks() {
            @Override
            public void onDisconnecting() {

                if (connectionCallbacks != null)
                    connectionCallbacks.onDisconnecting();
            }

            @Override
            public void onDisconnected(int reason, String message) {
                if (connectionCallbacks != null)
                    connectionCallbacks.onDisconnected(reason, message);

                // For a generic error, a timeout or a reconnection error only the connection
                // callbacks hear of the drop. Any
                // other code is also reported to the event callbacks as a close and a termination,
                // and may end the contact below.
                if (reason == JalverexValues.JalverexConnectionReasonGenericError || reason == JalverexValues.JalverexConnectionReasonTimeout || reason == JalverexValues.JalverexConnectionReasonReconnectionError)
                    return;
                // For every other reason each listener hears a close from the other peer followed
                // by a termination, both with the current contact id.
                if (contactEventsCallbackList != null) {
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) {
                            cb.onCloseFromOtherPeer(contactID);
                            cb.onTerminate(contactID);
                        }
                    }
                }

                // Terminates only when the drop was not caused by the agent leaving, by the
                // background disconnect or by terminate itself, and the chat screen is not open.
                if (!chatEndedByAgent && !disconnectionRequestedOnBackground && !terminating && !isShowingChat)
                    terminate();
            }

            // A failed login is reported as a close to event listeners but does not terminate the
            // contact.
            @Override
            public void onConnectionDidFailAuthentication() {
                if (connectionCallbacks != null)
                    connectionCallbacks.onConnectionDidFailAuthentication();
                if (contactEventsCallbackList != null) {
                    for (int i = 0; i < contactEventsCallbackList.size(); i++) {
                        JalverexContact.JalverexContactEventCallbacks cb = contactEventsCallbackList.get(i);
                        if (cb != null) {
                            cb.onCloseFromOtherPeer(contactID);
                        }
                    }
                }
            }

            @Override
            public void onConnecting() {
                if (connectionCallbacks != null)
                    connectionCallbacks.onConnecting();
            }

            @Override
            public void onConnected() {
                // The shared connection is read again so later sends use the instance that just
                // connected.
                currentConnection = JalverexXMPPConnection.currentConnection();
                if (connectionCallbacks != null)
                    connectionCallbacks.onConnected();
            }

            @Override
            public void onAuthenticated() {
                if (connectionCallbacks != null)
                    connectionCallbacks.onAuthenticated();
                // Capabilities are fetched right after login so canRemoteDoVideo and the related
                // checks have data early.
                getRemoteCapabilities();
            }

            @Override
            public void onReconnecting() {
                // Re-reads the shared connection while reconnecting, for the same reason as
                // onConnected.
                currentConnection = JalverexXMPPConnection.currentConnection();
            }
        });
        // Connect
        JalverexConfigurationManager.manager().saveContactData(contactID, host, _key, startDate);
        // Connection progress comes back asynchronously through the callbacks installed above.
        currentConnection.connect(host, ua, contactID);

        registerAppLifecycleCallback(new AppInBackgroundCallback() {
            @Override
            public void onForeground() {
                JalverexLog.VDLog("ON FOREGROUND EVENT");
                JalverexCore.manager()._isAppInForeground = true;
                // The attachment flag suppresses one background and foreground pair: onBackground
                // returns early and leaves it set, and this branch clears it and returns without
                // reconnecting.
                if (JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment) {
                    JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;
                    return;
                }
                // Clearing the flag first means a later drop can again terminate the contact; the
                // connection is then reopened and its ping timer restarted.
                disconnectionRequestedOnBackground = false;
                if (currentConnection != null) {
                    currentConnection.reconnect();
                    currentConnection.startPingTimer();
                }
                JalverexAPIManager.manager().startWidgetLogger();
                JalverexNotificationManager.dismissNotifications();
            }

            @Override
            public void onBackground() {
                JalverexLog.VDLog("ON BACKGROUND EVENT");
                JalverexCore.manager()._isAppInForeground = false;
                if (JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment)
                    return;

                manageBackground();
            }
        });
        // Notifications are dismissed as the contact goes online.
        JalverexNotificationManager.dismissNotifications();
    }

    /**
     * <p>Reconnect to the Jalverex backend</p>
     * <p>This method is asynchronous, connection events are notified via callbacks</p>
     */
    public void reconnect() {
        if (currentConnection != null) {
            if (!currentConnection.isConnected())
                currentConnection.reconnect();
        } else {
            connect();
        }
    }

    /**
     * Destroys the shared connection but keeps the currentConnection reference; terminate is what
     * sets it to null.
     */
    public void destroyConnection() {
        if (currentConnection != null) {
            JalverexXMPPConnection.destroyConnection();
        }
    }

    private JalverexChatStorageManager storageManager;

    /**
     * Runs from the constructor. Media listener, internal offer listener and currentMediaStatus
     * are set up here so that offers and capabilities arriving right after connect have somewhere
     * to go.
     */
    private void _init() {
        if (startDate == null) {
            startDate = new Date();
        }
        storageManager = JalverexChatStorageManager.manager();
        addMediaCallbacks(new JalverexContact.JalverexMediaCallbacks() {
            @Override
            public void onCapabilities(JalverexCapabilities caps) {
                // A null result is ignored, so capabilities received earlier are kept.
                if (caps != null)
                    remoteCapabilities = caps;
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onMediaStatusChanged(JalverexMedia media) {
                // All media off means no call is running: the widget is hidden and the side tab
                // comes back 100 ms later.
                if (media != null && media.isAllOff()) {
                    JalverexCore.manager().hideContactWidget();
                    JalverexUtils.dispatch_async_delayed(new Runnable() {
                        @Override
                        public void run() {
                            JalverexCore.showSideTab();
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(boolean terminal, String message) {

            }
        }, this);

        setInternalMediaCallbacks(new JalverexInternalMediaCallbacks() {
            @Override
            public void onMediaRequest(JalverexMediaOfferRequest req, int localAudio, int localVideo, int remoteAudio, int remoteVideo) {
                manageChangeMediaRequest(req, localAudio, localVideo, remoteAudio, remoteVideo);
            }
        });

        currentMediaStatus = new JalverexMedia();
    }

    /**
     * <p>Terminate connection (and chat if running)</p>
     * <p>This method is asynchronous, connection events are notified via callbacks</p>
     */
    public void terminate() {
        terminate(true);
    }

    JalverexChatStorageManager _getStorageManager() {
        return storageManager;
    }

    /**
     * The reason is sent first, while the connection can still carry it. Setting terminating
     * before the connection is destroyed stops onDisconnected from calling terminate again, and
     * the id, host and key are cleared last so the termination callback still gets the contact id.
     * With false, the chat screen and media fetcher are left alone.
     */
    public void terminate(boolean terminateConnection) {
        manageTermination();
        // Only ever set to true here, so the instance stays marked as terminating afterwards.
        terminating = true;
        JalverexWebRTCManager.manager().isActive();
        JalverexWebRTCManager.manager().stop(new Runnable() {
            @Override
            public void run() {

                // Listeners see all media off once WebRTC has stopped.
                currentMediaStatus.set(false, false, false, false);
                notifyMediaStatusChanged(getMedia());
            }
        });

        unregisterAppLifecycleCallback();
        JalverexXMPPConnection.destroyConnection();
        // Location fetching runs only when the location feature is on, so it is stopped only then.
        if (JalverexCore.manager()._isLocationFeatureEnabled()) {
            JalverexLocationManager.manager().stopLocationFetching();
        }
        if (terminateConnection) {
            this.hideView(false);
            JalverexAPIManager.manager().startMediaFetcher();
        }
        JalverexAPIManager.manager().destroyContact(terminateConnection);
        JalverexCore.manager().hideContactWidget();
        if (JalverexCore.manager().contactEventCallbacks != null)
            JalverexCore.manager().contactEventCallbacks.onTerminate(contactID);
        // Stops the typing timer so no typing packet is sent after termination.
        if (timerIsTyping != null) {
            timerIsTyping.cancel();
            timerIsTyping.purge();
            timerIsTyping = null;
        }
        currentConnection = null;
        contactID = null;
        host = null;
        _key = null;
    }

    /**
     * Picks the reason sent with the termination from how long the contact waited and whether an
     * agent was set. Both times are in seconds. With a dissuasion time of 60 and no agent, a wait
     * of 8 s gives "cancel", 30 s gives "abandon" and 75 s gives "dissuasion"; with none set, a
     * wait over 10 s gives "close". Once an agent is set, the reason is always "close".
     */
    private void manageTermination() {

        // The dissuasion timer is stopped first so it cannot fire in the middle of termination.
        stopDissuasionTimer();
        int dissuasionTime = JalverexConfigurationManager.manager().getConfigurationInt(JalverexConfigurationManager.JalverexSDK_ConfigurationDissuasionTime, 0);
        long duration = getDuration();
        String reason = "";
        if (currentAgent == null) {
            if (duration <= 10)
                reason = "cancel";
            else if (duration > 10 && dissuasionTime > 0 && duration < dissuasionTime) {
                reason = "abandon";
            }
            else if (dissuasionTime > 0 && duration >= dissuasionTime) {
                reason = "dissuasion";
            }
            else
                reason = "close";
        } else
            reason = "close";

        // Over an authenticated connection the reason goes with the duration in milliseconds, e.g.
        // 42 s becomes 42000; otherwise it is sent through the API clear call.
        if (currentConnection != null && currentConnection.isConnectedAndAuthenticated())
            currentConnection.sendTerminate(reason, duration * 1000);
        else {
            JalverexAPIManager.manager().sendClear(reason);
        }
    }

    /**
     * Capabilities are fetched, or taken from the cache, before MediaGet so the peer has been told
     * what this side supports; the media query runs whatever the result was.
     */
    private void onResume() {
        getRemoteCapabilities(new JalverexContact.JalverexMediaCallbacks() {
            @Override
            public void onCapabilities(JalverexCapabilities capabilities) {
                getResumeMedia();
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onMediaStatusChanged(JalverexMedia media) {
            }

            @Override
            public void onError(boolean terminal, String error) {

            }
        });
    }

    /**
     * Asks the peer through MediaGet which media are running. The peer's rx flags fill the first
     * two slots of set, which hold local audio and video elsewhere, and its tx flags fill the
     * remote slots, as in manageMediaOfferResponse.
     */
    private void getResumeMedia() {
        if (!JalverexCore.manager()._isWebRTCFeatureEnabled()) {
            return;
        }

        sendProtocolRequest(JalverexProtocolRequest.request(JalverexUtils.getRandomUUIDNoDashes(), "MediaGet", getLocalCapabilities().toJSON()), new JalverexContact.JalverexProtocolCallBack() {
            @Override
            public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {
                if (response != null && response.error == null) {
                    JalverexMediaOfferResponse offerResponse = JalverexMediaOfferResponse.offerFromJSON((JSONObject) response.payload);
                    if (offerResponse != null) {

                        boolean voiceTx = offerResponse.canDo("Voice.tx");
                        boolean videoTx = offerResponse.canDo("Video.tx");
                        boolean voiceRx = offerResponse.canDo("Voice.rx");
                        boolean videoRx = offerResponse.canDo("Video.rx");

                        getMedia().set(voiceRx, videoRx, voiceTx, videoTx);

                        // Nothing is running, so WebRTC is not created and listeners are not told.
                        if (getMedia().isAllOff())
                            return;

                        else {
                            JalverexWebRTCManager.manager().getWebRTC(new JalverexWebRTCManager.JalverexWebRTCMakerCallback() {
                                @Override
                                public void onWebRTCCreated(JalverexWebRTC webrtc) {
                                    if (webrtc != null)
                                        webrtc.transitMedia(getMedia(), false, new Runnable() {
                                            @Override
                                            public void run() {
                                                JalverexCore.manager().showContactWidget();
                                                notifyMediaStatusChanged(getMedia());
                                            }
                                        });
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    //GEO

    private void enableLocationService(boolean autoGeo, boolean enabled, double freq, String packetID) {

        autoGeoEnabled = autoGeo;
        geoRequestID = packetID;

        JalverexCore.manager()._enableLocationService(enabled, freq);
    }

    /**
     * Fixes are forwarded only while periodic sending is on or a one-shot request is waiting.
     */
    void _newGeoLocation(JalverexGeoLocation location) {
        if (autoGeoEnabled || geoRequestID != null) {
            _sendGeoLocation(location);
        }
    }

    /**
     * The popup parent is the chat activity when the chat screen is showing and exists, else the
     * current activity; with neither, the request is only logged. A "no" leaves the flag false, so
     * the next request asks again.
     */
    private void showGeoAuthorizationPopup(final double freq, final String packetID, final boolean autogeo) {
        final JalverexContactCore self = this;
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                Activity activity = JalverexCore.manager().getCurrentActivity();
                if (JalverexCore.manager().contactCore().isShowingChat) {
                    activity = JalverexCore.manager().contactCore().chatActivity;
                    if (activity == null) {
                        activity = JalverexCore.manager().getCurrentActivity();
                    }
                }
                if (activity == null) {
                    JalverexLog.VELog("Failed to show authorization popup for geolocation");
                    return;
                }
                AlertDialog.Builder alert;
                if (JalverexUtils.isApiLevelAtLeast(14)) {
                    alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog));
                } else {
                    alert = new AlertDialog.Builder(activity);
                }

                String yes = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                String no = JalverexLocalizationManager.manager().getLocalizedString("button_no");
                String message = JalverexLocalizationManager.manager().getLocalizedString("alert_location_request_message");
                String title = JalverexLocalizationManager.manager().getLocalizedString("alert_location_request_title");

                alert.setTitle(title);
                alert.setMessage(message);
                alert.setNegativeButton(no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alert.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        geoUserAuthorization = true;
                        _saveAuthorizations();
                        // For autogeo the packet id passed in is null, so a frequency of 0 just
                        // turns the service off, while any other frequency starts periodic
                        // sending.
                        if (autogeo) {
                            if (freq == 0) {
                                enableLocationService(false, false, freq, packetID);
                            } else {
                                enableLocationService(true, true, freq, null);
                            }
                        } else {
                            enableLocationService(false, true, 0, packetID);
                        }
                    }
                });
                AlertDialog alertDialog = alert.create();
                // The dialog cannot be dismissed by back or an outside tap, so only the two
                // buttons close it.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    //CALL POPUP

    private void showCallPopup(final String title, final String message, final String yes, final String audio, final String no, final Runnable yesAction, final Runnable noAction, final Runnable audioAction) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {

                Activity activity = JalverexCore.manager().getCurrentActivity();
                if (isShowingChat && chatActivity != null) {
                    activity = chatActivity;
                } else if (activity == null) {
                    return;
                }

                AlertDialog.Builder alert;
                if (JalverexUtils.isApiLevelAtLeast(14)) {
                    alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog));
                } else {
                    alert = new AlertDialog.Builder(activity);
                }

                alert.setTitle(title);
                alert.setMessage(message);
                alert.setNegativeButton(no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (noAction != null)
                            noAction.run();
                        callPopupAlertDialog = null;
                    }
                });
                if (audioAction != null) {
                    alert.setNeutralButton(audio, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            audioAction.run();
                            callPopupAlertDialog = null;
                        }
                    });
                }
                alert.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (yesAction != null)
                            yesAction.run();
                        callPopupAlertDialog = null;
                    }
                });

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (noAction != null) noAction.run();
                        callPopupAlertDialog = null;
                    }
                });

                callPopupAlertDialog = alert.create();
                callPopupAlertDialog.setCanceledOnTouchOutside(false);
                callPopupAlertDialog.setCancelable(false);

                callPopupAlertDialog.show();
            }
        });
    }

    /**
     * <p>Show again the pending incoming media popup, if any</p>
     */
    public void showPendingPopup() {
        JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
            @Override
            public void run() {
                if (callPopupAlertDialog != null)
                    callPopupAlertDialog.show();
            }
        }, 700);
    }

    /**
     * Levels above isOff count as wanted. A popup appears only when the offer asks this side to
     * start sending audio or video it is not sending yet; otherwise the offer is answered at once
     * with the requested directions. Example: sending audio only, offer wants local video optional
     * plus audio, giving a video popup with "yes", "no" and audio only.
     */
    private void manageChangeMediaRequest(final JalverexMediaOfferRequest request, int localAudio, int localVideo, int remoteAudio, int remoteVideo) {
        boolean rVideoTx = remoteVideo > JalverexMediaOfferRequest.isOff;
        boolean lVideoTx = localVideo > JalverexMediaOfferRequest.isOff;
        boolean rAudioTx = remoteAudio > JalverexMediaOfferRequest.isOff;
        boolean lAudioTx = localAudio > JalverexMediaOfferRequest.isOff;

        boolean meV = currentMediaStatus.isLocalVideoEnabled();
        boolean meRV = currentMediaStatus.isRemoteVideoEnabled();
        boolean meA = currentMediaStatus.isLocalAudioEnabled();
        boolean meRA = currentMediaStatus.isRemoteAudioEnabled();

        // Only a newly requested local send counts as a change; a request to stop sending, or one
        // about remote media only, never opens a popup.
        final boolean videoChanged = (lVideoTx && lVideoTx != meV);
        final boolean audioChanged = (lAudioTx && lAudioTx != meA);

        final String yes = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_ok");
        final String no = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_no");

        if (audioChanged || videoChanged) {
            String title;
            String message;
            String audio = null;
            Runnable audioAction = null;
            if (videoChanged) {
                title = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_video_title");
                message = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_video_message");
                // With optional video the third button answers with local audio, no local video,
                // and both remote directions on.
                if (localVideo == JalverexMediaOfferRequest.isOptional) {
                    audio = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_audio_only");
                    audioAction = new Runnable() {
                        @Override
                        public void run() {
                            sendMediaOfferResponse(request, true, false, true, true);
                        }
                    };
                }
            } else {
                title = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_audio_title");
                message = JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_audio_message");
                audio = null;
                audioAction = null;
            }
            // "Yes" answers with the requested local and remote directions; "no" below answers
            // with everything off.
            final boolean yesA = lAudioTx;
            final boolean yesV = lVideoTx;
            final boolean noA = rAudioTx;
            final boolean noV = rVideoTx;
            showCallPopup(title, message, yes, audio, no, new Runnable() {
                @Override
                public void run() {
                    sendMediaOfferResponse(request, yesA, yesV, noA, noV);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    sendMediaOfferResponse(request, false, false, false, false);
                }
            }, audioAction);
        } else {
            sendMediaOfferResponse(request, lAudioTx, lVideoTx, rAudioTx, rVideoTx);
        }
    }

    //MEDIA
    private boolean terminating;

    /**
     * Everything starts OFF and each wanted direction becomes REQUIRED; local video also forces
     * local audio on. Chat and Sharing are always required both ways. The offer is kept in
     * currentMediaOffer before sending.
     */
    private void sendMediaOfferRequest(boolean _localAudio, boolean _localVideo, boolean _remoteAudio, boolean _remoteVideo, JalverexContact.JalverexProtocolCallBack callback, JalverexBackgroundQueue queue) {
        JalverexMediaOfferRequest offer = new JalverexMediaOfferRequest();

        String localAudio = JalverexMediaOfferRequestValue.OFF;
        String localVideo = JalverexMediaOfferRequestValue.OFF;
        String remoteAudio = JalverexMediaOfferRequestValue.OFF;
        String remoteVideo = JalverexMediaOfferRequestValue.OFF;

        if (_localAudio) {
            localAudio = JalverexMediaOfferRequestValue.REQUIRED;
        }
        if (_localVideo) {
            localVideo = JalverexMediaOfferRequestValue.REQUIRED;
            localAudio = JalverexMediaOfferRequestValue.REQUIRED;
        }
        if (_remoteAudio) {
            remoteAudio = JalverexMediaOfferRequestValue.REQUIRED;
        }
        if (_remoteVideo) {
            remoteVideo = JalverexMediaOfferRequestValue.REQUIRED;
        }

        offer.addOfferValue(new JalverexMediaOfferRequestValue("Voice", localAudio, remoteAudio, null, JalverexMediaOfferRequestValue.WEBRTC));
        offer.addOfferValue(new JalverexMediaOfferRequestValue("Video", localVideo, remoteVideo, null, JalverexMediaOfferRequestValue.WEBRTC));
        offer.addOfferValue(new JalverexMediaOfferRequestValue("Chat", JalverexMediaOfferRequestValue.REQUIRED, JalverexMediaOfferRequestValue.REQUIRED, null, null));
        offer.addOfferValue(new JalverexMediaOfferRequestValue("Sharing", JalverexMediaOfferRequestValue.REQUIRED, JalverexMediaOfferRequestValue.REQUIRED, null, null));

        currentMediaOffer = offer;

        sendProtocolRequest(offer.toProtocolRequest(), callback, queue);
    }

    /**
     * Camera and microphone permissions are requested only for local directions being accepted.
     * When granted, _sendMediaOfferResponse answers; when denied, an answer is still sent with
     * local directions reduced to what the held permissions allow, and it goes out only after
     * WebRTC has moved to the new media.
     */
    private void sendMediaOfferResponse(final JalverexMediaOfferRequest req, final boolean localAudio, final boolean localVideo, final boolean remoteAudio, final boolean remoteVideo) {

        _requestPermissionsForWebRTC(localAudio, localVideo, new Runnable() {
            @Override
            public void run() {
                _sendMediaOfferResponse(req, localAudio, localVideo, remoteAudio, remoteVideo);
            }
        }, new Runnable() {
            @Override
            public void run() {

                final JalverexMediaOfferResponse offer = new JalverexMediaOfferResponse();

                // Example: local video wanted but camera denied gives canLocalVideo false, while
                // the remote directions stay as requested.
                boolean canLocalVideo = localVideo && _hasPermissionForVideo();
                boolean canLocalAudio = localAudio && _hasPermissionForAudio();

                offer.addOfferValue(new JalverexMediaOfferResponseValue("Video", remoteVideo, canLocalVideo));
                offer.addOfferValue(new JalverexMediaOfferResponseValue("Voice", remoteAudio, canLocalAudio));
                if (req.values != null) {
                    for (JalverexMediaOfferRequestValue p : req.values) {
                        // Keys other than Voice and Video, such as Chat and Sharing, are echoed
                        // back: each side counts as on unless its value is "off" in any case.
                        if (!p.getKey().equals("Voice") && !p.getKey().equals("Video")) {
                            offer.addOfferValue(new JalverexMediaOfferResponseValue(p.getKey(), !p.getTx().equalsIgnoreCase("off"), !p.getRx().equalsIgnoreCase("off")));
                        }
                    }
                }

                currentMediaOfferResponse = offer;

                final JalverexProtocolResponse protocolResponse = offer.toProtocolResponse(req.requestID);
                if ((canLocalAudio || canLocalVideo) || (remoteAudio || remoteVideo)) {
                    getMedia().set(canLocalAudio, canLocalVideo, remoteAudio, remoteVideo);
                } else {
                    getMedia().set(false, false, false, false);
                }

                JalverexWebRTCManager.manager().getWebRTC(null, new JalverexWebRTCManager.JalverexWebRTCMakerCallback() {
                    @Override
                    public void onWebRTCCreated(JalverexWebRTC webrtc) {
                        if (webrtc != null)
                            webrtc.transitMedia(getMedia(), true, new Runnable() {
                                @Override
                                public void run() {
                                    JalverexContactCore contact = JalverexCore.getContact();
                                    if (contact != null) {
                                        contact.sendProtocolResponse(protocolResponse);
                                        JalverexCore.manager().showContactWidget();
                                    }
                                    notifyMediaStatusChanged(getMedia());
                                }
                            });
                    }
                });
            }
        });
    }

    /**
     * The answer is sent as soon as WebRTC exists and before transitMedia, and listeners are told
     * to wait only when some media will be on; the widget is shown and the status announced after
     * the transit completes.
     */
    private void _sendMediaOfferResponse(JalverexMediaOfferRequest req, boolean localAudio, boolean localVideo, boolean remoteAudio, boolean remoteVideo) {

        final JalverexMediaOfferResponse offer = new JalverexMediaOfferResponse();

        offer.addOfferValue(new JalverexMediaOfferResponseValue("Video", remoteVideo, localVideo));
        offer.addOfferValue(new JalverexMediaOfferResponseValue("Voice", remoteAudio, localAudio));
        if (req.values != null) {
            for (JalverexMediaOfferRequestValue p : req.values) {
                if (!p.getKey().equals("Voice") && !p.getKey().equals("Video")) {
                    offer.addOfferValue(new JalverexMediaOfferResponseValue(p.getKey(), !p.getTx().equalsIgnoreCase("off"), !p.getRx().equalsIgnoreCase("off")));
                }
            }
        }

        currentMediaOfferResponse = offer;

        final JalverexProtocolResponse protocolResponse = offer.toProtocolResponse(req.requestID);
        if ((localAudio || localVideo) || (remoteAudio || remoteVideo)) {
            getMedia().set(localAudio, localVideo, remoteAudio, remoteVideo);
        } else {
            getMedia().set(false, false, false, false);
        }
        if (mediaEventCallbackList != null && !getMedia().isAllOff())
            for (int i = 0; i < mediaEventCallbackList.size(); i++) {
                JalverexContact.JalverexMediaCallbacks cb = (JalverexContact.JalverexMediaCallbacks) mediaEventCallbackList.get(i).callback;
                if (cb != null) cb.onWaiting();
            }

        JalverexWebRTCManager.manager().getWebRTC(null, new JalverexWebRTCManager.JalverexWebRTCMakerCallback() {
            @Override
            public void onWebRTCCreated(JalverexWebRTC webrtc) {
                if (webrtc != null) {
                    JalverexContactCore contact = JalverexCore.getContact();
                    if (contact != null)
                        contact.sendProtocolResponse(protocolResponse);
                    webrtc.transitMedia(getMedia(), true, new Runnable() {
                        @Override
                        public void run() {
                            JalverexCore.manager().showContactWidget();
                            notifyMediaStatusChanged(getMedia());
                        }
                    });
                }
            }
        });
    }

    //SCREENSHOT
    private void takeScreenshot(final String requestID) {

        final boolean wasShowingChat = JalverexCore.getContactCore().isShowingChat;
        if (wasShowingChat && chatActivity != null) {

            chatActivity.finish();
            JalverexCore.getContactCore().isShowingChat = false;
            chatActivity = null;
        }

        final JalverexContactCore self = this;

        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                // Wait up to 3 seconds for the chat activity to leave the foreground
                int timeout = 3000;
                while (JalverexCore.manager().getCurrentActivity() != null
                        && JalverexCore.manager().getCurrentActivity() instanceof JalverexChatActivity && timeout > 0) {
                    try {
                        Thread.sleep(100);
                        timeout -= 100;
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        final JalverexPage page = JalverexPage._takeCurrentPage();
                        if (page != null)
                            page.packetID = requestID;
                        if (wasShowingChat)
                            self.showView(false);

                        if (page != null)
                            JalverexUtils.dispatch_async(new Runnable() {
                                @Override
                                public void run() {
                                    _sendPage(page);
                                }
                            });
                    }
                });
            }
        });
    }

    /**
     * A "yes" stores and saves consent and takes the screenshot right away; a "no" leaves the flag
     * false so the next request asks again. With no current activity the request goes unanswered.
     */
    private void showScreenshotAuthorizationPopup(final String requestID) {
        final JalverexContactCore self = this;

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                Activity activity = JalverexCore.manager().getCurrentActivity();
                if (activity == null)
                    activity = JalverexCore.manager().getCurrentActivity();
                if (activity == null)
                    activity = JalverexCore.manager().getCurrentActivity();
                if (activity == null) {
                    JalverexLog.VDLog("Screenshot request popup not shown - Current Activity is null");
                    return;
                }

                AlertDialog.Builder alert;
                if (JalverexUtils.isApiLevelAtLeast(14)) {
                    alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog));
                } else {
                    alert = new AlertDialog.Builder(activity);
                }

                String yes = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                String no = JalverexLocalizationManager.manager().getLocalizedString("button_no");
                String message = JalverexLocalizationManager.manager().getLocalizedString("alert_screenshot_request_message");
                String title = JalverexLocalizationManager.manager().getLocalizedString("alert_screenshot_request_title");

                alert.setTitle(title);
                alert.setMessage(message);
                alert.setNegativeButton(no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                alert.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        screenUserAuthorization = true;
                        _saveAuthorizations();
                        takeScreenshot(requestID);
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Events describe the whole app process rather than one activity, so moving between the host's
     * own screens does not count as going to the background.
     */
    private void registerAppLifecycleCallback(final AppInBackgroundCallback appCallback) {
        unregisterAppLifecycleCallback();
        {
            appLifecycleObserver = new GenericLifecycleObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    switch (event) {
                        case ON_START:
                            if (appCallback != null)
                                appCallback.onForeground();
                            break;
                        case ON_STOP:
                            if (appCallback != null)
                                appCallback.onBackground();
                            break;
                        default:
                            break;
                    }
                }
            };

            ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);
        }
    }

    /**
     * The observer is removed from the lifecycle but the field keeps its reference.
     */
    private void unregisterAppLifecycleCallback() {
        if (appLifecycleObserver != null)
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(appLifecycleObserver);
    }

    //COMMON

    /**
     * <p>Asynchronously send a "Background" command on the {@link com.jalverex.sdk.internal.JalverexXMPPConnection}
     *
     */
    public void sendBackground() {
        sendBackground(null);
    }

    /**
     * <p>Asynchronously send a "Background" command on the {@link com.jalverex.sdk.internal.JalverexXMPPConnection}
     *
     * @param callback the block of work to be executed after the action has been sent
     */
    public void sendBackground(final Runnable callback) {
        if (currentConnection != null && currentConnection.isConnected()) {
            JalverexEvent event = new JalverexEvent();
            event.eventName = "background";
            event.type = IQ.Type.set;
            event.packetID = JalverexUtils.getRandomUUID();
            currentConnection.send(event.getXmppIQ(), callback);
        }
    }

    /**
     * <p>Start the {@link com.jalverex.sdk.internal.JalverexChatActivity} showing the chat history</p>
     *
     * @param animated unused
     */
    public void showView(boolean animated) {
        if (isShowingChat)
            return;
        isShowingChat = true;
        Intent chatIntent = new Intent(JalverexCore.getContext(), JalverexChatActivity.class);
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context currentContext = Jalverex.getContext();
        if (currentContext != null)
            currentContext.startActivity(chatIntent);
    }

    /**
     * <p>Hide the {@link com.jalverex.sdk.internal.JalverexChatActivity}.</p>
     * <p>The Contact will still stay joined in the chat session until termination from either the Endpoint or the backend</p>
     *
     * @param animated true to slide w the Activity out, false to suppress the animation
     */
    public void hideView(boolean animated) {
        hideView(animated, null);
    }

    /**
     * <p>Hide the {@link com.jalverex.sdk.internal.JalverexChatActivity}.</p>
     * <p>The Contact will still stay joined in the chat session until termination from either the Endpoint or the backend</p>
     *
     * @param animated true to slide w the Activity out, false to suppress the animation
     * @param callback a block of Runnable code to be executed after the Activity has been hidden
     */
    public void hideView(boolean animated, final Runnable callback) {
        if (chatActivity != null) {
            chatActivity.hide(animated, callback);
            JalverexConfigurationManager.manager().saveBoolean(false, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
            chatActivity = null;
        } else {
            if (callback != null)
                callback.run();
        }
        isShowingChat = false;

    }

    /**
     * Requires an authenticated connection; otherwise the message is only logged and not queued
     * for later.
     */
    protected void sendMessage(JalverexMessage message) {
        if (currentConnection != null && currentConnection.isConnectedAndAuthenticated()) {
            currentConnection.send(message.xmppMessage(_key));
        } else {
            JalverexLog.VDLog("sendMessage, stream not connected");
        }
    }

    /**
     * <p>Send a chat message to the remote peer</p>
     *
     * @param message        the message to be sent
     * @param overrideType   the message type; null or "text" is sent as "chat"
     * @param optionalClient the optional originating client part
     * @return the message ID
     */
    public String sendMessage(String message, String overrideType, String optionalClient) {
        if (overrideType == null || overrideType.equalsIgnoreCase("text")) overrideType = "chat";
        JalverexMessage msg = new JalverexMessage(message, true, overrideType, optionalClient);
        sendMessage(msg);
        return msg.elementID;
    }

    /**
     * <p>Send a file as a chat attachment</p>
     *
     * @param url         url of the file
     * @param referenceId optional ID of file
     * @param filename    the original file name
     * @param mimeType    the file MIME type
     * @param description the file description
     * @param fileSize    the file size
     */
    public void sendAttachment(final String url, String referenceId, final String filename, String mimeType, String description, final int fileSize) {
        JalverexAttachment attachment = new JalverexAttachment();
        attachment.isOutgoing = true;
        attachment.url = url;
        attachment.filename = filename;
        attachment.referenceId = referenceId == null ? JalverexUtils.getRandomUUIDNoDashes() : referenceId;
        attachment.description = description;
        attachment.mimeType = mimeType;
        if (attachment.mimeType == null) {
            JalverexLog.VELog("Mimetype not set! Defaulting to application/octet-stream");
            attachment.mimeType = "application/octet-stream";
        }
        attachment.fileSize = fileSize;
        attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusOK;
        attachment.attachmentType = JalverexAttachment.getAttachmentType(mimeType);
        attachment.timestamp = new Date();
        sendEvent(attachment.getEvent(_key));
        if (storageManager != null)
            storageManager.manageAttachment(attachment, false);
    }

    /**
     * The first composing call sends a typing packet at once and repeats it every 10 s; later
     * composing calls restart the 10 s cycle without an immediate send. Example: typing at 0 s and
     * 4 s sends at 0, 14, 24 s. Stopping only cancels the timer and sends nothing.
     */
    protected void sendChatState(boolean composing) {
        if (composing) {
            if (timerIsTyping == null) composingTimerAction();
            else {
                timerIsTyping.cancel();
                timerIsTyping.purge();
                timerIsTyping = null;
            }

            timerIsTyping = new Timer("com.jalverex.xmpp.timer.isTyping");
            timerIsTyping.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    composingTimerAction();
                }
            }, 1000 * 10, 10 * 1000);
        } else {
            if (timerIsTyping != null) {
                timerIsTyping.cancel();
                timerIsTyping.purge();
                timerIsTyping = null;
            }
        }
    }

    /**
     * Also runs on the timer thread; nothing is sent without a connection or when no typing
     * message could be built.
     */
    private void composingTimerAction() {
        JalverexXMPPMessage message = JalverexXMPPUtils.generateIsTyping();
        if (message != null && currentConnection != null) {
            currentConnection.send(message);
        }
    }

    //DISSUASION

    private Timer dissuasionTimer;

    /**
     * The delay is the configured dissuasion time in seconds, default 0; 0 or less schedules
     * nothing. Example: 60 fires doDissuasion 60000 ms later unless a presence, a message or
     * termination stops it first.
     */
    private void startDissuasionTimer() {
        stopDissuasionTimer();

        dissuasionTimer = new Timer();

        int dissuasionTime = JalverexConfigurationManager.manager().getConfigurationInt(JalverexConfigurationManager.JalverexSDK_ConfigurationDissuasionTime, 0);
        if (dissuasionTime > 0)
            dissuasionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doDissuasion();
                }
            }, new Date(System.currentTimeMillis() + (dissuasionTime * 1000)));
    }

    private void stopDissuasionTimer() {
        if (dissuasionTimer != null) {
            dissuasionTimer.cancel();
            dissuasionTimer.purge();
            dissuasionTimer = null;
        }
    }

    /**
     * terminate(false) ends the contact without restarting the media fetcher; the chat screen is
     * then hidden with animation and the popup is shown only after the hide has finished.
     */
    private void doDissuasion() {
        stopDissuasionTimer();
        terminate(false);
        hideView(true, new Runnable() {
            @Override
            public void run() {
                showDissuasionPopup();
            }
        });
    }

    /**
     * After a 400 ms delay the current activity is read again up to four times while it is null or
     * still the chat activity; if no other activity turns up, only a log line is written.
     */
    private void showDissuasionPopup() {
        JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
            @Override
            public void run() {

                Activity activity = JalverexCore.manager().getCurrentActivity();
                for (int i = 0; i < 4; i++) {
                    if (activity == null || activity instanceof JalverexChatActivity)
                        activity = JalverexCore.manager().getCurrentActivity();
                }

                if (activity == null || activity instanceof JalverexChatActivity) {
                    JalverexLog.VDLog("Dissuasion popup not shown - Current Activity is null");
                    return;
                }

                AlertDialog.Builder alert;

                if (JalverexUtils.isApiLevelAtLeast(14)) {
                    alert = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog));

                } else {
                    alert = new AlertDialog.Builder(activity);
                }

                String yes = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                String title = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_dissuasion_title");
                String message = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_dissuasion_message");
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();

            }
        }, 400);
    }

    /**
     * Whole seconds, truncated: a wait of 9900 ms gives 9, which manageTermination reports as
     * "cancel". Returns 0 when no start date is set.
     */
    private long getDuration() {
        if (startDate != null) {
            long endTimestamp = new Date().getTime();
            long startTimestamp = startDate.getTime();
            return (endTimestamp - startTimestamp) / 1000;
        }
        return 0;
    }

    /**
     * A contact still waiting for an agent with dissuasion configured is ended outright on going
     * to the background. Otherwise WebRTC is paused, a background command is sent, and only once
     * it has been sent is the flag set and, if the core is started, the connection closed.
     */
    private void manageBackground() {
        int dissuasionTime = JalverexConfigurationManager.manager().getConfigurationInt(JalverexConfigurationManager.JalverexSDK_ConfigurationDissuasionTime, 0);
        if (currentAgent == null && dissuasionTime > 0) {
            terminate();
        } else {
            if (JalverexWebRTCManager.manager().isActive())
                JalverexWebRTCManager.manager().onPause();
            sendBackground(new Runnable() {
                @Override
                public void run() {
                    disconnectionRequestedOnBackground = true;
                    if (!JalverexCore.manager().isStarted()) return;
                    if (currentConnection != null) {
                        currentConnection.disconnect();
                        currentConnection.stopPingTimer();
                    }
                    JalverexAPIManager.manager().stopWidgetLogger();
                    JalverexNotificationManager.dismissNotifications();
                }
            });
        }
    }

    /**
     * <p>Asynchronously send a custom action to the connected agent</p>
     *
     * @param action the action to send
     */
    public void sendAction(JalverexCustomAction action) {
        if (action != null)
            sendEvent(action.getEvent());
    }

    /**
     * <p>Asynchronously send a JalverexEvent to the remote peer</p>
     *
     * @param event the event to send
     */
    public void sendEvent(JalverexEvent event) {
        if (currentConnection != null && currentConnection.isConnected() && event != null)
            currentConnection.send(event.getXmppIQ());
    }

    /**
     * Pages are sent only while connected and are dropped otherwise.
     */
    void _sendPage(JalverexPage page) {
        if (currentConnection != null && currentConnection.isConnected())
            currentConnection.send(page.getEvent().getXmppIQ());
    }

    /**
     * With a pending request the fix is its result under the request id; otherwise it is an
     * unsolicited set with a fresh id. geoRequestID is not cleared here, so later fixes keep using
     * it until enableLocationService replaces it.
     */
    void _sendGeoLocation(JalverexGeoLocation location) {
        String packetID = geoRequestID;
        IQ.Type type = IQ.Type.result;
        if (packetID == null) {
            packetID = JalverexUtils.getRandomUUID();
            type = IQ.Type.set;
        }
        JalverexEvent event = location.getEvent();
        event.packetID = packetID;
        event.type = type;
        sendEvent(event);
    }

    //status checks

    /**
     * <p>Check if the {@link com.jalverex.sdk.internal.JalverexXMPPConnection} is connected and authenticated</p>
     *
     * @return true if connected and authenticated, false otherwise
     */
    public boolean isConnectedAndAuthenticated() {
        return isConnected() && isAuthenticated();
    }

    /**
     * <p>Check if the {@link com.jalverex.sdk.internal.JalverexXMPPConnection} is connected</p>
     *
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        if (currentConnection != null)
            return currentConnection.isConnected();
        else
            return false;
    }

    /**
     * <p>Check if the {@link com.jalverex.sdk.internal.JalverexXMPPConnection} is authenticated</p>
     *
     * @return true if authenticated, false otherwise
     */
    public boolean isAuthenticated() {
        if (currentConnection != null)
            return currentConnection.isAuthenticated();
        else
            return false;
    }

    /**
     * Reads the connection's isConnecting field directly; false when there is no connection.
     */
    public boolean isConnecting() {
        if (currentConnection != null)
            return currentConnection.isConnecting;
        else
            return false;
    }

    /**
     * The reference is kept after dismissing, so showPendingPopup can still bring the dialog back.
     */
    public void dismissPopups() {
        if (callPopupAlertDialog != null)
            callPopupAlertDialog.dismiss();
    }

    //PROTOCOL

    private interface JalverexInternalProtocolCallBack {
        void _onProtocolResponse(JalverexProtocolResponse response);
    }

    /**
     * Keyed by protocol request id; an entry leaves only when a response with that id arrives, so
     * requests never answered keep their entry.
     */
    private HashMap<String, JalverexInternalProtocolCallBack> protocolCallbacks;

    void addProtocolCallback(String packetID, JalverexInternalProtocolCallBack callback) {
        if (protocolCallbacks == null)
            protocolCallbacks = new HashMap<>();
        if (protocolCallbacks != null)
            protocolCallbacks.put(packetID, callback);
    }

    JalverexInternalProtocolCallBack getProtocolCallback(String packetID) {
        if (protocolCallbacks != null) {
            return protocolCallbacks.get(packetID);
        }
        return null;
    }

    void removeProtocolCallback(String packetID) {
        if (protocolCallbacks != null)
            protocolCallbacks.remove(packetID);
    }

    /**
     * Needs the WebRTC video engine and video availability; a missing capture key counts as
     * allowed. Example: engine true, availability true, no capture key gives true.
     */
    boolean canRemoteDoVideo() {
        if (!hasRemoteCapabilities())
            return false;
        boolean sdEnabled = remoteCapabilities.getBooleanValue("MediaAvailability.Video");
        boolean videoCaptureEnabled = remoteCapabilities.hasValue("WebRTC.VideoCapture") ? remoteCapabilities.getBooleanValue("WebRTC.VideoCapture") : true;
        return remoteCapabilities.getBooleanValue("Media.Video.Engines.WebRTC") && sdEnabled && videoCaptureEnabled;
    }

    boolean canRemoteDoAudio() {
        if (!hasRemoteCapabilities())
            return false;
        boolean sdEnabled = remoteCapabilities.getBooleanValue("MediaAvailability.Voice");
        boolean audioCaptureEnabled = remoteCapabilities.hasValue("WebRTC.AudioCapture") ? remoteCapabilities.getBooleanValue("WebRTC.AudioCapture") : true;
        return remoteCapabilities.getBooleanValue("Media.Voice.Engines.WebRTC") && sdEnabled && audioCaptureEnabled;
    }

    boolean canRemoteDoFileTransfer() {
        if (!hasRemoteCapabilities()) {
            return false;
        }
        return remoteCapabilities.getBooleanValue("Media.Sharing.FileTransfer");
    }

    /**
     * Returns 0 with no capabilities or a value that does not parse as an integer, e.g. "10485760"
     * gives 10485760 while "10MB" gives 0.
     */
    int getFileSharingMaxFileSize() {
        if (!hasRemoteCapabilities()) {
            return 0;
        }
        String maxFileSizeString = remoteCapabilities.getStringValue("Media.Sharing.MaxFileSize");
        int maxSize = 0;
        try {
            maxSize = Integer.parseInt(maxFileSizeString);
        } catch (Exception ex) {

        }
        return maxSize;
    }

    void sendProtocolResponse(JalverexProtocolResponse response) {
        sendProtocolResponse(response, null);
    }

    void sendProtocolRequest(JalverexProtocolRequest request, JalverexContact.JalverexProtocolCallBack callback) {
        sendProtocolRequest(request, callback, null);
    }

    /**
     * Sent only when a connection object exists, whether or not it is connected.
     */
    void sendProtocolResponse(JalverexProtocolResponse response, JalverexBackgroundQueue queue) {
        if (currentConnection != null)
            currentConnection.send(response.xmppIQ());
    }

    /**
     * The callback is registered before the request is sent so a fast response cannot miss it.
     * With a queue the callback runs on that queue; otherwise it runs on the thread that delivered
     * the response.
     */
    void sendProtocolRequest(final JalverexProtocolRequest request, final JalverexContact.JalverexProtocolCallBack callback, final JalverexBackgroundQueue queue) {
        addProtocolCallback(request.id, new JalverexInternalProtocolCallBack() {
            @Override
            public void _onProtocolResponse(final JalverexProtocolResponse response) {
                if (callback != null) {
                    if (queue != null) {
                        JalverexUtils.dispatch_async(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProtocolCompleteEvent(request, response);
                            }
                        }, queue);
                    } else {
                        callback.onProtocolCompleteEvent(request, response);
                    }
                }
            }
        });
        if (currentConnection != null)
            currentConnection.send(request.xmppIQ());
    }

    /**
     * A response first resolves its pending callback, which is removed before it runs so it cannot
     * fire twice; every object, responses included, then goes on to onProtocolEvent by type.
     */
    void manageProtocol(JalverexProtocolObject object) {
        if (object == null)
            return;
        if (object instanceof JalverexProtocolResponse) {
            JalverexInternalProtocolCallBack cb = getProtocolCallback(object.id);
            if (cb != null) {
                removeProtocolCallback(object.id);
                cb._onProtocolResponse((JalverexProtocolResponse) object);
            }
        }
        onProtocolEvent(object, object.type, object.id, object.payload);
    }

    /**
     * The WebRTC manager's own type is checked first. Capabilities are stored and, for a request,
     * answered with the local ones; MediaOffer goes to the offer listeners; a WebRTC request is
     * acknowledged empty before WebRTC is created from its payload; any other type gets an
     * "unsupported" response with the object's id.
     */
    void onProtocolEvent(JalverexProtocolObject object, String type, String id, Object payload) {
        if (type != null) {

            if (isWebRTCAvailable() && type.equalsIgnoreCase(JalverexWebRTCManager.manager().getWebRTCId())) {
                JalverexWebRTCManager.manager().onProtocolEvent(object, type, id, payload);
            } else if (type.equals("Capabilities")) {

                parseRemoteCapabilities((JSONObject) payload);
                if (object instanceof JalverexProtocolRequest)
                    sendLocalCapabilities(object.id);

            } else if (type.equals("MediaOffer")) {

                onMediaOffer((JSONObject) payload, id);

            } else if (type.equals("WebRTC")) {
                if (object instanceof JalverexProtocolRequest) {
                    sendProtocolResponse(JalverexProtocolResponse.response(object.id, null, null));
                    JalverexWebRTCManager.manager().getWebRTC((JSONObject) payload, new JalverexWebRTCManager.JalverexWebRTCMakerCallback() {
                        @Override
                        public void onWebRTCCreated(JalverexWebRTC webrtc) {
                            notifyMediaStatusChanged(getMedia());
                        }
                    });
                }
            } else {
                sendProtocolResponse(JalverexProtocolResponse.response(object.id, "unsupported", null));
            }

        }
    }

    /**
     * The protocol id becomes the offer's source, and the four wantsTo levels arrive at the
     * listeners as local audio, local video, remote audio, remote video; an offer that does not
     * parse is dropped.
     */
    void onMediaOffer(JSONObject json, String from) {

        JalverexMediaOfferRequest request = JalverexMediaOfferRequest.offerFromJSON(json, from);
        if (request != null) {
            if (internalMediaCallbackList != null)
                for (JalverexInternalMediaCallbacks object : internalMediaCallbackList) {
                    if (object != null)
                        object.onMediaRequest(request, request.wantsTo("Voice.tx"), request.wantsTo("Video.tx"), request.wantsTo("Voice.rx"), request.wantsTo("Video.rx"));
                }
        }
    }

    void sendLocalCapabilities(String requestID) {
        if (requestID != null) {
            sendProtocolResponse(JalverexProtocolResponse.response(requestID, null, getLocalCapabilities().toJSON()));
        }
    }

    /**
     * Null or unparsable JSON is ignored; parsed capabilities go to every media listener, the
     * _init one of which stores them.
     */
    void parseRemoteCapabilities(JSONObject json) {
        if (json == null)
            return;
        JalverexCapabilities caps = JalverexCapabilities.capsFromJSON(json);
        if (caps != null) {
            if (mediaEventCallbackList != null) {
                for (int i = 0; i < mediaEventCallbackList.size(); i++) {
                    JalverexContact.JalverexMediaCallbacks cb = (JalverexContact.JalverexMediaCallbacks) mediaEventCallbackList.get(i).callback;
                    if (cb != null) cb.onCapabilities(caps);
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // WEBRTC MANAGEMENT
    // ---------------------------------------------------------------

    void _startWebRTC() {
        _startWebRTC(true, true, false);
    }

    void _startWebRTC(boolean audio, boolean frontCamera, boolean backCamera) {
        _startWebRTC(audio, frontCamera, backCamera, null);
    }

    void _startWebRTC(boolean audio, boolean frontVideo, boolean backVideo, JalverexContact.JalverexMediaCallbacks callback) {
        _startWebRTC(audio, frontVideo, backVideo, true, true, callback);
    }

    /**
     * Fails fast, non-terminal, without WebRTC, then reports waiting and asks permissions. After
     * the offer is answered, all media off is a terminal error with no message, an error response
     * is a non-terminal error with its text, and success moves WebRTC to the media before telling
     * only this callback.
     */
    void _startWebRTC(final boolean useAudio, final boolean useFrontCamera, final boolean useBackCamera, final boolean wantToReceiveRemoteAudio, final boolean wantToReceiveRemoteVideo, final JalverexContact.JalverexMediaCallbacks callback) {

        if (!isWebRTCAvailable()) {
            if (callback != null)
                callback.onError(false, "webrtc not available");
            return;
        }
        if (callback != null)
            callback.onWaiting();

        _requestPermissionsForWebRTC(useAudio, useFrontCamera || useBackCamera, new Runnable() {
            @Override
            public void run() {

                JalverexWebRTCManager.manager().getWebRTC(new JalverexWebRTCManager.JalverexWebRTCMakerCallback() {
                    @Override
                    public void onWebRTCCreated(JalverexWebRTC webrtc) {

                        sendMediaOfferRequest(useAudio, useFrontCamera || useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, new JalverexContact.JalverexProtocolCallBack() {
                            @Override
                            public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {
                                if (response != null && response.error == null) {
                                    final JalverexMedia media = manageMediaOfferResponse(useAudio, useFrontCamera, useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, response);
                                    if (media.isAllOff()) {
                                        if (callback != null)
                                            callback.onError(true, null);
                                        return;
                                    }

                                    JalverexWebRTCManager.manager().getWebRTC(new JalverexWebRTCManager.JalverexWebRTCMakerCallback() {
                                        @Override
                                        public void onWebRTCCreated(JalverexWebRTC webrtc) {
                                            if (webrtc != null)
                                            webrtc.transitMedia(media, false, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (callback != null)
                                                        callback.onMediaStatusChanged(media);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    if (callback != null)
                                        callback.onError(false, response.error);
                                }
                            }
                        }, null);
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onError(false, "missing user permissions");
            }
        });
    }

    /**
     * Each direction is kept only when the peer's answer matches what was asked. Example: asking
     * audio and video both ways, answered with voice tx and rx true and video false, gives
     * canReceiveAudio true and canReceiveVideo false, so status becomes voice both ways and no
     * video. An error response forces all off; an unparsable one leaves the status unchanged.
     */
    JalverexMedia manageMediaOfferResponse(boolean useAudio, boolean useFrontCamera, boolean useBackCamera, boolean wantToReceiveRemoteAudio, boolean wantToReceiveRemoteVideo, JalverexProtocolResponse response) {

        JalverexMediaOfferResponse offerResponse = JalverexMediaOfferResponse.offerFromJSON((JSONObject) response.payload);
        if (offerResponse != null) {
            boolean voiceTx = offerResponse.canDo("Voice.tx");
            boolean videoTx = offerResponse.canDo("Video.tx");
            boolean voiceRx = offerResponse.canDo("Voice.rx");
            boolean videoRx = offerResponse.canDo("Video.rx");

            boolean canReceiveAudio = (wantToReceiveRemoteAudio == voiceTx && useAudio == voiceRx);
            boolean canReceiveVideo = (wantToReceiveRemoteVideo == videoTx && (useFrontCamera || useBackCamera) == videoRx);

            if (canReceiveAudio || canReceiveVideo)
                currentMediaStatus.set(voiceRx, videoRx, voiceTx, videoTx);
            else
                currentMediaStatus.set(false, false, false, false);
        }
        if (response.error != null) {
            currentMediaStatus.set(false, false, false, false);
        }
        return currentMediaStatus;
    }

    private boolean _hasPermissionForAudio() {
        return JalverexCore.manager().hasPermission(android.Manifest.permission.RECORD_AUDIO);
    }

    private boolean _hasPermissionForVideo() {
        return JalverexCore.manager().hasPermission(android.Manifest.permission.CAMERA);
    }

    private boolean _hasPermissionForAudioVideo() {
        return _hasPermissionForAudio() && _hasPermissionForVideo();
    }

    /**
     * Video also needs the microphone, so it is added when missing even if audio was not asked.
     * Example: audio false, video true, microphone held, camera not gives just CAMERA. Success or
     * failure runs the matching runnable.
     */
    private void _requestPermissionsForWebRTC(boolean audio, boolean video, final Runnable success, final Runnable failure) {

        ArrayList<String> permissions = new ArrayList<>();
        if (audio && !_hasPermissionForAudio()) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (video) {
            if ((!_hasPermissionForAudio()) && !permissions.contains(android.Manifest.permission.RECORD_AUDIO)) {
                permissions.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (!_hasPermissionForVideo()) {
                permissions.add(android.Manifest.permission.CAMERA);
            }
        }
        String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
        JalverexCore.manager().requestPermissions(permissionsArray, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
            @Override
            public void onSuccess() {
                if (success != null)
                    success.run();
            }

            @Override
            public void onFailure() {
                if (failure != null)
                    failure.run();
            }
        });
    }

    /**
     * Every listener is told to wait first. Denied permissions announce the unchanged current
     * media so listeners can leave the waiting state; a rejected or failed offer sends a terminal
     * "rejected" error to every listener.
     */
    void changeMedia(final boolean useAudio, final boolean useFrontCamera, final boolean useBackCamera, final boolean wantToReceiveRemoteAudio, final boolean wantToReceiveRemoteVideo, final boolean wasOffered) {

        if (mediaEventCallbackList != null)
            for (int i = 0; i < mediaEventCallbackList.size(); i++) {
                JalverexContact.JalverexMediaCallbacks cb = (JalverexContact.JalverexMediaCallbacks) mediaEventCallbackList.get(i).callback;
                if (cb != null) cb.onWaiting();
            }

        _requestPermissionsForWebRTC(useAudio, useFrontCamera || useBackCamera, new Runnable() {
            @Override
            public void run() {
                JalverexContactCore.this.sendMediaOfferRequest(useAudio, useFrontCamera || useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, new JalverexContact.JalverexProtocolCallBack() {
                    @Override
                    public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {
                        if (response != null && response.error == null) {
                            final JalverexMedia media = manageMediaOfferResponse(useAudio, useFrontCamera, useBackCamera, wantToReceiveRemoteAudio, wantToReceiveRemoteVideo, response);
                            JalverexWebRTCManager.manager().getWebRTC(new JalverexWebRTCManager.JalverexWebRTCMakerCallback() {
                                @Override
                                public void onWebRTCCreated(JalverexWebRTC webrtc) {

                                    if (webrtc != null)
                                    webrtc.transitMedia(media, wasOffered, new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyMediaStatusChanged(media);
                                        }
                                    });
                                }
                            });
                        } else {
                            if (mediaEventCallbackList != null)
                                for (int i = 0; i < mediaEventCallbackList.size(); i++) {
                                    JalverexContact.JalverexMediaCallbacks cb = (JalverexContact.JalverexMediaCallbacks) mediaEventCallbackList.get(i).callback;
                                    if (cb != null)
                                        cb.onError(true, "rejected");
                                }
                        }
                    }
                }, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                notifyMediaStatusChanged(getMedia());
            }
        });

    }

    JalverexMedia getMedia() {
        return currentMediaStatus;
    }

    void notifyMediaStatusChanged(JalverexMedia media) {
        JalverexLog.VDLog("JalverexMedia", "Notifying media changed -> " + media);
        if (mediaEventCallbackList != null)
            for (int i = 0; i < mediaEventCallbackList.size(); i++) {
                JalverexContact.JalverexMediaCallbacks cb = (JalverexContact.JalverexMediaCallbacks) mediaEventCallbackList.get(i).callback;
                if (cb != null) cb.onMediaStatusChanged(media);
            }
    }

    /**
     * WebRTC needs an API level above 17.
     */
    static boolean isWebRTCAvailable() {
        return JalverexUtils.isApiLevelHigherThan(17);
    }

    /**
     * The attachment is stored as uploading straight away so it shows up before the upload starts
     * 500 ms later. new Handler() binds to the calling thread's looper, so this must be called on
     * a thread that has one. A failed upload is stored again with status failed; success changes
     * nothing here.
     */
    public void uploadAndSendAttachment(final JalverexAttachment attachment) {
        attachment.isOutgoing = true;
        if (attachment.referenceId == null) {
            attachment.referenceId = JalverexUtils.getRandomUUIDNoDashes();
        }
        attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusUploading;
        JalverexChatStorageManager.manager().manageAttachment(attachment, false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JalverexAPIManager.manager().uploadAttachment(attachment, new JalverexAPIManager.JalverexResponse() {
                    @Override
                    public void onFailure(VolleyError error) {
                        attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusFailed;
                        JalverexChatStorageManager.manager().manageAttachment(attachment, false);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {

                    }
                });
            }
        }, 500);
    }

    private void onJoin() {
    }
}
