/*
 * Runs one XMPP-over-TCP session through Smack: a lazily created shared instance owns the
 * connection, a background queue and a ping timer. connect() builds the configuration, IQ
 * providers and listeners once per instance, then on the queue connects, logs in and starts a
 * 20-second ping, turning failures into reason codes for XMPPConnectionCallbacks. Incoming stanzas
 * pass through one sync listener that queues delivery receipts, reports typing, decodes raw JSON
 * messages and forwards presences to XMPPMessageCallbacks, while a sending listener reports
 * outgoing messages and custom actions. All sends go through send(), which transmits only while
 * connected and authenticated but always runs its completion. destroyConnection waits on a latch
 * released by a no-op send before disconnecting and clearing the singleton.
 */
package com.jalverex.sdk.internal;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.xmpp.JalverexIQ;
import com.jalverex.sdk.model.xmpp.JalverexIQHandler;
import com.jalverex.sdk.model.xmpp.JalverexIQProvider;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.UnparseableStanza;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Nonza;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.TopLevelStreamElement;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class JalverexXMPPConnection {
    private static final String TAG = "JalverexXMPPManager";

    /**
     * Null until initXMPP builds it and null again after _destroyConnection; public checks test it
     * before use.
     */
    private XMPPTCPConnection xmppStream = null;

    /**
     * Cleared by _destroyConnection, so the next currentConnection call builds a fresh instance
     * with its own queue and unset init flags.
     */
    private static JalverexXMPPConnection sInstance;

    /**
     * These three flags make initXMPP, addParsers and addListeners run once per instance, however
     * often connect is called.
     */
    private boolean isInitHost = false;
    private boolean isInitListeners = false;
    private boolean isInitParsers = false;
    /**
     * Set before connect dispatches its work and cleared when that work succeeds or fails, so a
     * connect call made in between returns at once.
     */
    public boolean isConnecting = false;

    private String host = null;
    /**
     * Null until setEncryptionKey is called.
     */
    private String key = null;
    /**
     * reconnect overwrites this with the saved contact ID before connecting again.
     */
    private String password = null;
    private String user = null;

    /**
     * Attached in currentConnection; connect's work, receipts and every send are dispatched onto
     * it.
     */
    private JalverexBackgroundQueue backgroundQueue;

    /**
     * Methods are called from the stanza listeners in addListeners, possibly on Smack's threads
     * rather than the caller's.
     */
    public interface XMPPMessageCallbacks {
        void onReceiveAction(JalverexEvent action);
        void onSendAction(JalverexCustomAction action);
        void onReceiveMessage(JalverexMessage xmppMessage);
        void onSendMessage(JalverexMessage xmppMessage);
        void onReceivePresence(JalverexPresence presence);
        void onSendPresence(JalverexPresence presence);
        void onIsTyping(boolean typing);
    }

    /**
     * onConnected and onAuthenticated are fired both by the Smack ConnectionListener and by
     * connect's own code, so an implementation can see each more than once per connect.
     */
    public interface XMPPConnectionCallbacks {
        void onConnecting();
        void onConnected();
        void onDisconnecting();
        void onDisconnected(int type, String message);
        void onReconnecting();
        void onAuthenticated();
        void onConnectionDidFailAuthentication();
    }

    /**
     * Listeners read the field when an event arrives, so a replacement applies to later events.
     */
    public void setMessageCallbacks(XMPPMessageCallbacks xmppMessageCallbacks) {
        this.contactMessageCallbacks = xmppMessageCallbacks;
    }

    public void setConnectionCallbacks(XMPPConnectionCallbacks xmppConnectionCallbacks) {
        this.connectionCallbacks = xmppConnectionCallbacks;
    }

    private XMPPMessageCallbacks contactMessageCallbacks = null;

    private XMPPConnectionCallbacks connectionCallbacks = null;

    /**
     * Synchronized so concurrent first calls share one instance; the queue is attached here,
     * before the instance is returned.
     */
    public static synchronized JalverexXMPPConnection currentConnection() {
        if (sInstance == null) {
            sInstance = new JalverexXMPPConnection();
            sInstance.backgroundQueue = new JalverexBackgroundQueue("XMPP Queue");
        }
        return sInstance;
    }

    private Timer pingTimer;

    /**
     * Cancels any earlier timer first, so one timer runs at most; the first ping fires now and
     * then every 20000 ms (20 s). Pings go through send, so none go out until authenticated.
     */
    public synchronized void startPingTimer() {
        stopPingTimer();
        pingTimer = new Timer();
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                JalverexLog.VDLog("Ping...");
                send(new Ping());
            }
        },  new Date(System.currentTimeMillis()), 20000);
    }

    /**
     * Cancel, purge and null the timer; with no timer it does nothing.
     */
    public synchronized void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer.purge();
            pingTimer = null;
        }
    }

    public static void destroyConnection() {
        destroyConnection(true);
    }

    /**
     * With async the teardown is handed to dispatch_async without a queue argument; otherwise the
     * caller blocks until the latch is released and the stream is closed.
     */
    public static void destroyConnection(boolean async) {
        if (async) {
            JalverexUtils.dispatch_async(new Runnable() {
                @Override
                public void run() {
                    _destroyConnection();
                }
            });
        } else {
            _destroyConnection();
        }
    }

    /**
     * Acts only when both the instance and its stream exist. An instance whose stream was never
     * built stays in place. The ping timer is stopped before disconnecting, the sends already
     * queued (such as terminate's close) go out first, and the queue is told to stop after the
     * stream is closed.
     */
    private static void _destroyConnection() {
        if (sInstance != null && sInstance.xmppStream != null) {
            sInstance.stopPingTimer();
            // A null element matches neither instanceof test in send, so nothing is transmitted,
            // but the completion still runs on the queue and releases this latch.
            final CountDownLatch sent = new CountDownLatch(1);
            sInstance.send(null, new Runnable() {
                @Override
                public void run() {
                    sent.countDown();
                }
            });
            // The wait has no timeout; an interrupt skips the wait and goes straight to
            // disconnect.
            try {
                sent.await();
            } catch (InterruptedException e) {
                //ignore
            }
            // Disconnect before nulling the fields, since the stream and queue cannot be reached
            // afterwards.
            sInstance.xmppStream.disconnect();
            sInstance.xmppStream = null;
            sInstance.backgroundQueue.requestStop();
            sInstance.backgroundQueue = null;
            sInstance = null;
        }

    }

    /**
     * Builds a set-type IQ event named "close" whose JSON holds elapsedTime and, when given,
     * reason; sendTerminate(null, 1500) yields only elapsedTime 1500. It goes through send, so it
     * is skipped when not authenticated.
     */
    public void sendTerminate(String reason, long elapsedTime) {
        JalverexEvent vEvent = new JalverexEvent();

        vEvent.type = IQ.Type.set;
        vEvent.eventName = "close";
        JSONObject eventData = new JSONObject();

        if (reason != null) {
            JalverexUtils.putJSONString(eventData, "reason", reason);
        }

        JalverexUtils.putJSONLong(eventData, "elapsedTime", elapsedTime);

        vEvent.eventData = eventData;

        IQ vXmppIQ = vEvent.getXmppIQ();

        send(vXmppIQ);
    }

    /**
     * This key decrypts the raw JSON of incoming messages and is passed to JalverexMessage for
     * outgoing ones.
     */
    @SuppressWarnings("unused")
    public void setEncryptionKey(String key) {
        this.key = key;
    }

    /**
     * False when the stream was never built or has been destroyed.
     */
    public boolean isConnected() {
        if (xmppStream != null && xmppStream.isConnected()) {
            return true;
        }

        return false;
    }

    public boolean isAuthenticated() {
        if (xmppStream != null && xmppStream.isAuthenticated()) {
            return true;
        }
        return false;
    }

    /**
     * send uses this to decide whether to transmit.
     */
    public boolean isConnectedAndAuthenticated() {
        return isConnected() && isAuthenticated();
    }

    /**
     * Built in addParsers and wrapped in a new JalverexIQHandler on each connect.
     */
    private JalverexIQHandler.JalverexIQHandlerI customIQHandler;

    /**
     * The handler returns null, so no IQ reply is produced here. It copies the stanza id and IQ
     * type into the event before the callback sees it. Non-JalverexIQ requests are only logged.
     */
    private void addParsers() {
        customIQHandler = new JalverexIQHandler.JalverexIQHandlerI() {
            @Override
            public IQ handleIQ(org.jivesoftware.smack.packet.IQ originalIQ) {
                JalverexLog.VDLog(TAG, "Custom handelr originalIQ" + originalIQ.toXML(null));
                if (originalIQ instanceof JalverexIQ) {
                    JalverexIQ jalverexIQ = (JalverexIQ) originalIQ;
                    jalverexIQ.event.packetID = jalverexIQ.getStanzaId();
                    jalverexIQ.event.type = jalverexIQ.getType();

                    if (contactMessageCallbacks != null) {
                        contactMessageCallbacks.onReceiveAction(jalverexIQ.event);
                    }
                } else {
                    JalverexLog.VDLog(TAG, "Custom handelr unhandled" + originalIQ.toXML(null));
                }
                return null;
            }
        };

        // Both the "request" and "event" elements in this namespace are parsed into JalverexIQ by
        // the same provider.
        ProviderManager.addIQProvider("request", "http://jalverex.org/xmpp", new JalverexIQProvider());
        ProviderManager.addIQProvider("event", "http://jalverex.org/xmpp", new JalverexIQProvider());
    }

    private void addListeners() {

        // Needs xmppStream to exist, so connect runs it after initXMPP; every listener is added to
        // the current instance's stream.
        JalverexXMPPConnection.currentConnection().xmppStream.addConnectionListener(new ConnectionListener() {

            @Override
            public void connected(XMPPConnection connection) {
                JalverexLog.VDLog(TAG, "connected");
                if (connectionCallbacks != null) {
                    connectionCallbacks.onConnected();
                }
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onAuthenticated();
                }

            }

            // Closing always stops pinging. It is reported as OK with no message.
            @Override
            public void connectionClosed() {
                JalverexLog.VDLog(TAG, "connectionClosed");

                stopPingTimer();

                if (connectionCallbacks != null) {
                    connectionCallbacks.onDisconnected(JalverexValues.JalverexConnectionReasonOK, null);
                }
            }

            // Messages containing either substring are reported as a generic error, all others as an error.
            // The match is case-sensitive.
            @Override
            public void connectionClosedOnError(Exception e) {
                JalverexLog.VDLog(TAG, "connectionClosedOnError" + e.toString());
                int reconnectReason = JalverexValues.JalverexConnectionReasonError;
                String msg = e.getMessage();
                // A null message skips the test and is reported as a plain error.
                if (msg != null && ((msg.contains("Software caused connection abort")) ||
                        msg.contains("timeout"))) {
                    reconnectReason = JalverexValues.JalverexConnectionReasonGenericError;
                }
                if (connectionCallbacks != null) {
                    connectionCallbacks.onDisconnected(reconnectReason, e.getMessage());
                }

            }
        });

        // The filter accepts every outgoing stanza; chat-state and receipt messages return early,
        // so typing notices and receipts are not reported through onSendMessage.
        JalverexXMPPConnection.currentConnection().xmppStream.addStanzaSendingListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                JalverexLog.VDLog(TAG, "**** Process Packet OUT " + packet.toXML(null));
                if (null == contactMessageCallbacks) {
                    return;
                }

                if ( packet instanceof JalverexXMPPMessage) {
                    JalverexXMPPMessage xmppMessage = (JalverexXMPPMessage) packet;
                    if (JalverexXMPPUtils.hasChatState(xmppMessage)) {
                        return;
                    }

                    if (JalverexXMPPUtils.isReceipt(xmppMessage)) {
                        return;
                    }

                    // The key is read from the current instance when each message is sent.
                    JalverexMessage message = new JalverexMessage(xmppMessage, JalverexXMPPConnection.currentConnection().key);
                    message.isOutgoing = true;
                    contactMessageCallbacks.onSendMessage(message);
                } else if(packet instanceof JalverexIQ) {
                    JalverexIQ jalverexIQ = (JalverexIQ) packet;
                    JalverexEvent event = jalverexIQ.event;
                    // Only IQ events named "custom", compared ignoring case, are reported, as a
                    // JalverexCustomAction built from the packet id, subname and data.
                    if (event != null && event.eventName != null && event.eventName.equalsIgnoreCase("custom")) {
                        JalverexCustomAction action = new JalverexCustomAction(event.packetID, event.eventSubname, event.eventData);
                        contactMessageCallbacks.onSendAction(action);
                    }
                }
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                return true;
            }
        });

        JalverexXMPPConnection.currentConnection().xmppStream.addStanzaDroppedListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {

            }
        });


        // Runs for every incoming stanza and splits on its type: Message, IQ or Presence.
        JalverexXMPPConnection.currentConnection().xmppStream.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {

                JalverexLog.VDLog("processPacket", "PACKET IN " + packet.toXML(null));
                if ( packet instanceof Message ) {
                    final Message msg = (Message)packet;

                    // send receipt
                    if (!JalverexXMPPUtils.isReceipt(msg) && !JalverexXMPPUtils.hasChatState(msg)) {
                        JalverexUtils.dispatch_async(new Runnable() {
                            @Override
                            public void run() {
                                Message receipt = JalverexXMPPUtils.generateReceipt(msg);
                                if (xmppStream != null &&
                                        xmppStream.isConnected()) {
                                    send(receipt);
                                }
                            }
                        }, backgroundQueue);
                    }

                    // handle the message
                    if (null != contactMessageCallbacks) {

                        // This return leaves processStanza, so the "IN Message" log below is
                        // skipped for receipts.
                        if (JalverexXMPPUtils.isReceipt(msg)) {
                            return;
                        }

                        if (JalverexXMPPUtils.hasChatState(msg)) {
                            contactMessageCallbacks.onIsTyping(JalverexXMPPUtils.isTyping(msg));
                        } else {
                            // The raw payload is the text of a "raw" element in the
                            // "jabber:client" namespace; unparseable text leaves rawJSONObject
                            // null, which is still passed to decryptJSON.
                            StandardExtensionElement extensionRaw =
                                    (StandardExtensionElement) msg.getExtension("raw", "jabber:client");

                            JalverexMessage messageToPost = null;
                            if (extensionRaw != null) {
                                String rawContent = extensionRaw.getText();
                                JSONObject rawJSONObject = null;

                                if (rawContent != null) {
                                    try {
                                        rawJSONObject = new JSONObject(rawContent);
                                    } catch (Exception ignore) {
                                    }
                                }

                                JSONObject decryptedJSON =
                                        (JSONObject) JalverexUtils.decryptJSON(rawJSONObject, key);

                                if (decryptedJSON != null) {
                                    JalverexLog.VDLog("RAW CONTENT " + decryptedJSON.toString());
                                }

                                // Raw JSON with is_bot true becomes a JalverexBotMessage. Anything
                                // else goes through jalverexMessageFromRawJSON.
                                if (JalverexUtils.getJSONBoolean(decryptedJSON, "is_bot")) {
                                    messageToPost = new JalverexBotMessage(msg, decryptedJSON);

                                } else {
                                    messageToPost = JalverexMessage.jalverexMessageFromRawJSON(decryptedJSON);
                                }
                            }

                            // messageToPost stays null when there is no raw element, and
                            // onReceiveMessage is then called with null.
                            if (messageToPost != null) {
                                messageToPost.isOutgoing = false;
                            }

                            contactMessageCallbacks.onReceiveMessage(messageToPost);
                        }
                    }
                    JalverexLog.VDLog(TAG, "IN Message: " + msg.toXML(null));
                } else if (packet instanceof IQ) {
                    // IQs are only logged here; "request" and "event" IQs are handled by the
                    // handlers registered in connect.
                    IQ iq = (IQ) packet;

                    JalverexLog.VDLog(TAG, "IN IQ: " + iq.toXML(null).toString());
                } else if (packet instanceof Presence) {
                    // CONVERT
                    Presence xmppPresence = (Presence) packet;
                    // Each incoming presence is converted and forwarded as is.
                    JalverexPresence presence = new JalverexPresence(xmppPresence);

                    if (contactMessageCallbacks != null) {
                        contactMessageCallbacks.onReceivePresence(presence);
                    }
                    JalverexLog.VDLog(TAG, "IN Presence: " + xmppPresence.toXML(null).toString());
                }
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                return true;
            }
        });
    }


    /**
     * Requires TLS with strict hostname checks, sends no initial presence, uses host as both
     * server and XMPP domain, and sets the resource to SDK name and version joined by "|". A
     * stringprep failure is only printed and the build continues.
     */
    private void initXMPP(String host, String user, String password) {
        this.user = user;
        this.password = password;
        this.host = host;

        // connection config

        String resource = JalverexUtils._getJalverexSDKName() + "|" + JalverexUtils._getJalverexSDKVersion();

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setUsernameAndPassword(user, password)
                .setHost(this.host)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHostnameVerifier(new StrictHostnameVerifier());

        builder.setSendPresence(false);

        try {
            builder.setResource(resource);
            builder.setXmppDomain(this.host);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        // smack config
        Roster.setRosterLoadedAtLoginDefault(false);
        // These Smack settings are static defaults for every connection in the process;
        // reconnection waits a fixed 3 seconds.
        ReconnectionManager.setEnabledPerDefault(true);
        ReconnectionManager.setDefaultFixedDelay(3);

        // PLAIN is registered and unblacklisted while SCRAM-SHA-1 and DIGEST-MD5 are blacklisted,
        // steering authentication to PLAIN.
        SASLAuthentication.registerSASLMechanism(new SASLPlainMechanism());
        SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");

        XMPPTCPConnectionConfiguration xmppConfig = builder.build();
        xmppStream = new XMPPTCPConnection(xmppConfig);

        // Stanzas that fail to parse are dropped without any callback.
        xmppStream.setParsingExceptionCallback(new ParsingExceptionCallback() {
            @Override
            public void handleUnparsableStanza(UnparseableStanza stanza) {

            }
        });

        // Unknown IQ requests get no reply from Smack.
        xmppStream.setUnknownIqRequestReplyMode(SmackConfiguration.UnknownIqRequestReplyMode.doNotReply);


        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(xmppStream);
        // Reconnection failure is reported as a reconnection error with the message "reconnection failed".
        reconnectionManager.addReconnectionListener(new ReconnectionListener() {
            @Override
            public void reconnectingIn(int seconds) {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onReconnecting();
                }
            }

            @Override
            public void reconnectionFailed(Exception e) {
                if (connectionCallbacks != null) {
                    connectionCallbacks.onDisconnected(JalverexValues.JalverexConnectionReasonReconnectionError, "reconnection failed");
                }
            }
        });
    }

    /**
     * host reaches only the first initXMPP call on this instance; user and password are used again
     * by login on every call.
     */
    public void connect(final String host, final String user, final String password) {
        if (isConnecting) {
            return;
        }

        isConnecting = true;

        if (!isInitHost) {
            initXMPP(host, user, password);
            isInitHost = true;
        }

        if (!isInitParsers) {
            addParsers();
            isInitParsers = true;
        }

        if (!isInitListeners) {
            addListeners();
            isInitListeners = true;
        }


        // A new get and set handler pair is registered on every connect, wrapping the same
        // customIQHandler.
        JalverexIQHandler iqHandler = new JalverexIQHandler(customIQHandler);
        xmppStream.registerIQRequestHandler(iqHandler.getGetTypeHandler());
        xmppStream.registerIQRequestHandler(iqHandler.getSetTypeHandler());

        // No pings are sent while connecting; the timer starts again only after login succeeds.
        stopPingTimer();

        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnecting();
                    }

                    // connect, then login, then the ping timer, in that order; an exception at any
                    // step skips the rest and goes to the catch block.
                    currentConnection().xmppStream.connect();

                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnected();
                    }

                    currentConnection().xmppStream.login(user, password);

                    if (connectionCallbacks != null) {
                        connectionCallbacks.onAuthenticated();
                    }

                    startPingTimer();

                    //reset
                    isConnecting = false;

                } catch (Exception e) {

                    isConnecting = false;

                    if (connectionCallbacks != null) {
                        // Failures without a message are reported as an error. A SASL
                        // not-authorized failure is reported as an auth error and also fires
                        // onConnectionDidFailAuthentication. A message containing
                        // "UnknownHostException" or "timeout" yields a timeout, even over auth.
                        int reconnectReason = JalverexValues.JalverexConnectionReasonError;

                        // errorMsg below is non-null because of this check; for example a message
                        // containing "UnknownHostException" becomes a timeout.
                        if (e.getMessage() != null) {
                            if (e instanceof SASLErrorException) {
                                SASLErrorException saslError = (SASLErrorException) e;

                                SaslStreamElements.SASLFailure failure = saslError.getSASLFailure();

                                if (failure != null) {
                                    String errorString = failure.getSASLErrorString();
                                    String desc = failure.getDescriptiveText();

                                    if ("not-authorized".equalsIgnoreCase(errorString)) {
                                        JalverexLog.VDLog("Connection auth failed");

                                        if ("cleared".equalsIgnoreCase(desc)) {
                                            JalverexLog.VDLog("Connection auth failed - reason: cleared");
                                        }

                                        reconnectReason = JalverexValues.JalverexConnectionReasonErrorAuth;
                                        connectionCallbacks.onConnectionDidFailAuthentication();
                                    }

                                }

                            }

                            String errorMsg = e.getMessage();

                            if (errorMsg.contains("UnknownHostException") ||
                                    errorMsg.contains("timeout")) {

                                reconnectReason = JalverexValues.JalverexConnectionReasonTimeout;
                            }
                        }

                        // Pinging stops before the failure is reported.
                        stopPingTimer();

                        connectionCallbacks.onDisconnected(reconnectReason, e.getMessage());
                    }
                }
            }
        }, backgroundQueue);
    }

    /**
     * Leaves the stream and singleton in place so connect or reconnect can reuse them; the
     * ConnectionListener reports the close as OK.
     */
    public void disconnect() {
        if (xmppStream != null) {
            xmppStream.disconnect();
        }
    }

    /**
     * Acts only on a built, disconnected stream; it reuses the stored host and user, and connect's
     * isConnecting guard stops overlapping attempts.
     */
    public void reconnect() {
        if (xmppStream != null && !xmppStream.isConnected()) {
            this.password = JalverexConfigurationManager.getSavedContactID();
            connect(this.host, this.user, this.password);
        }
    }

    public void send(TopLevelStreamElement element) {
        send(element, null);
    }

    /**
     * Stanzas and nonzas are sent only while connected and authenticated, otherwise skipped;
     * not-connected and interrupt exceptions are dropped, and the completion runs in every case.
     */
    public void send(final TopLevelStreamElement element, final Runnable completionRunnable) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                if (isConnectedAndAuthenticated()) {
                    try {
                        if (element instanceof Stanza) {
                            xmppStream.sendStanza((Stanza) element);
                        } else if (element instanceof Nonza) {
                            xmppStream.sendNonza((Nonza) element);
                        }
                    } catch (SmackException.NotConnectedException e) {
                        //ignore
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }

                if (completionRunnable != null) {
                    completionRunnable.run();
                }
            }
        }, backgroundQueue);
    }

}
