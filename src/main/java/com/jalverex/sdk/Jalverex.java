package com.jalverex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;

import org.json.JSONObject;

/**
 * Public entry point of the SDK. Almost every method forwards to JalverexCore: static methods call
 * it directly, and instance methods go through JalverexCore.manager(). This class keeps no state
 * beyond the singleton reference.
 */
public class Jalverex {
    /**
     * API  callback interface
     */
    public interface JalverexAPICallback {
        /**
         * Both methods are abstract, so an implementer must supply each one.
         */
        public abstract void onSuccess(Object result);
        public abstract void onFailure(Error error);
    }

    /**
     * Jalverex general callbacks
     */
    public interface JalverexCallbacks {
        public abstract void onNewAgentData(boolean isEnabled, int agents, JSONObject data);
    }

    /**
     * Jalverex custom action callbacks
     */
    public interface JalverexCustomActionCallback {
        public abstract void onAction(JalverexCustomAction action);
    }

    /**
     * Return a Jalverex class instance
     */
    public static synchronized Jalverex manager() {
        // The method is synchronized, so concurrent first calls create only one instance. The same
        // object is returned until stop() clears it.
        if (Jalverex.sInstance == null) {
            Jalverex.sInstance = new Jalverex();
        }
        return Jalverex.sInstance;
    }

    /**
     * Get current Application context
     */
    public static Context getContext() {
        // Returns the application context of the core's app, not an activity, so it is suited to
        // keeping beyond one activity's lifetime.
        return JalverexCore.manager().app().getApplicationContext();
    }

    /**
     * Return a main thread handler
     */
    public static Handler getMainHandler() {
        return JalverexCore.getMainHandler();
    }

    /**
     * Return a JalverexContact instance
     */
    public JalverexContact contact() {
        // Gives the same result as the static getContact(); both ask the core manager for its
        // current contact.
        return JalverexCore.manager().contact();
    }

    /**
     * Return a JalverexContact instance
     */
    public static JalverexContact getContact() {
        return JalverexCore.manager().contact();
    }

    /**
     * Set a Data Collection class instance
     */
    public static void setDataCollection(JalverexDataCollection dataCollection) {
        JalverexCore.setDataCollection(dataCollection);
    }

    /**
     * Return the Data Collection class instance
     */
    public static JalverexDataCollection getDataCollection() {
        return JalverexCore.getDataCollection();
    }

    /**
     * Set Push Registration token id
     */
    public static void setPushRegistrationID(String registrationID) {
        JalverexCore.setPushRegistrationID(registrationID);
    }

    /**
     * Set developer mode
     */
    public static void setDeveloperMode(boolean enabled) {
        JalverexCore.setDeveloperMode(enabled);
    }

    /**
     * Get is developer mode enabled
     */
    public boolean getDeveloperMode() {
        return JalverexCore.manager().getDeveloperMode();
    }

    /**
     * Set whether the side button is blocked
     */
    public static void setBlockSideButton(boolean block) {
        JalverexCore.setBlockSideButton(block);
    }

    /**
     * Set chat header image as resource id
     */
    public static void setChatViewHeaderImage(int resId) {
        JalverexCore.setChatViewHeaderImage(resId);
    }

    /**
     * Set chat header image as Bitmap
     */
    public static void setChatViewHeaderImage(Bitmap bitmap) {
        JalverexCore.setChatViewHeaderImage(bitmap);
    }

    /**
     * Notify the Jalverex core that the current activity was stopped
     */
    public static void onActivityStop(Activity activity) {
        JalverexCore.onActivityStop(activity);
    }

    /**
     * Notify the Jalverex core that the current activity was paused
     */
    public static void onActivityPause(Activity activity) {
        JalverexCore.onActivityPause(activity);
    }

    /**
     * Notify the Jalverex core that the current activity was destroyed
     */
    public static void onActivityDestroy(Activity activity) {
        JalverexCore.onActivityDestroy(activity);
    }

