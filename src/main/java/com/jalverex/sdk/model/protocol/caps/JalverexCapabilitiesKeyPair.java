/*
 * An immutable key and flag pair used for capability flags and engine entries, printed as
 * 'key':flag.
 */
package com.jalverex.sdk.model.protocol.caps;

public class JalverexCapabilitiesKeyPair {
	private String _key;
	private boolean _active;
	
	public JalverexCapabilitiesKeyPair(String key, boolean active) {
		_key = key;
		_active = active;
	}
	

	public String getKey() {
		return _key;
	}

	public boolean getActive() {
		return _active;
	}

	public String toString() {
		return "'" +_key+"':"+_active;
	}

}
