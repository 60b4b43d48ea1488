package com.jalverex.sdk.internal;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Static logging facade. LOG switches off all four levels at once; debug output depends on
 * developer mode, while info, warning and error depend on sLogLevel.
 */
public class JalverexLog {
    public final static int JALVEREX_LOG_LEVEL_INFO = 1;
    public final static int JALVEREX_LOG_LEVEL_WARNING = 2;
    public final static int JALVEREX_LOG_LEVEL_ERROR = 3;

    private static boolean LOG = true;
    private static boolean DEBUG = false;

    /**
     * A level n enables every method whose constant is <= n. The default of 3 therefore enables
     * info, warning and error output.
     */
    private static int sLogLevel = JALVEREX_LOG_LEVEL_ERROR;

    /**
     * Empty, so shouldLog passes every tag; a null list also passes every tag.
     */
    private static List<String> ignoredTags = Arrays.asList();

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void setLOG(boolean LOG) {
        JalverexLog.LOG = LOG;
    }

    private static boolean shouldLog(String tag) {
        return ignoredTags == null || !ignoredTags.contains(tag);
    }

    /**
     * Logs the debug output (only when developer mode is enabled)
     * @param tag The tag
     * @param msg The message
     */
    public static void VDLog(String tag, String msg) {
        if (LOG && isDevModeEnabled()) {
            if (shouldLog(tag)) {
                long thread = Thread.currentThread().getId();
                // Thread id 1 is printed as "[MAIN] msg"; any other id is printed in brackets,
                // e.g. "[23] msg".
                Log.d(tag, (thread == 1 ? "[MAIN] " + msg : "[" + thread + "] " + msg));
            }
        }
    }

    public static boolean isDevModeEnabled() {
        // DEBUG short-circuits, so JalverexCore.manager() is only consulted when DEBUG is false;
        // the core must be started before its developer mode counts.
        return DEBUG || (JalverexCore.manager().isStarted() && JalverexCore.manager().getDeveloperMode());
    }

    /**
     * Logs the information output
     * @param tag The tag
     * @param msg The message
     */
    public static void VILog(String tag, String msg) {
        if (LOG && sLogLevel >= JALVEREX_LOG_LEVEL_INFO) {
            long thread = Thread.currentThread().getId();
            Log.i(tag, (thread == 1 ? "[MAIN] " + msg : "[" + thread + "] " + msg));
        }
    }

    /**
     * Logs the warning output
     * @param tag The tag
     * @param msg The message
     */
    public static void VWLog(String tag, String msg) {
        if (LOG && sLogLevel >= JALVEREX_LOG_LEVEL_WARNING) {
            long thread = Thread.currentThread().getId();
            Log.w(tag, (thread == 1 ? "[MAIN] " + msg : "[" + thread + "] " + msg));
        }
    }

    /**
     * Logs the error output
     * @param tag The tag
     * @param msg The message
     */
    public static void VELog(String tag, String msg) {
        if (LOG && sLogLevel >= JALVEREX_LOG_LEVEL_ERROR) {
            long thread = Thread.currentThread().getId();
            Log.e(tag, (thread == 1 ? "[MAIN] " + msg : "[" + thread + "] " + msg));
        }
    }

    /**
     * Logs the debug output (only when developer mode is enabled)
     * Uses the default TAG: JalverexSDK
     * @param msg The message
     */
    public static void VDLog(String msg) {
        VDLog("JalverexSDK", msg);
    }

    /**
     * Logs the information output
     * Uses the default TAG: JalverexSDK
     * @param msg The message
     */
    public static void VILog(String msg) {
        VILog("JalverexSDK", msg);
    }

    /**
     * Logs the warning output
     * Uses the default TAG: JalverexSDK
     * @param msg The message
     */
    public static void VWLog(String msg) {
        VWLog("JalverexSDK", msg);
    }

    /**
     * Logs the error output
     * Uses the default TAG: JalverexSDK
     * @param msg The message
     */
    public static void VELog(String msg) {
        VELog("JalverexSDK", msg);
    }
}
