/*
 * Builds the base Volley JSON request used by the SDK. The constructor turns off response caching
 * and retries, and each call to getHeaders builds a fresh map with a slash-joined User-Agent, two
 * values read from the configuration manager and a time-based signature. Because the signature is
 * computed inside getHeaders, every header lookup carries the current millisecond timestamp.
 */
package com.jalverex.sdk.internal.requests;

import android.os.Build;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Generic Request object.
 */
public class JalverexRequest extends JsonObjectRequest {

	/**
	 * Add here the HTTP Request Type.
	 */
	public interface JalverexRequestType {
		/**
		 * These values are passed straight through as Volley's method code, where 0 is GET and 1
		 * is POST.
		 */
		public static final int GET = 0;
		public static final int POST = 1;
	}

	public String params;

	/*
	 * for POST request url = endpoint jsonRequest = parameters for GET request
	 * url= endpoint+parameters jsonRequest = null
	 */
	public JalverexRequest(final int jalverexRequestType, final String uri,
			final JSONObject jsonRequest,
			final Response.Listener<JSONObject> listener,
			final Response.ErrorListener errorListener) {
		super(jalverexRequestType, uri, jsonRequest, listener, errorListener);
		setShouldCache(false);
		// A 30-second timeout, zero retries and a zero backoff multiplier mean a slow or failed
		// call reports one error and is not resent.
		setRetryPolicy(new DefaultRetryPolicy(
				30000, 0,
				0.0F));
	}

	@Override
	public Map<String, String> getHeaders() {

		Map<String, String> headers = new HashMap<String, String>();

		List<String> ua = new ArrayList<String>();
		ua.add(JalverexUtils._getJalverexSDKName());
		ua.add(JalverexUtils._getJalverexSDKVersion());
		ua.add(android.os.Build.MODEL); // Device Model
		ua.add("Android OS"); // OS
		ua.add(android.os.Build.VERSION.RELEASE); // OS Version
		if (JalverexCore.manager().getDeveloperMode()) {
			ua.add("dev");
		}

		StringBuilder b = new StringBuilder();
		// Puts a slash between entries but not after the last one, so five entries give
		// name/version/model/Android OS/release, and developer mode adds a sixth, /dev.
		for (int i = 0, l = ua.size(); i < l; i++) {
			b.append(ua.get(i));
			if (i + 1 != l)
				b.append("/");
		}

		headers.put(JalverexMultipartRequest.HEADER_USER_AGENT, b.toString());
		headers.put("x-vvc-u", JalverexConfigurationManager.manager().getVVCU());
		headers.put("x-vvc-t", JalverexConfigurationManager.manager().getVVCT());
		// signature
		headers.put("x-vvc-sig", getSignature());
		return headers;
	}

	private static String getSignature() {
		// <timestamp>/md5(<bundle name>+<service id>+<timestamp>)
		final String appName = JalverexUtils.applicationBundleName();
		final long now = System.currentTimeMillis();
		// The hash input is the bundle name, service ID and timestamp joined as strings, with the
		// same timestamp as the prefix. Lowercasing covers the whole result, but the prefix is
		// only digits.
		return (now + "/" + JalverexUtils._md5(appName
				+ JalverexCore.manager().getServiceID() + now)).toLowerCase();
	}

}
