/*
 * Holds one medium's tx and rx acceptance as booleans. toJSON writes them under "tx" and "rx", and
 * mediaOfferValueFromJSON reads them back, returning null for a null json.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexMediaOfferResponseValue {
	public static String TX = "tx";
	public static String RX = "rx";
	/**
	 * Labels for the tx and rx flags: OK is true and NOK is false.
	 */
	public static boolean OK = true;
	public static boolean NOK = false;
	
	private String _key;
	/**
	 * The constructor always overwrites these initial NOK values.
	 */
	private boolean _tx = NOK;
	private boolean _rx = NOK;
	
	public JalverexMediaOfferResponseValue(String key, boolean tx, boolean rx) {
		_key = key;
		_tx = tx;
		_rx = rx;
	}
	
	public String getKey() {
		return _key;
	}

	public boolean getTx() {
		return _tx;
	}

	public boolean getRx() {
		return _rx;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		JalverexUtils.putJSONBoolean(json, JalverexMediaOfferResponseValue.TX,_tx);
		JalverexUtils.putJSONBoolean(json, JalverexMediaOfferResponseValue.RX,_rx);
		
		return json;		
	}
	
	public static JalverexMediaOfferResponseValue mediaOfferValueFromJSON(String key,JSONObject json) {
		if (json != null) {
			boolean tx = JalverexUtils.getJSONBoolean(json, JalverexMediaOfferResponseValue.TX);
			boolean rx = JalverexUtils.getJSONBoolean(json,JalverexMediaOfferResponseValue.RX);
			return new JalverexMediaOfferResponseValue(key,tx,rx);	
		}
		return null;
	}

}