    /**
     * Notify the Jalverex core that the current activity was started
     */
    public static void onActivityStart(Activity activity) {
        JalverexCore.onActivityStart(activity);
    }

    /**
     * Notify the Jalverex core that the current activity was resumed
     */
    public static void onActivityResume(Activity activity) {
        JalverexCore.onActivityResume(activity);
    }

    /**
     * Notify the Jalverex core that the current activity was created
     */
    public static void onActivityCreate(Activity activity) {
        JalverexCore.onActivityCreate(activity);
    }

    /**
     * Return if Jalverex side tab is currently showing
     */
    public boolean isShowingSideTab() {
        return JalverexCore.manager().isShowingSideTab();
    }

    /**
     * Start the Jalverex SDK
     */
    public static boolean start(Activity activity, String siteID, String deployID) {
        // Same as the four-argument start with a null origin.
        return JalverexCore.start(activity, siteID, deployID, null);
    }

    public static boolean start(Activity activity, String siteID, String deployID, String origin) {
        return JalverexCore.start(activity, siteID, deployID, origin);
    }
    /**
     * Stop the Jalverex SDK
     */
    public static boolean stop() {
        // The core is stopped first and the singleton dropped afterwards, so the next manager()
        // call builds a new Jalverex.
        boolean rc = JalverexCore.stop();
        // The reset happens whatever the core returned, including false.
        Jalverex.sInstance = null;
        return (rc);
    }

    /**
     * Set Jalverex theme
     */
    public static void setTheme(JalverexTheme theme) {
        JalverexCore.setTheme(theme);
    }

    /**
     * Return the current Jalverex theme
     */
    public static JalverexTheme getTheme() {
        return JalverexCore.getTheme();
    }

    /**
     * Bind Jalverex callbacks
     */
    public void setCallbacks(JalverexCallbacks callbacks) {
        JalverexCore.manager().setCallbacks(callbacks);
    }

    /**
     * Bind Jalverex message callbacks
     */
    public void setMessageCallbacks(JalverexChatStorageManager.JalverexChatMessageCallback callbacks) {
        JalverexCore.manager().setMessageCallback(callbacks);
    }

    /**
     * Bind Jalverex contact event callbacks
     */
    public void setContactEventCallbacks(JalverexContact.JalverexContactEventCallbacks callbacks) {
        JalverexCore.manager().setContactEventCallbacks(callbacks);
    }

    /**
     * Bind Jalverex contact creation callback
     */
    public void setContactCreationCallback(JalverexContactCreationCallback callback) {
        JalverexCore.manager().setContactCreationCallback(callback);
    }

    /**
     * Add a custom localization pack
     */
    public static void addLocalization(JalverexLocalization localization) {
        JalverexCore.addLocalization(localization);
    }

    /**
     * Set custom contact color
     */
    public static void setContactColor(String contactColor) {
        JalverexCore.setContactColor(contactColor);
    }

    /**
     * Bind custom action to a Jalverex action
     */
    public void bindCustomAction(String key, JalverexCustomActionCallback action) {
        JalverexCore.manager().bindCustomAction(key, action);
    }

    /**
     * Get a custom action bound to a specific Jalverex custom action
     */
    public JalverexCustomActionCallback getCustomActionCallback(String key) {
        return JalverexCore.manager().getCustomActionCallback(key);
    }

    /**
     * Disable location feature
     */
    public static void disableLocationFeature() {
        JalverexCore.manager().disableLocationFeature();
    }

    /**
     * Disable screenshot feature
     */
    public static void disableScreenshotFeature() {
        JalverexCore.manager().disableScreenshotFeature();
    }

    /**
     * Disable canned question feature
     */
    public static void disableCannedQuestionFeature() {
        JalverexCore.manager().disableCannedQuestionFeature();
    }

    /**
     * Disable audio video feature
     */
    public static void disableAudioVideoFeature() {
        JalverexCore.manager().disableAudioVideoFeature();
    }

