/*
 * Models the answer to a media offer as per-medium tx and rx booleans. toJSON puts each entry
 * under its medium key, and toProtocolResponse wraps that object with the caller's id.
 * offerFromJSON parses the object back and leaves out keys whose value yields no entry. canDo and
 * getValue run dotted-path boolean queries against a fresh toJSON.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class JalverexMediaOfferResponse {
	 /**
	  * Null until the first addOfferValue; toJSON then gives an empty object.
	  */
	 private ArrayList<JalverexMediaOfferResponseValue> values;

	public void addOfferValue(JalverexMediaOfferResponseValue value) {
		if (values==null) {
			values= new ArrayList<JalverexMediaOfferResponseValue>();
		}
		
		values.add(value);
	}
	

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONObject temp = null;
		if (values!=null) {
			for (JalverexMediaOfferResponseValue value : values) {
				temp = value.toJSON();
				JalverexUtils.putJSONObject(json,value.getKey(),temp);
			}
		}
		return json;
	}
	
	public JalverexProtocolResponse toProtocolResponse(String id){
		JalverexProtocolResponse response = new JalverexProtocolResponse();
		response.id = id;
		response.payload = this.toJSON();
		return response;
	}
	

	/**
	 * A null json gives null. Each top-level key holding an object becomes one response value.
	 */
	public static JalverexMediaOfferResponse offerFromJSON(JSONObject json) {
		if (json != null) {
			JalverexMediaOfferResponse offer = new JalverexMediaOfferResponse();
			Iterator<String> keys = json.keys();
			String key = null;
			while(keys.hasNext()) {
				key = keys.next();
				JalverexMediaOfferResponseValue value = JalverexMediaOfferResponseValue.mediaOfferValueFromJSON(key, JalverexUtils.getJSONObject(json, key));
				if (value != null) {
					offer.addOfferValue(value);
				}
			}
			return offer;
		} else {
			return null;
		}
	}

	
	/**
	 * Same as getValue; for example, "video.rx" is true only if video's rx was set to true.
	 */
	public boolean canDo(String nodes) {
		return getValue(nodes);
	}
	/**
	 * Returns the first Boolean reached and ignores any remaining tokens, so "video.tx.x" returns
	 * video's tx. A null lookup, a path ending on an object, or an empty path gives false.
	 */
	public boolean getValue(String nodes) {
		JSONObject json = this.toJSON();
		StringTokenizer node = new StringTokenizer(nodes,".");
		String key = null;
		Object obj = null;
		while(node.hasMoreTokens()) {
			key = node.nextToken();
			if ((key!=null)) {
				obj = JalverexUtils.getObjectFromJSON(json, key);
				if (obj==null) {
					return false;
				} else if (obj instanceof JSONObject) {
					json = (JSONObject)obj;
				} else if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				}
			}
		}
		return false;
	}

}
