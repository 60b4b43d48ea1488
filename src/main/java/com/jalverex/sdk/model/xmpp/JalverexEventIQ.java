package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.IQ;

/**
 * Outgoing request IQ built from a JalverexEvent. The type defaults to set; the event's own type,
 * when given, replaces it (JalverexEvent.getXmppIQ).
 */
public class JalverexEventIQ extends JalverexIQ {

    private static String ELEMENT_NAME = "request";

    public JalverexEventIQ(JalverexEvent event) {
        super(ELEMENT_NAME);
        setType(IQ.Type.set);
        setEvent(event);
    }

}