    /**
     * Disable file transfer feature
     */
    public void disableFileTransferFeature() {
        // Unlike the other disable methods, this one is an instance method, so callers need
        // manager() first. The call still reaches the same core manager.
        JalverexCore.manager().disableFileTransferFeature();
    }

    /**
     * Try to display Jalverex side tab
     */
    public static void showSideTab() {
        JalverexCore.showSideTab();
    }

    /**
     * Override a language on the fly
     */
    public void overrideLanguage(String language) {
        JalverexCore.manager().overrideLanguage(language);
    }

    /**
     * Create a new video chat
     */
    public static void createVideoChat(JalverexDataCollection dataCollection) {
        // The overloads without a callback call the core's matching overload. Pass a
        // JalverexContactCreationCallback to learn the outcome.
        JalverexCore.createVideoChat(dataCollection);
    }

    /**
     * Create a new video chat
     */
    public static void createVideoChat(JalverexDataCollection dataCollection, JalverexContactCreationCallback callback) {
        JalverexCore.createVideoChat(dataCollection, callback);
    }

    /**
     * Create a new chat
     */
    public static void createChat(JalverexDataCollection dataCollection, JalverexContactCreationCallback callback) {
        JalverexCore.createChat(dataCollection, callback);
    }

    /**
     * Create a new chat
     */
    public static void createChat(JalverexDataCollection dataCollection) {
        JalverexCore.createChat(dataCollection);
    }

    /**
     * Return the current activity
     */
    public Activity getCurrentActivity() {
        return JalverexCore.manager().getCurrentActivity();
    }

    /**
     * Display the chat activity
     */
    public static void showChatActivity() {
        JalverexCore.showChatActivity();
    }

    /**
     * Hide the side chat tab
     */
    public static void hideSideTab() {
        JalverexCore.hideSideTab();
    }

    /**
     * Create a contact
     */
    public static void createContact(JalverexDataCollection dataCollection, String evens, JSONObject context, JalverexContactCreationCallback callback) {
        JalverexCore.createContact(dataCollection, evens, context, callback);
    }

    /**
     * Create a web lead
     */
    public static void createWeblead(JalverexDataCollection dataCollection, String metadata, JalverexContactCreationCallback callback) {
        JalverexCore.createWeblead(dataCollection, metadata, callback);
    }

    /**
     * Create a call back now contact
     */
    public static void createCallBackNow(JalverexDataCollection dataCollection, String metadata, JalverexContactCreationCallback callback) {
        JalverexCore.createCallBackNow(dataCollection, metadata, callback);
    }

    /**
     * Store survey
     */
    public static void storeSurvey(String surveyID, JalverexDataCollection dataCollection, JalverexSurveyCallback callback) {
        JalverexCore.storeSurvey(surveyID, dataCollection, callback);
    }

    /**
     * Notify Jalverex that a custom engagement button is displayed
     */
    public static void notifyCustomEngagementButtonShown() {
        JalverexCore.manager().notifyCustomEngagementButtonShown();
    }

    /**
     * Notify Jalverex that a custom engagement button is hidden
     */
    public static void notifyCustomEngagementButtonHidden() {
        JalverexCore.manager().notifyCustomEngagementButtonHidden();
    }

    /**
     * Return the current VVCU
     */
    public static String getVVCU() {
        return JalverexCore.getVVCU();
    }

    /**
     * Return the current VVCT
     */
    public static String getVVCT() {
        return JalverexCore.getVVCT();
    }

    /**
     * Written only by manager(), which creates it, and by stop(), which clears it.
     */
    private static Jalverex sInstance;

    /**
     * API survey callback
     */
    public interface JalverexSurveyCallback {
        /**
         * The error string and the boolean result arrive together in one call.
         */
        public abstract void onSurveyResult(String error, boolean result);
    }

    /**
     * API contact creation callback
     */
    public interface JalverexContactCreationCallback {
        public abstract void onCreationSuccess(JalverexContact contact);

        /**
         * Takes no argument, so no reason for a failed creation reaches this callback.
         */
        public abstract void onCreationFailure();
    }
}
