/*
 * Models a media offer as a list of per-medium entries, each carrying tx and rx mode strings.
 * toJSON puts each entry under its key in one object. That object becomes the payload of a
 * "MediaOffer" protocol request, or of a response carrying the caller's id. offerFromJSON parses
 * it back. Queries such as wantsTo("audio.tx") rebuild the JSON, read a mode string by dotted
 * path, and map it to the int codes below.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class JalverexMediaOfferRequest {
	/**
	 * Null until the first addOfferValue; toJSON treats null as empty.
	 */
	public ArrayList<JalverexMediaOfferRequestValue> values;
	public String requestID;
	
	/**
	 * These are the codes returned by toEnumValue: 0 for off or unknown, 1 for optional, 2 for
	 * required.
	 */
	public static int isOff = 0;
	public static int isOptional = 1;
	public static int isRequired = 2;
	
	public void addOfferValue(JalverexMediaOfferRequestValue value) {
		if (values==null) {
			values= new ArrayList<JalverexMediaOfferRequestValue>();
		}
		
		values.add(value);
	}
	
	private JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONObject temp = null;
		if (values!=null) {
			for (JalverexMediaOfferRequestValue value : values) {
				temp = value.toJSON();
				JalverexUtils.putJSONObject(json,value.getKey(),temp);
			}
		}
		return json;
	}

	
	public JalverexProtocolRequest toProtocolRequest(){
		JalverexProtocolRequest req = new JalverexProtocolRequest();
		req.type = "MediaOffer";
		req.payload = this.toJSON();
		return req;
	}

	public JalverexProtocolResponse toProtocolResponse(String id){
		JalverexProtocolResponse response = new JalverexProtocolResponse();
		response.id = id;
		response.payload = this.toJSON();
		return response;
	}

	/**
	 * A null json gives null; each top-level key is parsed from its nested object into one entry.
	 */
	public static JalverexMediaOfferRequest offerFromJSON(JSONObject json, String id) {
		if (json != null) {
			JalverexMediaOfferRequest req = new JalverexMediaOfferRequest();
			req.requestID = id;
			Iterator<String> keys = json.keys();
			String key = null;
			while(keys.hasNext()) {
				key = keys.next();
				req.addOfferValue(JalverexMediaOfferRequestValue.mediaOfferValueFromJSON(key, JalverexUtils.getJSONObject(json, key)));
			}
			return req;
		} else {
			return null;
		}
	}

	public boolean requires(String string) {	
		return wantsTo(string) == JalverexMediaOfferRequest.isRequired;
	}
	public boolean isOptional(String string) {
		return wantsTo(string) == JalverexMediaOfferRequest.isOptional;
	}

	/**
	 * Example: with audio's tx set to "required", "audio.tx" resolves to that string and then to
	 * 2.
	 */
	public int wantsTo(String action) {
		return toEnumValue(getValue(action));
	}
	/**
	 * The match is an exact, case-sensitive equals; null, "off" and any other string all map to
	 * isOff.
	 */
	public int toEnumValue(String value) {
		if (value!=null) {
			if (value.equals(JalverexMediaOfferRequestValue.REQUIRED)) {
				return JalverexMediaOfferRequest.isRequired;
			} else if (value.equals(JalverexMediaOfferRequestValue.OPTIONAL)) {
				return JalverexMediaOfferRequest.isOptional;
			}
		}
		return JalverexMediaOfferRequest.isOff;
	}
	
	public String toString() {
		return this.toJSON().toString();
	}
	
	/**
	 * Returns the first String on the path, so "audio.via" gives the via string; a path that stops
	 * at an object such as "audio", or a null lookup, gives null.
	 */
	public String getValue(String nodes) {
		JSONObject json = this.toJSON();
		StringTokenizer node = new StringTokenizer(nodes,".");
		String key = null;
		Object obj = null;
		while(node.hasMoreTokens()) {
			key = node.nextToken();
			if ((key!=null)) {
				obj = JalverexUtils.getObjectFromJSON(json, key);
				if (obj==null) {
					return null;
				} else if (obj instanceof JSONObject) {
					json = (JSONObject)obj;
				} else if (obj instanceof String) {
					return (String)obj;
				}
			}
		}
		return null;
	}
}
