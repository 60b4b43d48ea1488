/*
 * Coordinates the chat SDK for the whole process through a lazily created singleton. The static
 * start records the Application, account, service and server, registers activity, orientation,
 * agent-availability and location listeners, and requests the remote configuration; stop
 * unregisters them and clears the started flag. start must run first, because app(), getContext()
 * and listener registration all read the Application it stores. Activity lifecycle events keep
 * currentActivity pointing at the latest created or resumed screen, which the failure alerts use.
 * Agent availability, the active contact, on-screen views and developer opt-out flags decide
 * whether the side tab or the video widget appears, and contact creation flows through
 * createContact.
 */
package com.jalverex.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.OrientationEventListener;
import android.view.View;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.internal.view.JalverexFloatingWidget;
import com.jalverex.sdk.internal.view.JalverexSideTab;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class JalverexCore {

	/**
	 * Single shared instance, created on the first call to manager() and never reset here, so stop
	 * followed by start reuses the same object and its fields.
	 */
	private static JalverexCore sInstance;

	/**
	 * Set only at the end of the private start and cleared first in stop. Public start returns
	 * early while it is true, and queued side-tab work checks it before building anything.
	 */
	private boolean	mIsStarted		= false;
	private boolean mDevMode		= false;

	private String accountID		= null;
	private String serviceID		= null;
	private String server			= null;

	/**
	 * The screen most recently created or resumed. A pause clears it only when the pausing
	 * activity is this same instance, so it may be null, which the chat-failure alert checks for.
	 */
	private Activity currentActivity;
	
	private JalverexTheme devTheme = null;

	private boolean locationServiceEnabled;

	private JalverexDataCollection	dataCollection;
	private JalverexSideTab sideButton;
	private JalverexFloatingWidget contactWidget;

	private Application.ActivityLifecycleCallbacks activityCallbacks;
	private ComponentCallbacks componentCallbacks;

	/**
	 * Last seen display cutout safe insets. The orientation listener compares each new reading
	 * against these to decide whether the side tab must be rebuilt.
	 */
	private int latestTopInset = 0;
	private int latestLeftInset = 0;
	private int latestRightInset = 0;
	private int latestBottomInset = 0;
	/**
	 * Last landscape side seen by the orientation listener: -1 before any landscape reading, 2
	 * after landscape-left and 4 after landscape-right.
	 */
	private int latestOrientationLandscape = -1;

	/**
	 * When true, canShowSideTab returns false, so the SDK's own tab is never built.
	 */
	private boolean devDoesNotWantButton = false;

	/**
	 * Latest agent availability from the proactivity callback. It lets the side tab appear even
	 * when no contact exists yet.
	 */
	private boolean onLatestUpdateAgentWasAvailable = false;

	boolean _isAppInForeground = true;

	/**
	 * These opt-outs are static, so they apply to the whole process. Nothing in this class sets
	 * them back to false, and the matching _is...Enabled getters negate them.
	 */
	private static boolean devDoesNotWantLocation;
	private static boolean devDoesNotWantScreenshot;
	private static boolean devDoesNotWantCannedQuestions;
	private static boolean devDoesNotWantWebRTC;
	private boolean devDoesNotWantFileTransfer = false;
	/**
	 * Custom engagement button logging state: whether the host hooks were called, the last
	 * reported visibility, and when an event was last sent, used to throttle repeated reports.
	 */
	private static boolean customSideTabHooksLogIsEnabled;
	private static boolean customSideTabWasShowing;
	private static Date customSideTabLastLogDate;

	private OrientationEventListener orientationEventListener;

	private JalverexBackgroundQueue defaultQueue;

	// --- Callback

	private Jalverex.JalverexCallbacks callbacks;

	// --- ContactWidget

	protected JalverexContact.JalverexContactEventCallbacks contactEventCallbacks;
	protected JalverexChatStorageManager.JalverexChatMessageCallback messageCallback;
	protected static Jalverex.JalverexContactCreationCallback	contactCreationCallback;

	// -- permissions
	private SparseArray<JalverexPermissionChecker.JalverexPermissionCheckerResult> permissionCallbacks;

	/**
	 * Handlers keyed by reference name. The map is created on the first bind, and binding the same
	 * name again replaces the earlier handler.
	 */
	private HashMap<String, Jalverex.JalverexCustomActionCallback> customActionCallbacks;

	//configuration
	protected JalverexConfigurationCallback configurationCallback;

	private Handler mainHandler;

	// ---------------------------------------------------------------------
	// public
	// ---------------------------------------------------------------------

	private JalverexCore() {

	}

	/**
	 * Synchronized so that two threads making the first call at once cannot create two instances.
	 */
	public static synchronized JalverexCore manager() {
		if (sInstance == null) {
			sInstance = new JalverexCore();
		}
		return sInstance;
	}

	/**
	 * Returns the application context of the recorded Application, or null when none has been
	 * recorded. A NullPointerException raised inside is swallowed and also yields null.
	 */
	public static Context getContext() {
		Context app = null;
		try {
			if (JalverexCore.manager().app() != null) {
				app = JalverexCore.manager().app().getApplicationContext();
			}
		} catch(NullPointerException e) {}
		return app;
	}

	/**
	 * Lazily builds one Handler bound to the main looper and caches it on the singleton.
	 */
	public static Handler getMainHandler() {
		if (JalverexCore.manager().mainHandler == null) {
			Looper mainLooper = Looper.getMainLooper();
			JalverexCore.manager().mainHandler = new Handler(mainLooper);
		}
		return JalverexCore.manager().mainHandler;
	}

	JalverexContactCore contactCore() {
		return JalverexAPIManager.manager().contact();
	}

	/**
	 * Returns null until start has completed, so callers can test for null instead of checking
	 * isStarted.
	 */
	static JalverexContactCore getContactCore() {
		return manager().isStarted() ? manager().contactCore() : null;
	}

	public JalverexContact contact() {
		return JalverexAPIManager.manager().contact();
	}

	public static JalverexContact getContact() {
		return JalverexCore.manager().contact();
	}
	
	public static void setDataCollection(JalverexDataCollection aData) {
		manager().dataCollection = aData;
	}

	public static JalverexDataCollection getDataCollection() {
		return manager().dataCollection;
	}

	public static void setPushRegistrationID(String aPushID) {
		JalverexAPIManager.manager().sendPushToken(aPushID);
	}
	
	public static void setDeveloperMode(boolean aFlag) {
		JalverexCore.manager().mDevMode = aFlag;
	}

	public boolean getDeveloperMode() {
		return mDevMode;
	}
	
	/**
	 * The immediate refresh hides the tab when blocking is turned on, since canShowSideTab then
	 * refuses to rebuild it. It re-evaluates the tab when blocking is turned off.
	 */
	public static void setBlockSideButton(boolean aFlag) {
		JalverexCore.manager().devDoesNotWantButton = aFlag;
		manager().refreshSideTab();
	}
	
	public static void setChatViewHeaderImage(int resImage) {
		// Decodes the resource through the SDK's Resources. Nothing is stored when no Resources
		// object is available, and the Bitmap overload also ignores a failed (null) decode.
		Resources res = JalverexUtils.getResources();
		if (res != null) {
			setChatViewHeaderImage(BitmapFactory.decodeResource(res, resImage));
		}
	}
	
	public static void setChatViewHeaderImage(Bitmap aImage) {
		// A null bitmap is ignored, which leaves any previous custom header image and its flag in
		// place.
		if (aImage != null) {
			JalverexConfigurationManager.manager().customChatHeaderImage = aImage;
			JalverexConfigurationManager.manager().devSetsCustomChatHeaderImage = true;
		}
	}

	// ---------------------------------------------------------------------
	// Activity lifecycle tracking
	// ---------------------------------------------------------------------

	public static void onActivityStop(Activity activity) {
		// On API 14 and later, the Application lifecycle callbacks registered in start already
		// forward these events. Each manual hook therefore returns early there, so no event is
		// handled twice.
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityStop(activity);
	}

	public static void onActivityPause(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityPause(activity);
	}

	public static void onActivityDestroy(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityDestroy(activity);
	}

	public static void onActivityStart(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityStart(activity);
	}

	public static void onActivityResume(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityResume(activity);
	}

	public static void onActivityCreate(Activity activity) {
		if (JalverexUtils.getAndroidVersion() >= 14) return;
		_onActivityCreate(activity);
	}

	// ---------------------------------------------------------------------
	// UI Views related APIs
	// ---------------------------------------------------------------------

	public boolean isShowingSideTab() {
		if (sideButton != null) {
			return sideButton.isShowing();
		}
		return false;
	}

	// ---------------------------------------------------------------------
	// APIs from JalverexManager
	// ---------------------------------------------------------------------

	public static boolean start(Activity activity, String accountId, String serviceId, String server) {
		JalverexCore inst = manager();
		// A second call while started returns true without touching the stored activity or
		// credentials.
		if (inst.mIsStarted) return true;
		JalverexCore.manager().currentActivity = activity;
		// The Application must be stored before the private start runs, because listener
		// registration reads it through app().
		JalverexConfigurationManager.manager().setSharedApplication(activity.getApplication());
		return inst.start(accountId, serviceId, server);
	}

	public static boolean stop() {
		JalverexLog.VILog("Stopping Jalverex...");
		// Cleared before hiding, so side-tab runnables already queued on the main thread see the
		// SDK stopped and do not rebuild the tab.
		manager().mIsStarted = false;
		hideSideTab();
		// Listeners are unregistered only when an Application is known. The orientation listener
		// is disabled and dropped so that a later start creates a fresh one.
		if (JalverexCore.manager().app() != null) {
			if (JalverexCore.manager().activityCallbacks != null) JalverexCore.manager().app().unregisterActivityLifecycleCallbacks(JalverexCore.manager().activityCallbacks);
			if (JalverexCore.manager().componentCallbacks != null) JalverexCore.manager().app().unregisterComponentCallbacks(JalverexCore.manager().componentCallbacks);
			if (JalverexCore.manager().orientationEventListener != null) {
				JalverexCore.manager().orientationEventListener.disable();
				JalverexCore.manager().orientationEventListener = null;
			}
		}
		JalverexAPIManager.manager().stop();
		JalverexConfigurationManager.manager().stop();
		JalverexLog.VILog("Jalverex is stopped!");
		return true;
	}

	public static void setTheme(JalverexTheme theme) {
		manager().devTheme = theme;
	}

	public static JalverexTheme getTheme() {
		return manager().devTheme;
	}

	public void setCallbacks(Jalverex.JalverexCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public static void addLocalization(JalverexLocalization localization) {
		// Localizations without a language are dropped silently.
		if (localization != null && localization.getLanguage() != null) {
			JalverexLocalizationManager.manager().addLocalization(localization);
		}
	}

	public void _enableLocationService(boolean locationEnabled, double interval) {
		// Does nothing when the location feature was disabled. Otherwise it stores the flag and
		// either starts fetching at the given interval or stops fetching.
		if (!_isLocationFeatureEnabled()) {
			return;
		}
		locationServiceEnabled = locationEnabled;
		if (locationServiceEnabled) {
			JalverexLocationManager.manager().startLocationFetching(interval);
		}
		else {
			JalverexLocationManager.manager().stopLocationFetching();
		}
	}

	public static void setContactColor(String aRGB) {
		JalverexConfigurationManager.manager().setContactColor(aRGB);
	}

	public void bindCustomAction(String referenceName, Jalverex.JalverexCustomActionCallback callback) {
		if (customActionCallbacks == null) {
			customActionCallbacks = new HashMap<String, Jalverex.JalverexCustomActionCallback>();
		}
		customActionCallbacks.put(referenceName, callback);
	}

	public Jalverex.JalverexCustomActionCallback getCustomActionCallback(String referenceName) {
		if (customActionCallbacks != null) {
			return customActionCallbacks.get(referenceName);
		}
		return null;
	}

	public void disableLocationFeature() {
		devDoesNotWantLocation = true;
	}

	public void disableScreenshotFeature() {
		devDoesNotWantScreenshot = true;
	}

	public void disableCannedQuestionFeature() {
		devDoesNotWantCannedQuestions = true;
	}

	public void disableAudioVideoFeature() {
		devDoesNotWantWebRTC = true;
	}

	public void disableFileTransferFeature() {
		devDoesNotWantFileTransfer = true;
	}

	public static void showSideTab() {
		// Posted to the main thread because _showSideTab removes and replaces the side-tab view.
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			public void run() {
				manager()._showSideTab();
			}
		});
	}

	/**
	 * Override default language detection
	 *
	 * @param aLanguage user selected language string (ex: "en", "it", "es", etc.)
	 */
	public void overrideLanguage(String aLanguage) {
		// A null language is ignored. Otherwise the override is stored as a new String, cached
		// localized strings are reset, and a visible tab is rebuilt so its text follows the new
		// language.
		if (aLanguage != null) {
			JalverexConfigurationManager.manager().overridenLanguage = new String(aLanguage);
			JalverexLocalizationManager.manager().resetLocalization();
			if (isShowingSideTab()) refreshSideTab();
		}
	}

	/**
	 * Same work as showSideTab: a full hide-then-rebuild posted to the main thread. It is used
	 * when the language, block setting or cutout insets change.
	 */
	private void refreshSideTab() {
		JalverexLog.VDLog("RefreshSideTab:");
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			@Override
			public void run() {
				manager()._showSideTab();
			}
		});
	}

	// ---------------------------------------------------------------------
	// APIs from Dev
	// ---------------------------------------------------------------------

	public boolean _isAppInForegroundState() {
		return _isAppInForeground;
	}

	public boolean _isLocationFeatureEnabled() {
		return !devDoesNotWantLocation;
	}

	public boolean _isScreenshotFeatureEnabled() {
		return !devDoesNotWantScreenshot;
	}

	public boolean _isCannedQuestionFeatureEnabled() {
		return !devDoesNotWantCannedQuestions;
	}

	public boolean _isFileTransferFeatureEnabled() {
		return !devDoesNotWantFileTransfer;
	}

	public boolean _isWebRTCFeatureEnabled() {
		// Video requires both device support for WebRTC and no developer opt-out.
		if (!JalverexContactCore.isWebRTCAvailable()) {
			return false;
		}
		return !devDoesNotWantWebRTC;
	}

	public boolean isStarted() {
		return mIsStarted;
	}

	// ---------------------------------------------------------------------
	// internal
	// ---------------------------------------------------------------------
	private void _showSideTab() {
		// Removes the current tab first and builds a new one inside the hide callback, so theme
		// side, position and text are read again on every call.
		JalverexLog.VDLog("_showSideTab");
		// Captured before hiding. canShowSideTab runs after the old tab is gone, so this is the
		// only record of whether a tab was visible.
		final boolean isShowing = sideButton != null && sideButton.isShowing();
		_hideSideTab(new Runnable() {
			@Override
			public void run() {
				JalverexLog.VDLog("_hideSideTab - done");
				JalverexLog.VDLog("_showSideTab - starting after hiding");
				// stop may have run between posting this work and running it.
				if (!isStarted()) {
					return;
				}
				boolean canShow = canShowSideTab();
				boolean canNotShow = !canShow;
				// The condition reduces to !isShowing && canShow, so event "1" is logged only on a
				// transition from hidden to showable. A tab that was showing and can show again is
				// rebuilt without logging.
				if ((isShowing != canShow) && canShow) {
					JalverexAPIManager.manager().asyncLogEvent("1");
				}
				if (canNotShow) {
					return;
				}
				// building
				sideButton = new JalverexSideTab(JalverexCore.getContext().getApplicationContext());
				int side = JalverexTheme.getMergedTheme().sideButtonSide;
				int pos = JalverexTheme.getMergedTheme().sideButtonPosition;
				sideButton.show(side, pos, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing the listener on the first tap keeps repeated taps from starting
						// several chat creations.
						v.setOnClickListener(null);
						showChatAction();
					}
				});
				// The side text animates only while a contact exists and is not terminated.
				if ((JalverexCore.getContactCore() == null) || (JalverexCore.getContactCore().isTerminated)) {
					sideButton.animateSideText(false);
				}
				else {
					sideButton.animateSideText(true);
				}
			}
		});
	}

	private JalverexFloatingWidget _getContactWidget() {
		// Returns null when video is disabled or no WebRTC session is active. Otherwise it reuses
		// the single widget, or creates it on first use.
		if (!_isWebRTCFeatureEnabled()) {
			return null;
		}
		if (!JalverexWebRTCManager.manager().isActive()) {
			return null;
		}
		if (contactWidget == null) {
			contactWidget = new JalverexFloatingWidget(JalverexCore.getContext().getApplicationContext());
		}
		return contactWidget;
	}

	public void showContactWidget() {
		JalverexContactCore contact = (JalverexContactCore) JalverexCore.getContact();
		// The widget is offered for a live contact, or for one whose chat the agent ended. It is
		// shown only while a WebRTC session is active and the chat view is not on screen.
		if (contact != null && (!contact.isTerminated || contact.chatEndedByAgent)) {
			if (JalverexWebRTCManager.manager().isActive() && !contact.isShowingChat) {
				JalverexUtils.dispatch_on_main_thread(new Runnable() {
					@Override
					public void run() {
						_showContactWidget();
					}
				});
			}
		}
	}

	public void hideContactWidget() {
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			@Override
			public void run() {
				if (contactWidget != null) {
					contactWidget.hide();
					contactWidget = null;
				}
			}
		});
	}

	public void _showContactWidget() {
		// These guards match those in _getContactWidget, so it returns a non-null widget below.
		// The side tab is hidden first; canShowSideTab also refuses the tab while the widget is
		// showing.
		if (!_isWebRTCFeatureEnabled()) {
			return;
		}
		if (!JalverexWebRTCManager.manager().isActive()) {
			return;
		}
		JalverexWebRTCManager.manager().onResume();
		_hideSideTab(null);
		contactWidget = _getContactWidget();
		// Tapping the widget detaches its listener and opens the chat view, and showChatActivity
		// then hides the widget.
		contactWidget.show(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setOnClickListener(null);
				JalverexCore.showChatActivity();
			}
		}, null);
	}

	/**
	 * Create a new VideoChat session.
	 * @param customData a custom key-value organization and structured in a DataCollection object
	 */
	public static void createVideoChat(JalverexDataCollection customData) {
		// Default callback: success needs no action. Failure clears the tab's loading badge and
		// shows a localized alert whose OK button brings the side tab back.
		createVideoChat(customData, new Jalverex.JalverexContactCreationCallback() {

			@Override
			public void onCreationSuccess(JalverexContact contact) {
			}

			@Override
			public void onCreationFailure() {
				JalverexUtils.dispatch_on_main_thread(new Runnable() {
					@Override
					public void run() {
						JalverexCore.manager().hideLoadingBadge();
						String localized = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_creation_failure_message");
						String ok = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
						Activity activity = JalverexCore.manager().getCurrentActivity();
						AlertDialog.Builder builder;
						// On API 14 and later, the dialog is wrapped in the device default light
						// dialog theme.
						if (JalverexUtils.isApiLevelAtLeast(14)) {
							builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog));
						} else {
							builder = new AlertDialog.Builder(activity);
						}
						builder.setMessage(localized);
						builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								JalverexCore.showSideTab();
							}
						});
						builder.show();
					}
				});
			}
		});
	}

	/**
	 * Create a new VideoChat session.
	 * @param customData a custom key-value organization and structured in a DataCollection object
	 * @param callback an interface implementation to receive the latest JalverexContact creation result
	 */
	public static void createVideoChat(JalverexDataCollection customData, final Jalverex.JalverexContactCreationCallback callback) {
		// On devices without WebRTC support, this fails through the callback at once, before any
		// contact is created.
		if (!JalverexContactCore.isWebRTCAvailable()) {
			JalverexLog.VELog("VideoChat is not available for the current device.");
			if (callback != null) {
				callback.onCreationFailure();
			}
			return;
		}
		// createChat either reuses the existing contact or creates a "chat" contact. Video is then
		// started on top of that contact.
		createChat(customData, new Jalverex.JalverexContactCreationCallback() {

			@Override
			public void onCreationSuccess(final JalverexContact contact) {
				if (contact != null) {
					// Media is not started until an agent appears, so a message listener waits for
					// the first online presence.
					getContactCore()._getStorageManager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {

						@Override
						public void onSendMessage(JalverexMessage message) {
						}

						@Override
						public void onNewPresence(JalverexPresence p) {
							if (p != null && p.type == JalverexPresence.ONLINE) {
								// when any (single) agent is on-line we can start the video!
								getContactCore()._startWebRTC(true, false, false, true, true, new JalverexContact.JalverexMediaCallbacks() {

									// Success reaches the caller only when the media status
									// changes, not when the contact is created. The widget is then
									// shown, and onWaiting shows it as well.
									@Override
									public void onMediaStatusChanged(JalverexMedia media) {
										if (callback != null) {
											callback.onCreationSuccess(contact);
										}
										JalverexCore.manager().showContactWidget();
									}

									@Override
									public void onError(boolean aIsSystemFailure, String aError) {
										if (callback != null) {
											callback.onCreationFailure();
										}
									}

									@Override
									public void onCapabilities(JalverexCapabilities aCaps) {
									}

									@Override
									public void onWaiting() {
										JalverexCore.manager().showContactWidget();
									}
								});
								getContactCore()._getStorageManager().unregisterMessageCallbacks(contact);
							}
						}

						@Override
						public void onNewMessage(JalverexMessage message) {
						}

						@Override
						public void onAttachment(JalverexAttachment aAttachment) {
						}

						@Override
						public void onIsTypingEvent(boolean isTyping) {
						}
					}, contact);
					
					// The listener is registered before connect, so presence that arrives on
					// connection reaches it.
					contact.connect();
				}
				else {
					if (callback != null) {
						callback.onCreationFailure();
					}
				}
			}

			@Override
			public void onCreationFailure() {
				if (callback != null) {
					callback.onCreationFailure();
				}
			}
		});
	}
	
	public JalverexBackgroundQueue getDefaultQueue() {
		// Lazily creates one named background queue, which later callers share.
		if (defaultQueue == null) {
			defaultQueue = new JalverexBackgroundQueue("Jalverex Default Queue");
		}
		return defaultQueue;
	}

	/**
	 * Submit a new Chat session.
	 * @param customData custom key-value collection data
	 */
	public static void createChat(JalverexDataCollection customData, Jalverex.JalverexContactCreationCallback aCallback) {
		// While a contact exists, nothing is created and the existing contact is reported as a
		// success. With no callback, that path does nothing at all.
		if (getContact() == null) {
			createContact(customData, "chat", null, aCallback);
		}
		else if (aCallback != null) {
			aCallback.onCreationSuccess(getContact());
		}
	}
	
	public static void createChat(JalverexDataCollection customData) {
		// Default flow: on success the contact is connected and the chat view opened before the
		// developer's creation callback, if any, is told.
		Jalverex.JalverexContactCreationCallback intCallback = new Jalverex.JalverexContactCreationCallback() {

			@Override
			public void onCreationSuccess(JalverexContact contact) {
				// createContact posts both outcomes to the main thread, and this call logs whether
				// that holds here.
				JalverexUtils._isMainThread("3 internal creation success");
				JalverexCore.manager().contact().connect();
				JalverexCore.showChatActivity();
				if (JalverexCore.contactCreationCallback != null) {
					JalverexCore.contactCreationCallback.onCreationSuccess(contact);
				}
			}

			@Override
			public void onCreationFailure() {
				JalverexUtils.dispatch_on_main_thread(new Runnable() {
					@Override
					public void run() {
						if (JalverexCore.contactCreationCallback != null) {
							JalverexCore.contactCreationCallback.onCreationFailure();
						}
						String localized = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_creation_failure_message");
						String ok = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
						Activity currentActivity = JalverexCore.manager().getCurrentActivity();
						// With no screen resumed there is nothing to show the alert on.
						if (currentActivity != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
							builder.setMessage(localized);
							builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							builder.show();
						}
						// The side tab is offered again after a failure, whether or not an alert
						// could be shown.
						JalverexCore.showSideTab();
					}
				});
				
			}
		};
		createChat(customData, intCallback);
	}

	public Activity getCurrentActivity() {
		return JalverexCore.manager().currentActivity;
	}

	public static void showChatActivity() {
		// Hides the tab and the widget before opening the chat view. With no contact, only the
		// hiding happens.
		JalverexCore.manager()._hideSideTab(null);
		JalverexCore.manager().hideContactWidget();
		if (JalverexCore.getContact() != null) {
			JalverexCore.getContact().showView(true);
		}
	}

	public String getAccountID() {
		return accountID;
	}

	public String getServiceID() {
		return serviceID;
	}

	public String getServer() {
		return server;
	}

	public static void hideSideTab() {
		JalverexCore.manager()._hideSideTab(null);
	}

	private void _hideSideTab(final Runnable done) {
		// Runs on the main thread. done runs after any tab is removed and also when there was
		// none, which _showSideTab relies on to rebuild.
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			public void run() {
				JalverexLog.VDLog("_hideSideTab " + sideButton);
				if (sideButton != null) {
					sideButton.hide();
					sideButton = null;
				}
				if (done != null) {
					done.run();
				}
			}
		});
	}

	public void setBadgeValue(int value) {
		// The unread count is persisted even when no tab exists; only an existing tab is updated.
		JalverexConfigurationManager.manager().saveInt(value, "vvc_unread_msg_count");
		if (sideButton != null) {
			sideButton.showBadge(value);
		}
	}

	public void showLoadingBadge() {
		if (sideButton != null) {
			sideButton.showLoadingBadge();
		}
	}

	public void hideLoadingBadge() {
		if (sideButton != null) {
			sideButton.hideLoadingBadge();
		}
	}

	private int getPreferredMediaFromService() {
		// Starts from the chat flag and adds audio or video only when the auto-start text names
		// that medium, case-insensitively, and that medium is enabled. For example, auto-start
		// "Video" with video enabled and audio disabled yields chat plus video, while a null
		// auto-start yields chat only.
		boolean audio = JalverexConfigurationManager.manager().getConfigurationBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaAudio, false);
		boolean video = JalverexConfigurationManager.manager().getConfigurationBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaVideo, false);
		String start = JalverexConfigurationManager.manager().getConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationAutoStartMedia, null);
		int flags = JalverexValues.JalverexContactMediaTypeChat;
		if (start != null) {
			if (start.toLowerCase(Locale.ENGLISH).contains("audio") && audio) {
				flags += JalverexValues.JalverexContactMediaTypeAudio;
			}
			if (start.toLowerCase(Locale.ENGLISH).contains("video") && video) {
				flags += JalverexValues.JalverexContactMediaTypeVideo;
			}
		}
		return flags;
	}

	private boolean start(String aAccountId, String aServiceId, String aServer) {
		JalverexLog.VILog("Jalverex (Android SDK " + JalverexUtils._getJalverexSDKVersion() + ") is starting...");
		accountID = aAccountId;
		serviceID = aServiceId;
		if (aServer != null) {
			if (!aServer.startsWith("https://")) {
				aServer = "https://" + aServer;
			}
			JalverexConfigurationManager.manager().saveLocalConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, aServer);
		}
		server = aServer;
		registerActivityCallbacks();
		registerCallbacks();
		JalverexAPIManager.manager().asyncGetConfig();
		mIsStarted = true;
		JalverexLog.VILog("Jalverex (Android SDK " + JalverexUtils._getJalverexSDKVersion() + ") has started!");
		// Red on every start unless setContactColor was called before.
		setContactColor(JalverexConfigurationManager.manager().getContactColor());
		JalverexNotificationManager.dismissNotifications();
		return true;
	}

	private boolean canShowSideTab() {
		// The tab needs every one of these: not blocked, started, remote configuration present, no
		// tab, chat view or floating widget already on screen, and either a contact or an
		// available agent. For example, a started SDK with configuration but no contact and no
		// available agent returns false.
		if (this.devDoesNotWantButton) {
			return false;
		}
		if (!mIsStarted) {
			return false;
		}
		if (!JalverexAPIManager.manager().hasRemoteConfiguration()) {
			return false;
		}
		boolean isStarted = mIsStarted;
		boolean isShowBtn = (sideButton != null) && sideButton.isShowing();
		boolean isShowCht = (contactCore() != null) && contactCore().isShowingChat;
		boolean agentIsOnline = this.onLatestUpdateAgentWasAvailable;
		boolean isShowFloating = (contactWidget != null) && contactWidget.isShowing();
		boolean hasContact = (this.contactCore() != null);
		boolean resp = (isStarted && !isShowBtn && !isShowCht && !isShowFloating && (hasContact || agentIsOnline));
		JalverexLog.VDLog("canShowButton- " + "started " + isStarted + " isShowBtn " + isShowBtn + " isShowCht " + isShowCht + " isShowFloating " + isShowFloating + " hasContact " + hasContact + " agentAvailable " + agentIsOnline + " -> resp " + resp);
		return resp;
	}

	public void setMessageCallback(JalverexChatStorageManager.JalverexChatMessageCallback messageCallback) {
		this.messageCallback = messageCallback;
	}

	public void setContactEventCallbacks(JalverexContact.JalverexContactEventCallbacks contactEventCallbacks) {
		this.contactEventCallbacks = contactEventCallbacks;
	}

	public void setContactCreationCallback(Jalverex.JalverexContactCreationCallback callback) {
		JalverexCore.contactCreationCallback = callback;
	}

	private void registerCallbacks() {
		// Registers the agent-availability handler and, unless location is disabled, the location
		// handler.
		JalverexAPIManager.manager().setProactivityCallbacks(new JalverexAPIManager.JalverexProactivityCallbacks() {
			@Override
			public void notifyNewAgentAvailability(final boolean available, final int numberOfChats, final JSONObject data) {
				boolean openChat = JalverexConfigurationManager.manager().getBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
				// Stored before the tab is shown or hidden, so canShowSideTab sees this update.
				onLatestUpdateAgentWasAvailable = available;
				boolean chatOpened = false;
				// A pending contact is restored first. With the open-chat option, it is opened
				// directly and the tab logic below is skipped.
				if (JalverexAPIManager.manager().hasPendingContact()) {
					JalverexCore.manager().restoreChatIfNeeded();
					if (openChat) {
						JalverexCore.getContact().showView(true);
						chatOpened = true;
					}
				}
				if (!chatOpened) {
					if (available) {
						JalverexCore.showSideTab();
					}
					else {
						JalverexCore.hideSideTab();
					}
				}
				// When developer callbacks are set, they receive the availability data on the main
				// thread, whatever happened to the tab.
				if (callbacks != null) {
					JalverexUtils.dispatch_on_main_thread(new Runnable() {
						@Override
						public void run() {
							callbacks.onNewAgentData(available, numberOfChats, data);
						}
					});
				}
			}
		});
		if (_isLocationFeatureEnabled()) {
			JalverexLocationManager.manager().setLocationUpdateCallback(new JalverexLocationManager.JalverexLocationCallback() {
				@Override
				public void notifyNewLocation(JalverexGeoLocation location) {
					JalverexLog.VDLog("JalverexSDK", "YEEE Received location " + location.getLocation());
					// Locations are forwarded only while a contact exists after start; otherwise
					// they are dropped.
					if (JalverexCore.getContactCore() != null) {
						JalverexCore.getContactCore()._newGeoLocation(location);
					}
				}
			});
		}
	}

	private void registerActivityCallbacks() {
		// Reads the Application stored by the public start. Below version 14 nothing is
		// registered, and the host app calls the onActivity hooks itself.
		Application application = app();
		if (JalverexUtils.getAndroidVersion() >= 14) {
			activityCallbacks = new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityStopped(Activity activity) {
					JalverexLog.VDLog("ActivityLifeCycle", "onActivityStopped: " + activity.toString());
					JalverexCore._onActivityStop(activity);
				}

				@Override
				public void onActivityStarted(Activity activity) {
					JalverexLog.VDLog("ActivityLifeCycle", "onActivityStarted: " + activity.toString());
					JalverexCore._onActivityStart(activity);
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
					JalverexLog.VDLog("ActivityLifeCycle", "onActivitySaveInstanceState: " + activity.toString());
				}

				@Override
				public void onActivityResumed(Activity activity) {
					JalverexLog.VDLog("ActivityLifeCycle", "onActivityResumed: " + activity.toString());
					JalverexCore._onActivityResume(activity);
				}

				@Override
				public void onActivityPaused(Activity activity) {
					JalverexLog.VDLog("ActivityLifeCycle", "onActivityPaused: " + activity.toString());
					JalverexCore._onActivityPause(activity);
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					JalverexLog.VDLog("ActivityLifeCycle", "onActivityDestroyed: " + activity.toString());
					JalverexCore._onActivityDestroy(activity);
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					JalverexLog.VDLog("ActivityLifeCycle", "onActivityCreated: " + activity.toString());
					JalverexCore._onActivityCreate(activity);
				}
			};
			application.registerActivityLifecycleCallbacks(activityCallbacks);

			// refreshes the side tab when the display cutout insets change
			orientationEventListener = new OrientationEventListener(Jalverex.getContext(), 0) {
				@Override
				public void onOrientationChanged(int orientation) {
					// Negative readings are ignored, and so are devices below API 28, where no
					// cutout insets are read.
					if (orientation < 0) {
						return;
					}
					if (!JalverexUtils.isApiLevelHigherOrEqual(28)) {
						return;
					}
					DisplayCutout notch = JalverexUtils.getNotch();
					if (notch != null) {
						// Any safe inset that differs from the stored one marks a change.
						boolean changed = !(notch.getSafeInsetTop() == latestTopInset
								&& notch.getSafeInsetLeft() == latestLeftInset
								&& notch.getSafeInsetRight() == latestRightInset
								&& notch.getSafeInsetBottom() == latestBottomInset);
						if (JalverexUtils.isLandscape()) {
							boolean landscapeRight = JalverexUtils.isLandscapeRight();
							boolean landscapeLeft = !landscapeRight;
							// switching between the two landscape sides also needs a refresh
							if ((landscapeRight && latestOrientationLandscape == 2) || (landscapeLeft && latestOrientationLandscape == 4)) {
								changed = true;
							}
							// Example: the last stored value is 2 and the device is now
							// landscape-right, so changed was set above and the value becomes 4.
							// Portrait readings leave it untouched.
							latestOrientationLandscape = -1;
							if (landscapeLeft) {
								latestOrientationLandscape = 2;
							}
							if (landscapeRight) {
								latestOrientationLandscape = 4;
							}
						}
						// Insets are stored on every reading, so the next comparison uses the
						// latest values.
						latestTopInset = notch.getSafeInsetTop();
						latestLeftInset = notch.getSafeInsetLeft();
						latestRightInset = notch.getSafeInsetRight();
						latestBottomInset = notch.getSafeInsetBottom();
						if (changed) {
							JalverexLog.VDLog("Requesting update for side tab, margin have changed");
							refreshSideTab();
						}
					}
				}
			};
			orientationEventListener.enable();

			// Both handlers are empty; the object is kept so that stop can unregister it.
			componentCallbacks = new ComponentCallbacks() {
				@Override
				public void onConfigurationChanged(Configuration newConfig) {
				}

				@Override
				public void onLowMemory() {
				}
			};
			application.registerComponentCallbacks(componentCallbacks);
		}
	}

	private static void _onActivityStop(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStop: " + activity.toString());
	}

	private static void _onActivityPause(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityPause: " + activity.toString());
		// Only the activity being paused is cleared, so a pause arriving after another screen's
		// create or resume keeps the newer screen. Open popups are dismissed.
		if (manager().currentActivity == activity) {
			manager().currentActivity = null;
		}
		if (getContactCore() != null) {
			getContactCore().dismissPopups();
		}
	}

	private static void _onActivityDestroy(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityDestroy: " + activity.toString());
	}

	private static void _onActivityStart(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStart: " + activity.toString());
	}

	private static void _onActivityResume(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityResume: " + activity.toString());
		// Records the resumed screen. With an active WebRTC session the floating widget is
		// offered; otherwise the side tab is re-evaluated after 200 ms. Any popup waiting for a
		// screen is then shown.
		manager().currentActivity = activity;
		if (JalverexWebRTCManager.manager().isActive()) {
			manager().showContactWidget();
		}
		else {
			JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
				@Override
				public void run() {
					JalverexCore.showSideTab();
				}
			}, 200);
		}
		JalverexContactCore core = manager().contactCore();
		if (core != null) {
			core.showPendingPopup();
		}
	}

	private static void _onActivityCreate(Activity activity) {
		JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityCreate: " + activity.toString());
		manager().currentActivity = activity;
	}

	private void showChatAction() {
		// Ignored while a contact is being created or before remote configuration arrives. The
		// contact is read before a pending one is restored.
		if (JalverexAPIManager.manager().isCreatingContact()) {
			return;
		}
		if (!JalverexAPIManager.manager().hasRemoteConfiguration()) {
			return;
		}
		JalverexContact contact = getContact();
		restoreChatIfNeeded();
		if (contact != null) {
			hideSideTab();
			contact.showView(true);
		}
		else {
			// The tapped tab shows a loading badge during creation, and its click listener is
			// removed so further taps do nothing until the tab is rebuilt.
			manager().sideButton.showLoadingBadge();
			// The video bit is set only when auto-start names video and video media is enabled.
			if ((getPreferredMediaFromService() & JalverexValues.JalverexContactMediaTypeVideo) == JalverexValues.JalverexContactMediaTypeVideo) {
				createVideoChat(getDataCollection());
			}
			else {
				createChat(dataCollection);
			}
			manager().sideButton.removeClickListener();
		}
	}

	private void restoreChatIfNeeded() {
		// Restores a pending contact only when none is active, so it never replaces a live
		// contact.
		if (getContact() == null && JalverexAPIManager.manager().hasPendingContact()) {
			JalverexAPIManager.manager().restorePendingContact();
		}
	}

	// ---------------------------------------------------------------------
	// Utilities
	// ---------------------------------------------------------------------

	public Application app() {
		return JalverexConfigurationManager.manager().getSharedApplication();
	}

	/**
	 * Submit a new contact.
	 * @param type the type of the contact
	 * @param extra (opt) additional parameters of the contact
	 */
	public static void createContact(JalverexDataCollection customData, String type, JSONObject extra, final Jalverex.JalverexContactCreationCallback callback) {
		// Both outcomes are posted to the main thread before reaching the caller. With a null
		// callback, creation still runs but reports nothing.
		JalverexAPIManager.manager().createNewContact(customData, type, extra, new Jalverex.JalverexContactCreationCallback() {

			@Override
			public void onCreationSuccess(final JalverexContact contact) {
				if (callback != null) {
					JalverexUtils.dispatch_on_main_thread(new Runnable() {
						@Override
						public void run() {
							callback.onCreationSuccess(contact);
						}
					});
				}
			}

			@Override
			public void onCreationFailure() {
				if (callback != null) {
					JalverexUtils.dispatch_on_main_thread(new Runnable() {
						@Override
						public void run() {
							callback.onCreationFailure();
						}
					});
				}
			}
		});
	}

	/**
	 * Submit a new Weblead session
	 * @param customData custom key-value collection data
	 * @param url the website URL
	 */
	public static void createWeblead(JalverexDataCollection customData, String url, Jalverex.JalverexContactCreationCallback callback) {
		// Weblead and call-back requests share createContact and differ only in type and in what
		// "uri" carries: the URL here and the phone number below.
		JSONObject extra = new JSONObject();
		JalverexUtils.putJSONString(extra, "uri", url);
		createContact(customData, "weblead", extra, callback);
	}

	/**
	 * Submit a new Call Me Now request
	 * @param dataCollection A DataCollection object that structured custom data
	 */
	public static void createCallBackNow(JalverexDataCollection dataCollection, String phoneNumber, Jalverex.JalverexContactCreationCallback callback) {
		JSONObject extra = new JSONObject();
		JalverexUtils.putJSONString(extra, "uri", phoneNumber);
		createContact(dataCollection, "cbn", extra, callback);
	}

	// --- Surveys

	/**
	 * Stores a survey
	 * @param surveyId passed survey id
	 * @param customData DataCollection object (with HashMap of key-values)
	 * @param callback survey result callback
	 */
	public static void storeSurvey(String surveyId, JalverexDataCollection customData, Jalverex.JalverexSurveyCallback callback) {
		JalverexAPIManager.manager().asyncStoreSurvey(surveyId, customData, callback);
	}

	/**
	 * This method should be called every time the custom engagement button is shown
	 */
	public void notifyCustomEngagementButtonShown() {
		notifyCustomEngagementButtonShown(true);
	}

	/**
	 * This method should be called every time the custom engagement button is hidden
	 */
	public void notifyCustomEngagementButtonHidden() {
		notifyCustomEngagementButtonShown(false);
	}

	// internal

	static void notifyCustomEngagementButtonShown(final boolean showing) {
		// Any call marks the custom hooks as in use. A visibility change is logged at once, while
		// the same visibility is logged again only after the logging interval since the last sent
		// event. For example, a first call with false finds the stored state also false and the
		// last-log time just set to now, so the difference is 0 and nothing is sent.
		JalverexCore.customSideTabHooksLogIsEnabled = true;
		final Date now = new Date();
		if (JalverexCore.customSideTabLastLogDate == null) {
			JalverexCore.customSideTabLastLogDate = now;
		}
		boolean discriminant = false;
		if (JalverexCore.customSideTabWasShowing != showing) {
			JalverexCore.customSideTabWasShowing = showing;
			discriminant = true;
		}
		else {
			// it was the same - check about additional time latest one
			long diff = now.getTime() - JalverexCore.customSideTabLastLogDate.getTime();
			if (diff >= JalverexInternalValues.JalverexSideTabLoggingIntervalMillis) {
				// 2 minutes since latest notification
				discriminant = true;
			}
		}
		JalverexLog.VDLog("CustomSideTab logging --> " + showing);
		if (discriminant) {
			JalverexCore.customSideTabLastLogDate = now;
			JalverexAPIManager.manager().asyncLogEvent((showing ? "1" : "0"));
		}
	}

	public boolean _customSideTabHooksLogIsEnabled() {
		return JalverexCore.customSideTabHooksLogIsEnabled;
	}

	public boolean _customSideTabWasShowing() {
		return JalverexCore.customSideTabWasShowing;
	}

	public boolean _isUsingCustomSideTab() {
		return devDoesNotWantButton;
	}

	public static String getVVCU() {
		return JalverexConfigurationManager.manager().getVVCU();
	}

	public static String getVVCT() {
		return JalverexConfigurationManager.manager().getVVCT();
	}

	// ---------------------------------------------------------------------
	// Permissions
	// ---------------------------------------------------------------------

	public void requestPermission(String permission, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
		requestPermissions(new String[]{permission}, callback);
	}

	public void requestPermission(int requestCode, String permission, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
		requestPermissions(requestCode, new String[]{permission}, callback);
	}

	public boolean hasPermission(String permission) {
		return JalverexPermissionChecker.hasPermission(permission);
	}

	public void requestPermissions(String[] permissions, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
		// Draws a random request code and stores the callback under it for _notifyPermissionResult
		// to find.
		requestPermissions(new Random().nextInt(), permissions, callback);
	}

	public void requestPermissions(int requestCode, String[] permissions, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
		if (permissionCallbacks == null) {
			permissionCallbacks = new SparseArray<JalverexPermissionChecker.JalverexPermissionCheckerResult>();
		}
		// Reusing a request code replaces the callback stored for it.
		permissionCallbacks.put(requestCode, callback);
		// checker
		JalverexPermissionChecker.check(requestCode, permissions);
	}

	public void _notifyPermissionResult(int requestCode, String[] permissions, boolean success) {
		// Results for unknown codes, or that arrive before any request, are ignored. Only the code
		// and the success flag are used, not the permission names.
		if (permissionCallbacks == null) {
			return;
		}
		JalverexPermissionChecker.JalverexPermissionCheckerResult cb = permissionCallbacks.get(requestCode);
		if (cb != null) {
			if (success) {
				cb.onSuccess();
			}
			else {
				cb.onFailure();
			}
		}
	}

	// ---------------------------------------------------------------------
	// Configuration Callback
	// ---------------------------------------------------------------------

	public static void addConfigurationCallback(JalverexConfigurationCallback aConfigurationCallback) {
		// Only one configuration callback is kept, and a new one replaces the previous.
		JalverexCore.manager().configurationCallback = aConfigurationCallback;
	}
	
	public interface JalverexConfigurationCallback {
		/**
		 * Notifies that a Jalverex configuration has been completed.
		 */
		void onConfiguration(boolean locker, String errorMessage);
	}

	public static void _notifyConfigurationResult(boolean locker, String errorMessage) {
		// Does nothing when no configuration callback was added.
		if (JalverexCore.manager().configurationCallback != null) {
			JalverexCore.manager().configurationCallback.onConfiguration(locker, errorMessage);
		}
	}
	
}
