package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.xmpp.JalverexAckIQ;
import com.jalverex.sdk.model.xmpp.JalverexEventIQ;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;

public class JalverexEvent {
    public IQ.Type type;
    public String packetID;
    public String eventName;
    public String eventSubname;
    public Object eventData;
    public HashMap<String, Object> attributes;

    public JalverexEvent() {
    }

    /**
     * A null type keeps the JalverexEventIQ default. A null packetID gets a random ID here, but it
     * is not stored back.
     */
    public IQ getXmppIQ() {
        JalverexEventIQ eventIQ = new JalverexEventIQ(this);
        if(this.type != null) {
            eventIQ.setType(this.type);
        }
        String packetID = this.packetID;
        if (packetID == null) {
            packetID = JalverexUtils.getRandomUUID();
        }
        eventIQ.setStanzaId(packetID);
        return eventIQ;
    }

    /**
     * Uses packetID as stored, so it can be null even after getXmppIQ assigned a random stanza ID.
     */
    public JalverexAckIQ getAck() {
        return new JalverexAckIQ(this.packetID);
    }
}
