/*
 * Builds an empty result IQ with an ack child in the Jalverex namespace, carrying the given stanza
 * id so it answers that request.
 */
package com.jalverex.sdk.model.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.SimpleIQ;

public class JalverexAckIQ extends SimpleIQ {

    private static String ELEMENT_NAME = "ack";
    private static String XMLNS = "http://jalverex.org/xmpp";

    public JalverexAckIQ(String stanzaId) {
        super(ELEMENT_NAME, XMLNS);
        setStanzaId(stanzaId);
        setType(IQ.Type.result);
    }

}
