package com.jalverex.sdk;

import com.jalverex.sdk.internal.JalverexContactCore;
import com.jalverex.sdk.internal.JalverexMedia;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;

import java.util.Date;

/**
 * Public face of JalverexContactCore. Every method here delegates unchanged to the superclass, so
 * behavior and state live there; these overrides only fix the public signatures and their docs.
 */
public class JalverexContact extends JalverexContactCore {

    /**
     * Contact event callbacks interface
     */
    public interface JalverexContactEventCallbacks {
        /**
         * All seven methods are abstract with no default, so an implementer must provide each one,
         * even as an empty body.
         */
        public abstract void onTerminate(String reason);

        public abstract void onMessageReceived(JalverexMessage message);

        public abstract void onMessageSent(JalverexMessage message);

        public abstract void onCustomActionSent(JalverexCustomAction customAction);

        public abstract void onCloseFromOtherPeer(String reason);

        public abstract void onAgentTyping(boolean typing);

        public abstract void onAgentPresence(JalverexPresence presence);
    }

    /**
     * Contact media callbacks interface
     */
    public interface JalverexMediaCallbacks {
        /**
         * All four methods must be implemented. onError passes a critical flag alongside the
         * description.
         */
        public abstract void onMediaStatusChanged(JalverexMedia media);

        public abstract void onError(boolean critical, String description);

        public abstract void onCapabilities(JalverexCapabilities capabilities);

        public abstract void onWaiting();
    }

    /**
     * Contact connection state callbacks interface
     */
    public interface JalverexContactConnectionStateCallbacks {
        /**
         * All six methods must be implemented. Only onDisconnected carries a code and a reason.
         */
        public abstract void onConnecting();

        public abstract void onConnected();

        public abstract void onAuthenticated();

        public abstract void onConnectionDidFailAuthentication();

        public abstract void onDisconnected(int code, String reason);

        public abstract void onDisconnecting();
    }

    /**
     * Contact protocol callback interface
     */
    public interface JalverexProtocolCallBack {
        public abstract void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response);
    }

    /**
     * Create a new contact
     */
    public JalverexContact(String contactId, String name, String surname) {
        // Same as the four-argument constructor with a null surveyAt.
        super(contactId, name, surname, null);
    }

    /**
     * Create a new contact
     */
    public JalverexContact(String contactId, String name, String surname, Date surveyAt) {
        super(contactId, name, surname, surveyAt);
    }

    /**
     * Connect the contact to Jalverex server
     */
    public void connect() {
        super.connect();
    }

    /**
     * Bind contact callbacks
     */
    public void setContactEventCallbacks(JalverexContactEventCallbacks callbacks) {
        super.setContactEventCallbacks(callbacks);
    }

    /**
     * Bind contact Connection state callbacks
     */
    public void setConnectionStateCallbacks(JalverexContactConnectionStateCallbacks callbacks) {
        super.setConnectionStateCallbacks(callbacks);
    }

    /**
     * Reconnect the contact to the Jalverex server
     */
    public void reconnect() {
        super.reconnect();
    }

    /**
     * Terminate the contact chat session
     */
    public void terminate() {
        super.terminate();
    }

    /**
     * Terminate the chat session with minimize chat flag
     */
    public void terminate(boolean minimizeChat) {
        // Passes the flag straight to the core. The no-argument terminate() calls the core's own
        // no-argument form, not this one with a fixed value.
        super.terminate(minimizeChat);
    }

    /**
     * Destroy the contact connection
     */
    public void destroyConnection() {
        super.destroyConnection();
    }

    /**
     * Display the chat view
     */
    public void showView(boolean animated) {
        super.showView(animated);
    }

    /**
     * Hide the chat view
     */
    public void hideView(boolean animated) {
        super.hideView(animated);
    }

    /**
     * Send background
     */
    public void sendBackground() {
        super.sendBackground();
    }

    /**
     * Send JalverexMessage
     */
    public void sendMessage(JalverexMessage message) {
        super.sendMessage(message);
    }

    /**
     * Send a new message
     */
    public String sendMessage(String body, String type, String optionalClient) {
        // Returns the string the core produces for this message, unchanged.
        return super.sendMessage(body, type, optionalClient);
    }

    /**
     * Send current chat state
     */
    public void sendChatState(boolean typing) {
        super.sendChatState(typing);
    }

    /**
     * Send custom action
     */
    public void sendAction(JalverexCustomAction customAction) {
        super.sendAction(customAction);
    }

    /**
     * Send custom event
     */
    public void sendEvent(JalverexEvent event) {
        super.sendEvent(event);
    }

    /**
     * Send an attachment
     */
    public void sendAttachment(String filename, String content_type, String source, String caption, String thumbnail, int size) {
        // size is an int, so the largest value it can carry is 2,147,483,647; larger sizes do not
        // fit.
        super.sendAttachment(source, null, filename, content_type, caption, size);
    }

    /**
     * Return true if the contact is authenticated to the Jalverex server
     */
    public boolean isAuthenticated() {
        return (super.isAuthenticated());
    }

    /**
     * Return true if the contact is connected to the Jalverex server
     */
    public boolean isConnected() {
        return (super.isConnected());
    }

    /**
     * Return true if the contact is connected and authenticated to the Jalverex server
     */
    public boolean isConnectedAndAuthenticated() {
        // The core performs the combined check in one call, rather than this method joining
        // isConnected() and isAuthenticated().
        return (super.isConnectedAndAuthenticated());
    }

    /**
     * Return the current agent data
     */
    public JalverexAgent getAgent() {
        return (super.getAgent());
    }
}
