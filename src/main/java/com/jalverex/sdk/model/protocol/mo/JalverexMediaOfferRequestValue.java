/*
 * Describes one medium's side of an offer. The tx and rx modes default to "off", via defaults to
 * "net", and engine is optional. toJSON writes tx, rx and via, plus engine only when it is set.
 * mediaOfferValueFromJSON reads the same four keys and relies on the constructor to keep the
 * defaults for any that come back null.
 */
package com.jalverex.sdk.model.protocol.mo;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexMediaOfferRequestValue {
	public static String REQUIRED = "required";
	public static String OPTIONAL = "optional";
	public static String OFF = "off";
	public static String TX = "tx";
	public static String RX = "rx";
	public static String WEBRTC = "WebRTC";
	public static String NATIVE = "native";

	
	private String _key;
	private String _tx = OFF;
	private String _rx = OFF;
	private String _via = "net";
	private String _engine;
	
	/**
	 * Null arguments keep the field defaults: (key, "required", null, null, null) gives tx
	 * "required", rx "off", via "net" and no engine.
	 */
	public JalverexMediaOfferRequestValue(String key, String tx, String rx, String via, String engine) {
		_key = key;
		_engine = null;
		
		if (tx != null) {
			_tx = tx;
		}
		if (rx != null) {
			_rx =rx;
		}
		if (via != null) {
			_via = via;
		}
		if (engine != null) {
			_engine = engine;
		}
	}
	
	public String getKey() {
		return _key;
	}

	public String getTx() {
		return _tx;
	}

	public String getRx() {
		return _rx;
	}

	public String getVia() {
		return _via;
	}
	public String getEngine() {
		return _engine;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		JalverexUtils.putJSONString(json, JalverexMediaOfferRequestValue.TX,_tx);
		JalverexUtils.putJSONString(json, JalverexMediaOfferRequestValue.RX,_rx);
		JalverexUtils.putJSONString(json, "via",_via);
		
		// A null engine is left out, so parsing the output gives a null engine again.
		if (_engine!=null) {
			JalverexUtils.putJSONString(json, "engine", _engine);
		}
		
		return json;		
	}
	
	/**
	 * A null json gives null rather than an entry full of defaults.
	 */
	public static JalverexMediaOfferRequestValue mediaOfferValueFromJSON(String key, JSONObject json) {
		if (json != null) {
			String tx = JalverexUtils.getJSONString(json, JalverexMediaOfferRequestValue.TX);
			String rx = JalverexUtils.getJSONString(json,JalverexMediaOfferRequestValue.RX);
			String via = JalverexUtils.getJSONString(json,"via");
			String engine = JalverexUtils.getJSONString(json,"engine");

			return new JalverexMediaOfferRequestValue(key,tx,rx,via,engine);	
		}
		return null;
	}

}
