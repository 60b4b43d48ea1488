/*
 * Holds constants shared across the SDK: a logging interval in milliseconds, two distinct request
 * codes (taking a picture and picking from the gallery) and names for Android API levels taken
 * directly from Build.VERSION_CODES.
 */
package com.jalverex.sdk.internal;

import android.os.Build;

/**
 * 
 * This class is only for internal use by the SDK
 *
 */
public class JalverexInternalValues {

	/**
	 * 2 × 60 × 1000 = 120000 ms.
	 */
	public static final int JalverexSideTabLoggingIntervalMillis = 2 * 60 * 1000; // 2 minutes
	public static final int JalverexAttachmentTakePictureRequestIntentCode = 1;
	public static final int JalverexAttachmentGalleryRequestIntentCode = 2;

	public static final int JalverexAndroidLevelGingerBread = Build.VERSION_CODES.GINGERBREAD; // 9
	public static final int JalverexAndroidLevelHoneyComb = Build.VERSION_CODES.HONEYCOMB; // 11
	public static final int JalverexAndroidLevelIceCreamSandwich = Build.VERSION_CODES.ICE_CREAM_SANDWICH; // 14
	public static final int JalverexAndroidLevelKitKat = Build.VERSION_CODES.KITKAT; // 19
	public static final int JalverexAndroidLevelLollipop = Build.VERSION_CODES.LOLLIPOP; // 21
	
}
