package com.jalverex.sdk.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JalverexConfigurationManager {

	/* Jalverex backend API parameters */
	static public String JalverexSDK_ConfigurationApiBaseURL = "baseURL"; //the base url to use for the jalverex api
	
	static public String JalverexSDK_ConfigurationDissuasionTime = "timeout";

	static public String JalverexSDK_ConfigurationContactColor = "contactColor"; //primary color used to customize the UI
	/* Jalverex API media parameters */
	static public String JalverexSDK_ConfigurationMediaAudio = "audio"; //audio media type
	static public String JalverexSDK_ConfigurationMediaVideo = "video"; //video media type
	static public String JalverexSDK_ConfigurationMediaChat = "chat";	//chat media type
	static public String JalverexSDK_ConfigurationAutoStartMedia = "autoStart"; //which media to start automatically
	static public String JalverexSDK_ConfigurationPendingChat = "resume";
	static public String JalverexSDK_ConfigurationOpenChat = ("JalverexSDK_local.openChat");
	static public String JalverexSDK_ConfigurationMediaURL = "mediaHook"; // Media Hook
	static public String JalverexSDK_ConfigurationPushToken = "local.pushToken"; // push token

	
	/* Interface */

	public String overridenLanguage = null;
	public boolean disableBackgroundCheckForAttachment = false;

	public boolean devSetsCustomChatHeaderImage = false;
	public Bitmap customChatHeaderImage = null;

	/* Contact */
	private static String JalverexSDK_ContactKey = "com.jalverex.sdk.contactKY"; //stores the contact random key
	private static String JalverexSDK_ContactHost = "com.jalverex.sdk.contactHost"; //stores the contact host token
	public static String JalverexSDK_Contact_ScreenAuth = "com.jalverex.sdk.contactScreenAuth"; // stores screen recording share authorization
	public static String JalverexSDK_Contact_LocationAuth = "com.jalverex.sdk.contactLocationAuth";  //stores location share authorization
	private static String JalverexSDK_ContactPassword = "com.jalverex.sdk.contactPW"; //stores the contact password/name
	private static String JalverexSDK_ContactWantKey = "com.jalverex.sdk.contactWantK"; // whether the contact wants a random key assigned (resume)
	private static String JalverexSDK_ContactStartDate = "com.jalverex.sdk.contactStartDate"; // date when the contact was started
	/* Internal */
	private Map<String, String> localConfiguration;
	private Map<String, String> remoteConfiguration;
	private Map<String, HashMap<String, String>> remoteStrings;
	private JalverexBackgroundQueue backgroundQueue;

	/* Singleton */
	private static JalverexConfigurationManager sInstance = null;
	/**
	 * Creation and init run under the class lock, so no caller sees an instance with null maps.
	 */
	public synchronized static JalverexConfigurationManager manager() {
		if (sInstance == null) {
			sInstance = new JalverexConfigurationManager();
			sInstance.init();
		}
		return sInstance;
	}
	private Application mSharedApplication;
	private String contactColor;
	private JalverexConfigurationManager() { }

	/* CONSTRUCTOR */
	public void init() {
		// Writes go through sInstance, so this works only when called from manager() after
		// sInstance is assigned.
		sInstance.localConfiguration = new HashMap<String, String>();
		sInstance.remoteConfiguration = new HashMap<String, String>();
		sInstance.remoteStrings = new HashMap<String, HashMap<String, String>>();
		sInstance.backgroundQueue = new JalverexBackgroundQueue("Configuration Queue");

		loadDefaultConfiguration(true);
	}

	/* DESTRUCTOR */
	public void stop() {
		// Teardown runs later on backgroundQueue, not before stop returns. Once sInstance is
		// cleared, the next manager() call builds a new instance with empty maps and no
		// application.
		JalverexUtils.dispatch_async(new Runnable() {
			@Override
			public void run() {
				manager().setSharedApplication(null);
				sInstance = null;
			}
		} , backgroundQueue);
	}



	public Application getSharedApplication() {
		return mSharedApplication;
	}

	public void setSharedApplication(Application application) {
		this.mSharedApplication = application;
	}



	/**
	 * Internal method to load the default fallback configuration.
	 * @param overrideExpiringConfig writes the defaults even if a local configuration is already present
	 */
	public void loadDefaultConfiguration(boolean overrideExpiringConfig) {
		synchronized (localConfiguration) {
			// init passes true, so the base URL is always reset there. With false it is written
			// only into an empty map.
			if ((localConfiguration.size() == 0) || overrideExpiringConfig) {
				localConfiguration.put(JalverexSDK_ConfigurationApiBaseURL, "https://www.jalverex.com");
			}
		}
	}

	public boolean _usesCustomChatViewHeaderImage() {
		return devSetsCustomChatHeaderImage;
	}

	public Bitmap _getChatHeaderCustomImage() {
		return customChatHeaderImage;
	}

	/**
	 * Saves configuration data that will be stored in memory during current session and discarded when it's closed.
	 * @param key
	 * @param string
	 */
	public void saveLocalConfigurationString(String key, String string) {
		synchronized (localConfiguration) {
			localConfiguration.put(key, string);
		}
	}

	/**
	 * Saves remote configuration data in memory; it takes precedence over local configuration.
	 * @param key
	 * @param string
	 */
	public void saveRemoteConfigurationString(String key, String string) {
		synchronized (remoteConfiguration) {
			remoteConfiguration.put(key, string);
		}
	}

	/**
	 * Lookup order is remote, then local, then defaultValue. A key mapped to null counts as
	 * absent. The two locks are taken one after the other, never nested.
	 */
	public String getConfigurationString(String key, String defaultValue) {
		String value;
		synchronized (remoteConfiguration) {
			value = remoteConfiguration.get(key);
			if (value != null){
				return value;
			}
		}
		synchronized (localConfiguration) {
			value = localConfiguration.get(key);
			if (value != null){
				return value;
			}
		}
		return defaultValue;
	}

	/**
	 * A remote value that fails to parse returns the default without falling back to local. For
	 * example, remote "abc" and local "5" give defaultValue.
	 */
	public int getConfigurationInt(String key, int defaultValue) {
		String value;
		synchronized (remoteConfiguration) {
			value = remoteConfiguration.get(key);
			if (value != null){
				return parseIntSafe(value, defaultValue);
			}
		}
		synchronized (localConfiguration) {
			value = localConfiguration.get(key);
		}
		return parseIntSafe(value, defaultValue);
	}

	/**
	 * Boolean.parseBoolean never throws, so the default is used only when no value exists. Any
	 * stored text other than "true" (any case) yields false, e.g. "yes" gives false.
	 */
	public boolean getConfigurationBoolean(String key, boolean defaultValue) {
		String value;
		synchronized (remoteConfiguration) {
			value = remoteConfiguration.get(key);
			if (value != null){
				return parseBooleanSafe(value, defaultValue);
			}
		}
		synchronized (localConfiguration) {
			value = localConfiguration.get(key);
		}
		return parseBooleanSafe(value, defaultValue);
	}

	public float getConfigurationFloat(String key, float defaultValue) {
		String value;
		synchronized (remoteConfiguration) {
			value = remoteConfiguration.get(key);
			if (value != null){
				return parseFloatSafe(value, defaultValue);
			}
		}
		synchronized (localConfiguration) {
			value = localConfiguration.get(key);
		}
		return parseFloatSafe(value, defaultValue);
	}

	/**
	 * The color is persisted in preferences, not in the configuration maps, and the write is
	 * queued. It is also kept here, so a read straight after, or a start after a call made before
	 * any Application was set, returns it.
	 */
	public void setContactColor(String color)
	{
		contactColor = color;
		saveString(color, JalverexSDK_ConfigurationContactColor);
	}

	public String getContactColor()
	{
		return contactColor != null ? contactColor : getString(JalverexSDK_ConfigurationContactColor, "red");
	}
	
	/**
	 * Parses a configured color.
	 * @param key
	 * @return the color, or 0 if missing or invalid
	 */
	public int getColor(String key) {
		return getColor(key, null);
	}


	/**
	 * Only hex forms parse, because "#" is prefixed when missing: "ff0000" becomes "#ff0000",
	 * which is 0xFFFF0000, while a name such as "red" becomes "#red" and fails. Failure returns 0,
	 * which equals fully transparent black.
	 */
	public int getColor(String key, String defaultValue) {
		String value = getConfigurationString(key, defaultValue);
		if (value != null) {
			if (!value.startsWith("#")) {
				value = "#" + value;
			}

			try {
				return Color.parseColor(value);
			} catch (Exception e) {
				return 0;
			}

		}
		return 0;
	}

	/* UTILS */

	/**
	 * Safe int parse.
	 * @param str The string containing the int.
	 * @param defaultValue What to use in case of parse error.
	 * @return The parsed value or default value.
	 */
	private int parseIntSafe(String str, int defaultValue) {
		if (str == null) return defaultValue;
		try {
			return Integer.parseInt(str);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Safe boolean parse.
	 * @param str The string containing the boolean.
	 * @param defaultValue What to use in case of parse error.
	 * @return The parsed value or default value.
	 */
	private boolean parseBooleanSafe(String str, boolean defaultValue) {
		if (str == null) return defaultValue;
		try {
			return Boolean.parseBoolean(str);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Safe float parse.
	 * @param str The string containing the float.
	 * @param defaultValue What to use in case of parse error.
	 * @return The parsed value or default value.
	 */
	private float parseFloatSafe(String str, float defaultValue) {
		if (str == null) return defaultValue;
		try {
			return Float.parseFloat(str);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/* SHARED PREFERENCES CACHE */
	private SharedPreferences getPreferences() {
		Application app = mSharedApplication;
		if(app != null) {
			Context context = app.getApplicationContext();
			if(context != null) {
				return context.getSharedPreferences("JalverexSharedPreferences", Context.MODE_PRIVATE);
			}
		}
		return null;
	}

	private void _saveString(String string, String key) {
		if(getPreferences() == null) {
			return;
		}
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, string);
		// commit blocks until written, which is why the default path calls this on
		// backgroundQueue.
		editor.commit();
	}

	public void saveString(final String string, final String key) {
		saveString(string, key, true);
	}

	/**
	 * With async false the write and its disk commit happen on the calling thread.
	 */
	public void saveString(final String string, final String key, boolean async) {
		if(async) {
			JalverexUtils.dispatch_async(new Runnable() {
				@Override
				public void run() {
					_saveString(string, key);
				}
			}, backgroundQueue);
		} else {
			_saveString(string, key);
		}
	}

	public void saveLong(final long number, final String key) {
		JalverexUtils.dispatch_async(new Runnable() {
			@Override
			public void run() {
				if(getPreferences() == null) {
					return;
				}
				SharedPreferences.Editor editor = getPreferences().edit();
				editor.putLong(key, number);
				editor.commit();
			}
		}, backgroundQueue);
	}

	public void saveBoolean(final boolean b, final String key) {
		saveBoolean(b, key, true);
	}

	public void saveBoolean(final boolean b, final String key, boolean async) {
		if(async) {
			JalverexUtils.dispatch_async(new Runnable() {
				@Override
				public void run() {
					_saveBoolean(b, key);
				}
			}, backgroundQueue);
		} else {
			_saveBoolean(b, key);
		}
	}

	private void _saveBoolean(boolean b, String key) {
		if(getPreferences() == null) {
			return;
		}
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(key, b);
		editor.commit();
	}

	public void saveInt(final int i, final String key) {
		JalverexUtils.dispatch_async(new Runnable() {
			@Override
			public void run() {
				if(getPreferences() == null) {
					return;
				}
				SharedPreferences.Editor editor = getPreferences().edit();
				editor.putInt(key, i);
				editor.commit();
			}
		}, backgroundQueue);
	}
	
	
	public String getString(String key) {
		return getString(key, null);
	}

	public void setRemoteString(String language, String key, String value) {
		JalverexLog.VDLog("Language", language+" - "+key+" - "+value);
		synchronized (remoteStrings) {
			if (remoteStrings == null)
				remoteStrings = new HashMap<String, HashMap<String,String>>();
			HashMap<String, String> strings = remoteStrings.get(language);
			if (strings == null)
				strings = new HashMap<String, String>();
			if (strings != null) {
				strings.put(key, value);
				remoteStrings.put(language, strings);
			}
		}
	}

	/**
	 * Returns the stored inner map itself, so changes by the caller alter the saved strings. An
	 * unknown language gives null.
	 */
	public HashMap<String, String> getLangStrings(String lang) {
		synchronized (remoteStrings) {
			if (remoteStrings != null)
				return remoteStrings.get(lang);
		}
		return null;
	}

	public String getString(String key, String defaultValue) {
		if(getPreferences() == null) {
			return defaultValue;
		}
		return getPreferences().getString(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		if(getPreferences() == null) {
			return defaultValue;
		}
		return getPreferences().getInt(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		if(getPreferences() == null) {
			return defaultValue;
		}
		return getPreferences().getLong(key, defaultValue);
	}

	public boolean getBoolean(String key) {
		if(getPreferences() == null) {
			return false;
		}
		return getPreferences().getBoolean(key, false);
	}

	/**
	 * The UUID is generated once and persisted before it is returned. Without preferences this
	 * returns null and stores nothing.
	 */
	public synchronized String getVVCU() {
		if(getPreferences() == null) {
			return null;
		}
		String vvcu = getPreferences().getString("vvc-u", null);
		if(vvcu == null) {
			vvcu = JalverexUtils.getRandomUUID();
			saveString(vvcu, "vvc-u", false);
		}
		return vvcu;
	}
	
	/**
	 * Both branches leave the expiration at now plus 30 minutes. For example, with 10 minutes
	 * (600000 ms) left, diff becomes 1800000 - 600000 = 1200000, so the new expiry is now +
	 * 1800000. A token stored without an expiration reads the expiry as now, which is not before
	 * now, so it is kept and extended.
	 */
	public String getVVCT() {
		Date now = new Date(System.currentTimeMillis());
		if(getPreferences() == null) {
			return null;
		}
		String vvct = getPreferences().getString("vvc-t", null);
		long vvcte = getPreferences().getLong("vvc-t-expiration", now.getTime());
		Date vvcted = new Date(vvcte);
		// token lives 30 minutes and its expiration slides forward on every use
		if(vvct == null || vvcted.before(now)) {
			vvct = JalverexUtils.getRandomUUID();
			vvcted.setTime(now.getTime() + 1800000L);
			saveString(vvct, "vvc-t");
		} else {
			long diff = vvcted.getTime() - now.getTime();
			diff = 1800000L - diff;
			vvcted.setTime(vvcted.getTime() + diff);
		}
		saveLong(vvcted.getTime(), "vvc-t-expiration");
		return vvct;
	}

	//CONTACT:
		
		/* Data */

		public void saveContactID(String contactID) {
			saveString(contactID, JalverexSDK_ContactPassword);
		}
		
		/**
		 * Saves contact data. Call this method whenever you'd like to persist contact data for future re-connection.
		 * @param contactID an ID to be used to reconnect in the future
		 * @param contactHostToken a token to be used to communicate with Jalverex backend
		 * @param contactKey random key, required to resume contact sessions
		 * @param date contact start date, required to resume contact sessions
		 */
		public void saveContactData(String contactID, String contactHostToken, String contactKey, Date date) {
			// Every write here is asynchronous. A null contactKey records that no key is wanted,
			// and a null date is stored as 0, which getSavedContact reads back as no date.
			saveContactID(contactID);
			saveString(contactHostToken, JalverexSDK_ContactHost);
			saveBoolean(contactKey != null, JalverexSDK_ContactWantKey);
			if (date != null) {
				saveLong(date.getTime(), JalverexSDK_ContactStartDate);
			} else {
				saveLong(0, JalverexSDK_ContactStartDate);
			}
			saveContactKey(contactKey);
		}
		
		public void saveContactKey(String contactKey) {
			saveString(contactKey, JalverexSDK_ContactKey);
		}
		
		public String getContactKey() {
			return getString(JalverexSDK_ContactKey);
		}
		
		/* Authorizations */
		
		/**
		 * Saves authorizations
		 * @param authorizations
		 */
		public void saveContactAuthorizations(HashMap <String, Boolean> authorizations) {
			if (authorizations == null) {
				saveBoolean(false, JalverexSDK_Contact_ScreenAuth);
				saveBoolean(false, JalverexSDK_Contact_LocationAuth);
			}
			else {
				// Map keys are used as preference keys as they are, so only
				// JalverexSDK_Contact_ScreenAuth and JalverexSDK_Contact_LocationAuth are read back.
				// A null Boolean value throws on unboxing.
				for (String key : authorizations.keySet()) {
					saveBoolean(authorizations.get(key), key);
				}
			}
		}
		
		/**
		 * Get previously saved authorizations
		 * @return HashMap containing all known authorizations
		 */
		public HashMap<String, Boolean> getContactAuthorizations()  {
			HashMap <String, Boolean> previousAuthorizations = new HashMap<String, Boolean>();
			previousAuthorizations.put(JalverexSDK_Contact_ScreenAuth, getBoolean(JalverexSDK_Contact_ScreenAuth));
			previousAuthorizations.put(JalverexSDK_Contact_LocationAuth, getBoolean(JalverexSDK_Contact_LocationAuth));
			return previousAuthorizations;
		}
		
		/**
		 * Returns previously saved contact (requires {@link #saveContactData} to be called prior)
		 * @return JalverexContact
		 */
		public static JalverexContact getSavedContact() {
			String contactPassword = manager().getString(JalverexSDK_ContactPassword);
			String contactHostToken = manager().getString(JalverexSDK_ContactHost);
			String contactKey = manager().getContactKey();
			long cdl = manager().getLong(JalverexSDK_ContactStartDate, 0);
			Date contactDate = (cdl > 0) ? new Date(cdl) : null;
			//check if contact data is sufficient for resume:
			if (manager().getBoolean(JalverexSDK_ContactWantKey) && contactKey == null) {
				return null;
			}
			else if (contactPassword != null && contactHostToken != null){
				JalverexContact contact = new JalverexContact(contactPassword, contactHostToken, contactKey, contactDate);
				((JalverexContactCore) contact)._setResumed(true);
				return contact;
			}
			else
				return null;
		}
		
		public static String getSavedContactID() {
			return manager().getString(JalverexSDK_ContactPassword);
		}

		/**
		 * Delete previously saved contact data
		 */
		public void deleteSavedContact() {
			// All these writes are queued, so reads made right after this call can still see the
			// old contact. A null string in SharedPreferences removes the key.
			saveContactData(null, null, null, null);
			saveContactAuthorizations(null);
		}

}
