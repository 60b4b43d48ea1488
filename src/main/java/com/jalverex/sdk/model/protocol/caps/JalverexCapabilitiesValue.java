/*
 * Represents a named node of a capability tree with three lists created lazily: plain boolean
 * flags, engine flags and nested child nodes. toJSON writes the flags as booleans at this level,
 * groups the engines under an "Engines" object, and writes each child under its own key by
 * recursion. capsValueFromJSON reverses this: an object named "Engines" fills the engine list, any
 * other object becomes a child node, and a Boolean becomes a flag.
 */
package com.jalverex.sdk.model.protocol.caps;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class JalverexCapabilitiesValue  {
	private String _key;
	private ArrayList<JalverexCapabilitiesKeyPair> pairs;
	private ArrayList<JalverexCapabilitiesValue> subvalues;
	private ArrayList<JalverexCapabilitiesKeyPair> engines;
	
	/**
	 * All three lists stay null until the first add of their kind; toJSON and toString skip null
	 * lists.
	 */
	public JalverexCapabilitiesValue(String key) {
		_key = key;
	}
	
	public void addEngine(String key, boolean active) {
		JalverexCapabilitiesKeyPair pair = new JalverexCapabilitiesKeyPair(key,active);
		this.addEngine(pair);
	}
	
	private void addEngine(JalverexCapabilitiesKeyPair pair) {
		if (engines==null) {
			engines = new ArrayList<JalverexCapabilitiesKeyPair>();
		}

		engines.add(pair);
	}

	public void addKeyPair(String key, boolean active) {
		JalverexCapabilitiesKeyPair pair = new JalverexCapabilitiesKeyPair(key,active);
		this.addKeyPair(pair);
	}
	
	private void addKeyPair(JalverexCapabilitiesKeyPair pair) {
		if (pairs==null) {
			pairs = new ArrayList<JalverexCapabilitiesKeyPair>();
		}
		
		pairs.add(pair);
	}
	
	public void addSubValue(JalverexCapabilitiesValue value) {
		if (subvalues==null) {
			subvalues = new ArrayList<JalverexCapabilitiesValue>();
		}
		
		subvalues.add(value);
	}
	
	public JSONObject toJSON() {
		JSONObject jsonobj = new JSONObject();
		
		if (pairs !=null) {
			for (JalverexCapabilitiesKeyPair pair: pairs) {
				JalverexUtils.putJSONBoolean(jsonobj,pair.getKey(),pair.getActive());
			}
		}

		// An empty engine list writes no "Engines" key, so the node parses back without engines.
		if ((engines != null) && (engines.size()>0)) {
			JSONObject engs = new JSONObject();		
			for (JalverexCapabilitiesKeyPair pair: engines) {
				JalverexUtils.putJSONBoolean(engs,pair.getKey(),pair.getActive());
			}
			JalverexUtils.putJSONObject(jsonobj, "Engines", engs);
		}
		

		if ((subvalues!=null)&&(subvalues.size()>0)) {
			for (JalverexCapabilitiesValue capsvalue: subvalues) {
				// Each child serializes itself recursively, so nesting depth follows the tree with
				// no limit.
				JalverexUtils.putJSONObject(jsonobj, capsvalue.getKey(), capsvalue.toJSON());
			}
		}
		
		return jsonobj;
	}
	
	public String toString() {
		// Engines print before plain flags here, while toJSON writes flags first.
		String caps = "\n"+_key+":";
		if (engines!=null) {
			caps = caps+"\nEngines:";
			for (JalverexCapabilitiesKeyPair pair: engines) {
				caps = caps + "\n" +pair.toString();
			}
		}
		if (pairs!=null) {
			for (JalverexCapabilitiesKeyPair pair: pairs) {
				caps = caps + "\n" +pair.toString();
			}
		}
		if (subvalues!=null) {
			for (JalverexCapabilitiesValue value: subvalues) {
				caps = caps + "\n" +value.toString();
			}
		}
		return caps;
	}

	public String getKey() {
		return _key;
	}
	
	public static JalverexCapabilitiesValue capsValueFromJSON(String key, JSONObject json) {
		JalverexCapabilitiesValue value = new JalverexCapabilitiesValue(key);

		if ((json !=null) && (json instanceof JSONObject)) {
			JSONObject jsonobj = (JSONObject)json;
			Iterator<String> keys = jsonobj.keys();
			String current = null;
			Object obj = null;
			while(keys.hasNext()) {
				current = keys.next();
				obj = JalverexUtils.getObjectFromJSON(jsonobj, current);
				if (obj != null) {
					if (obj instanceof JSONObject) {
						// This exact, case-sensitive name is the only key read as engines; a child
						// node named "Engines" comes back as engines, not as a child.
						if (current.equals("Engines")) {
							JSONObject engs = (JSONObject)obj;
							Iterator<String> engkeys = engs.keys();
							while(engkeys.hasNext()) {
								String result = engkeys.next();
								// Every entry under Engines is expected to be a Boolean; the cast
								// and unboxing have no fallback for other values.
								boolean isActive = ((Boolean)JalverexUtils.getObjectFromJSON(engs, result)).booleanValue();
								value.addEngine(result, isActive);
							}
						} else {
							value.addSubValue(JalverexCapabilitiesValue.capsValueFromJSON(current,(JSONObject)obj));
						}
					} else if (obj instanceof Boolean){
						value.addKeyPair(current, ((Boolean)obj).booleanValue());
					}
				}
			}
		}		
		return value;
	}

}
