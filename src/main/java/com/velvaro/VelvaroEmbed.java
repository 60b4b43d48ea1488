package com.velvaro;

import android.content.Context;
import android.os.Build;

import com.extrareality.AndroidSceneGraph.SceneGraphActivity;
import com.extrareality.PackageManager;
import com.extrareality.SceneGraph;
import com.extrareality.StatsManager;

import java.io.IOException;

/**
 * Static entry points and the intent keys shared with the scene graph activity. The class holds no
 * state, so every call takes its own Context.
 */
public class VelvaroEmbed {

	/**
	 * <p>Key for passing content on creation.</p>
	 */
	public static final String CONTENT_KEY = "contentkey";

	/**
	 * <p>Key for passing preload configuration.</p>
	 */
	public static final String PRELOAD_KEY = "preloadkey";

	/**
	 * <p>Extra for the host application data included in the launch intent.</p>
	 */
	public static final String EXTRA_HOST_APP_DATA = "hostappdata";

	/**
	 * <p>Extra for a deep link included in the launch intent.</p>
	 */
	public static final String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";

	/**
	 * <p>Action for a host message sent from inside a Velvaro experience.</p>
	 */
	public static final String ACTION_HOST_MESSAGE = "com.extrareality.AndroidSceneGraph.HOST_MESSAGE";

	/**
	 * <p>Extra for the message contents from a host message.</p>
	 */
	public static final String EXTRA_HOST_MESSAGE = "message";

	/**
	 * <p>Extra for the age gate boolean.</p>
	 */
	public static final String EXTRA_AGE_GATE = "agegate";

	/**
	 * <p>Extra for the show rescan button boolean.</p>
	 */
	public static final String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";

	/**
	 * <p>Extra for the show history button boolean.</p>
	 */
	public static final String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";

	/**
	 * <p>Extra for the show favorite button boolean.</p>
	 */
	public static final String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton";

	/**
	 * <p>Extra for the show full screen boolean.</p>
	 */
	public static final String EXTRA_SHOW_FULL_SCREEN = "showfullscreen";

	/**
	 * <p>Extra for the bar color int.</p>
	 */
	public static final String EXTRA_BAR_COLOR = "barcolor";


	/**
	 * <p>Extra for the deep link string when a package has loaded.</p>
	 */
	public static final String EXTRA_PACKAGE_LOADED_DEEP_LINK = "deepLink";

	/**
	 * <p>Extra for the metadata URL string when a package has loaded.</p>
	 */
	public static final String EXTRA_PACKAGE_LOADED_METADATA_URL = "metadataUrl";

	/**
	 * <p>Action for when a package (experience) is loaded</p>
	 */
	public static final String ACTION_PACKAGE_LOADED = "com.extrareality.AndroidSceneGraph.PACKAGE_LOAD";

	/**
	 * <p>Action for when no package is available.</p>
	 */
	public static final String ACTION_NO_PACKAGE = "com.extrareality.AndroidSceneGraph.NO_PACKAGE";

	/**
	 * <p>Action for when a Velvaro SDK custom event occurs.</p>
	 */
	public static final String ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT = "com.extrareality.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT";

	/**
	 * <p>Action for when a Velvaro start event occurs.</p>
	 */
	public static final String ACTION_ANALYTICS_EXPERIENCE_START = "com.extrareality.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START";

	/**
	 * <p>Action for when a Velvaro end event occurs.</p>
	 */
	public static final String ACTION_ANALYTICS_EXPERIENCE_END = "com.extrareality.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END";

	/**
	 * <p>Extra for a string containing the associated event name</p>
	 */
	public static final String EXTRA_ANALYTICS_EVENT_NAME = "eventName";

	/**
	 * <p>Extra for a string containing the associated deep link id</p>
	 */
	public static final String EXTRA_ANALYTICS_DEEP_LINK_ID = "deepLinkId";

