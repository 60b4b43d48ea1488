package com.jalverex.sdk.model.protocol;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;

public class JalverexProtocolRequest extends JalverexProtocolObject {

    /**
     * Every request gets a random id, as the response is matched to it by id.
     */
    public JalverexProtocolRequest() {
        id = JalverexUtils.getRandomUUID();
    }

    /**
     * A null id keeps the random one.
     */
    public static JalverexProtocolRequest request(String id, String type, Object payload) {
        JalverexProtocolRequest r = new JalverexProtocolRequest();
        if (id != null) {
            r.id = id;
        }
        r.type = type;
        r.payload = payload;
        return r;
    }

    public static JalverexProtocolRequest requestFromEvent(JalverexEvent event) {
        // Only a vvcreq event whose data is [id, type, payload] is a request; anything else gives
        // null.
        if (event != null && "vvcreq".equalsIgnoreCase(event.eventSubname) && event.eventData instanceof JSONArray) {
            JSONArray array = (JSONArray) event.eventData;
            Object id = JalverexUtils.getObjectFromJSONArray(array, 0);
            Object type = JalverexUtils.getObjectFromJSONArray(array, 1);
            Object payload = JalverexUtils.getObjectFromJSONArray(array, 2);

            return JalverexProtocolRequest.request(id != null ? id.toString() : null, type != null ? type.toString() : null, payload);
        }

        return null;
    }

    /**
     * Converts the request to a {@link IQ} that can be sent via Xmpp channel, as a custom event
     * coded vvcreq whose data is [id, type, payload].
     */
    public IQ xmppIQ() {
        String packetID = id;
        if (packetID == null) packetID = JalverexUtils.getRandomUUID();
        JalverexEvent requestEvent = new JalverexEvent();
        requestEvent.eventName = "custom";
        requestEvent.eventSubname = "vvcreq";
        requestEvent.packetID = packetID;

        JSONArray array = new JSONArray();
        JalverexUtils.putObjectToJSONArray(array, packetID, 0);
        JalverexUtils.putObjectToJSONArray(array, type, 1);
        JalverexUtils.putObjectToJSONArray(array, payload, 2);

        requestEvent.eventData = array;
        return requestEvent.getXmppIQ();
    }
}
