/*
 * Holds a capability map whose entries are either Booleans or nested JalverexCapabilitiesValue
 * trees. It converts the map to org.json objects and back. It answers dotted-path queries such as
 * "a.b.c" against that JSON. Every query calls toJSON again and then walks one token at a time
 * through the nested objects, so a query always reflects the current map. capsFromJSON builds the
 * tree by handing each nested object to JalverexCapabilitiesValue.capsValueFromJSON.
 */
package com.jalverex.sdk.model.protocol.caps;

import com.jalverex.sdk.JalverexUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Capability map from key to either a Boolean or a JalverexCapabilitiesValue. toJSON casts every
 * non-Boolean entry to JalverexCapabilitiesValue, so only these two types may be stored.
 */
public class JalverexCapabilities {
	/**
	 * Created on the first addValue call and null before it; toJSON and toString treat null as an
	 * empty map.
	 */
	private HashMap<String, Object> values;

	public void addValue(String key, JalverexCapabilitiesValue value) {
		if (values==null) {
			values = new HashMap<String, Object>();
		}
		values.put(key,value);
	}
	public void addValue(JalverexCapabilitiesValue value) {
		// The entry is stored under the value's own key, so a later value with the same key
		// replaces the earlier one in the HashMap.
		this.addValue(value.getKey(),value);
	}
	public void addValue(String key, boolean value) {
		if (values==null) {
			values = new HashMap<String, Object>();
		}
		values.put(key,Boolean.valueOf(value));
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		if (values!=null) {
			Object value = null;
			// HashMap iteration order is unspecified, so the order of keys in the output is not
			// fixed.
			for (String key : values.keySet()) {
				value = values.get(key);
				if (value instanceof Boolean) {
					JalverexUtils.putJSONBoolean(json,key,((Boolean)value).booleanValue());
				} else {
					JalverexUtils.putJSONObject(json,key,((JalverexCapabilitiesValue)value).toJSON());
				}
			}
		}
		return json;
	}
	/**
	 * Only nested objects and Booleans are kept; strings, numbers and other JSON values are
	 * dropped. A nested object becomes a JalverexCapabilitiesValue named by its key.
	 */
	public static JalverexCapabilities capsFromJSON(JSONObject json) {
		JalverexCapabilities caps = new JalverexCapabilities();
		Iterator<String> keys = json.keys();
		String key = null;
		Object value = null;
		while(keys.hasNext()) {
			key = keys.next();
			value = JalverexUtils.getObjectFromJSON(json, key);
			if (value != null) {
				if (value instanceof JSONObject) {
					caps.addValue(JalverexCapabilitiesValue.capsValueFromJSON(key,(JSONObject)value));
				} else if (value instanceof Boolean) {
					caps.addValue(key,((Boolean)value).booleanValue());
				}
			}
		}
		return caps;
	}
	
	public String toString() {
		String caps = "";
		if (values!=null) {
			for (String key : values.keySet()) {
				// Each entry is preceded by a newline and printed with its own toString; an empty
				// map gives "".
				caps = caps + "\n"+values.get(key).toString();				
			} 
		}
		return caps;
	}
	
	public boolean hasValue(String nodes) {
		JSONObject json = this.toJSON();
		// StringTokenizer skips empty tokens, so "a..b" walks like "a.b", and an empty path yields
		// no tokens and returns false.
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
					// This returns true at the first Boolean found, whatever its value and even if
					// tokens remain: with a.b holding a Boolean, "a.b.c" is true.
					return true;
				}
			}
		}
		// A path that ends on a nested object rather than a Boolean counts as absent.
		return false;
	}

	public boolean getBooleanValue(String nodes) {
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
					// This returns the first Boolean reached; a null lookup, a path ending on an
					// object, or an empty path gives false.
					return ((Boolean)obj).booleanValue();
				}
			}
		}
		return false;
	}

	public String getStringValue(String nodes) {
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