	/**
	 * <p>Returns whether the device passes the minimum checks for
	 * the Velvaro SDK. Currently performs the same checks as
	 * {@link #isCompatible(Context)}.</p>
	 *
	 * @param context An android context
	 * @return {@code true} or {@code false} depending on compatibility
	 * @see VelvaroEmbed#isCompatible(Context)
	 */
	public static boolean isCompatibleHighEnd(Context context){
		return isCompatibleImpl(context,true);
	}

	/**
	 * <p>Returns whether the device passes the minimum checks for
	 * the Velvaro SDK: API level, device model and camera.</p>
	 *
	 * @param context An android context
	 * @return {@code true} or {@code false} depending on compatibility
	 * @see VelvaroEmbed#isCompatibleHighEnd(Context)
	 */
	public static boolean isCompatible(Context context){
		return isCompatibleImpl(context,false);
	}

	/**
	 * The checks run cheapest first: API level, then model name, then the camera feature, which is
	 * the only one that needs the context.
	 */
	private static boolean isCompatibleImpl(Context context,boolean highEnd) {
		// API level 8 is the lowest accepted. Older devices return here before the model or camera
		// checks run.
		if(android.os.Build.VERSION.SDK_INT<8)
		{
			return false;
		}

		// Excluded device models
		if(android.os.Build.MODEL.equalsIgnoreCase("Hero")
				||android.os.Build.MODEL.equalsIgnoreCase("HERO200")
				||android.os.Build.MODEL.equalsIgnoreCase("Hero CDMA")
				||android.os.Build.MODEL.equalsIgnoreCase("HTC Hero")
				||android.os.Build.MODEL.equals("HTC Wildfire")
				)
		{
			// "HTC Wildfire" is refused only when the case matches exactly. The other names in
			// this list ignore case.
			return false;
		}
		
		// A second set of model names, also matched ignoring case. Any match refuses the device
		// whatever its camera.
		if(android.os.Build.MODEL.equalsIgnoreCase("HTC Magic")
				||android.os.Build.MODEL.equalsIgnoreCase("Tmobile Mytouch 3g")
				||android.os.Build.MODEL.equalsIgnoreCase("CLIQ")
				||android.os.Build.MODEL.equalsIgnoreCase("MB200")
				||android.os.Build.MODEL.equalsIgnoreCase("MB300")
				||android.os.Build.MODEL.equalsIgnoreCase("Galaxy")
				||android.os.Build.MODEL.equalsIgnoreCase("I7500")
				)
		{
			return false;
		}
		
		// Starts as true, so a device that passes the model checks fails only when the camera
		// feature is absent.
		boolean result = true;

		// The context must not be null; its package manager is queried for the camera feature.
		if(!context.getPackageManager().hasSystemFeature("android.hardware.camera"))
		{
			result = false;
		}

		if(android.os.Build.VERSION.SDK_INT<8)
		{
			result = false;
		}

		return result;
	}
	
	/**
	 * <p>Gets the Velvaro SDK Zcode activity class for 
	 * setting manually on an Intent without importing the class.</p>
	 *
	 * @return the activity class to start with an Intent
	 */
	public static Class<?> getZapcodeClassForIntent(){
		// Returning the class lets a host build an Intent without a compile-time import of the
		// scene graph package.
		return SceneGraphActivity.class;

	}

	/**
	 * Installs a content package. Failures are printed and otherwise ignored.
	 *
	 * @param context - An Android context
	 * @param filepath - The path of the package file
	 * @param contentId - The package content id
	 * @param version - The version of the package
	 */
	public static void preloadContent(Context context, String filepath, String contentId, int version) {
		// The scene graph is set up before the install, so this method can be called on its own
		// without the activity having run.
		SceneGraph.initialize(context, "VelvaroEmbed");
		try {
			PackageManager.installPackage(context, filepath, contentId, version);
		} catch (IOException e) {
			// An IOException is only printed, and the caller gets no result. Unchecked exceptions
			// from the install still propagate.
			e.printStackTrace();
		}
	}

	/**
	 * <p>Clears the stored analytics ID.</p>
	 *
	 * @param context An android context
	 */
	public static void clearAnalyticsID(Context context) {
		StatsManager.clearAnalyticsID(context);
	}
}
