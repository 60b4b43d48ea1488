/*
 * Models a protocol reply as an id, an optional error and a payload, and moves it between a
 * JalverexEvent whose data is a three-item JSON array and an XMPP IQ. responseFromEvent reads
 * array slots 0, 1 and 2 back into a response, and xmppIQ writes them in the same order inside a
 * "custom" event with subname "vvcres".
 */
package com.jalverex.sdk.model.protocol;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;

public class JalverexProtocolResponse extends JalverexProtocolObject {

	public static JalverexProtocolResponse response(String id, String errorMessage, Object payload) {
		JalverexProtocolResponse r = new JalverexProtocolResponse();
		r.id = id;
		if (errorMessage != null) {
			r.error = errorMessage;
		}
		r.payload = payload;
		return r;
	}
	
	/**
	 * Returns null when the event data is not a JSONArray; slots 0 and 1 are cast to String, so a
	 * non-string value there throws ClassCastException.
	 */
	public static JalverexProtocolResponse responseFromEvent(JalverexEvent event) {
		if (event.eventData instanceof JSONArray) {
			JSONArray array = (JSONArray) event.eventData;
			String id = (String) JalverexUtils.getObjectFromJSONArray(array, 0);
			Object rawError = JalverexUtils.getObjectFromJSONArray(array, 1);
			String error = null;
			if (rawError != null) {
				error = (String) rawError;
			}
			Object payload = JalverexUtils.getObjectFromJSONArray(array, 2);

			return JalverexProtocolResponse.response(id, error, payload);
		}

		return null;
	}

	//----------------------------------------
	//PUBLIC METHODS
	//----------------------------------------
	/**
	 * Converts the JalverexProtocolResponse object to a {@link IQ} object that can
	 * be sent via Xmpp channel.
	 * @return a {@link IQ} object
	 */
	public IQ xmppIQ() {
		return xmppIQ(null);
	}

	//----------------------------------------
	//PRIVATE METHODS
	//----------------------------------------
	private IQ xmppIQ(String packetID) {
		// The packet id falls back from the argument to this response's id and then to a random
		// UUID, and the same value is used for the event and array slot 0.
		if (packetID == null) packetID = id;
		if (packetID == null) packetID = JalverexUtils.getRandomUUID();
		JalverexEvent responseEvent = new JalverexEvent();
		responseEvent.eventName = "custom";
		responseEvent.eventSubname = "vvcres";
		responseEvent.packetID = packetID;
		
		JSONArray array = new JSONArray();
		JalverexUtils.putObjectToJSONArray(array, packetID, 0);
		JalverexUtils.putObjectToJSONArray(array, error, 1);
		JalverexUtils.putObjectToJSONArray(array, payload, 2);
		
		responseEvent.eventData = array;
		return responseEvent.getXmppIQ();
	}

}
