/*
 * Bridges a Cordova web page to the Jalverex chat SDK in both directions. Cordova calls execute
 * with an action name and a JSON argument array. execute maps the name to a JSCommand and runs one
 * handler, which checks its arguments, calls the SDK and answers through the CallbackContext,
 * often later from the UI thread or from an SDK callback. SDK events flow back through listeners
 * registered after a successful init; these become document events by loading javascript: URLs
 * that call cordova.fireDocumentEvent. Init must succeed first, contact commands need a live
 * contact, and the agent-availability flag and push receiver are shared across calls.
 */
package com.jalverex.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalverex.plugin.enums.JSCommand;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexAPIManager;
import com.jalverex.sdk.internal.JalverexChatStorageManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexNotificationManager;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexPage;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionField;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;
import com.jalverex.sdk.push.JalverexNotificationBroadcastReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge to the Jalverex SDK.
 */
public class JalverexPlugin extends CordovaPlugin {
    private static final String TAG = JalverexPlugin.class.getSimpleName();

    /**
     * Keys of the init JSON that start reads. hideButton decides whether the side button is
     * blocked and hidden or unblocked and shown, on both the success and failure branches of
     * start.
     */
    private static final String HIDE_BUTTON = "hideButton";
    private static final String PARAM_DEV_MODE = "devMode";
    private static final String SERV_ID = "servId";
    private static final String ACC_ID = "acctId";
    private static final String AUTOMATIC = "automatic";
    private static final String SERVER_PARAM = "server";
    /**
     * SENDER_ID and IS_SHOW_POPUP are the two keys createJalverexNotification requires in its
     * argument object.
     */
    private static final String SENDER_ID = "senderId";
    private static final String IS_SHOW_POPUP = "isShowPlayServicesPopup";
    /**
     * CONTACT_MESSAGE_TEXT and CONTACT_TIMESTAMP are the keys sendTextMessage reads from its
     * message JSON, alongside a literal "isOutgoing".
     */
    private static final String CONTACT_ELEMENT_ID = "elementID";
    private static final String CONTACT_REMOTE_PEER = "remotePeer";
    private static final String CONTACT_TIMESTAMP = "timestamp";
    private static final String CONTACT_MESSAGE_TEXT = "messageText";
    private static final String CONTACT_IS_OUTGOING = "isOutgoing";
    private static final String MESSAGE_TEXT = "text";
    private static final String MESSAGE_IS_OUTGOING = "isOutgoing";
    /**
     * A form's description is read under the "desc" key (FIELD_DESC), not under FORM_DESCRIPTION,
     * so page-side form objects must use desc.
     */
    private static final String FORM_NAME = "name";
    private static final String FORM_DESCRIPTION = "description";
    /**
     * Per-field keys read in createDataCollectionForm: name, desc, value and type are required,
     * while visible and checked are optional with defaults true and false.
     */
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESC = "desc";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_VISIBLE = "visible";
    private static final String FIELD_CHECKED = "checked";
    private static final String LOCAL_TRANSLATION = "translation";
    private static final String LOCAL_KEY = "key";
    /**
     * Last agent availability reported by the SDK. start resets it to false, and
     * setAgentAvailability and setAgentUnavailability compare against it, so their document events
     * fire only when the state changes.
     */
    public boolean isAgentAvailable = false;
    private JalverexDataCollectionForm mJalverexDataCollectionForm;
    private JalverexDataCollectionField mJalverexDataCollectionField;
    private JalverexMessage mJalverexMessage;
    /**
     * The push receiver currently registered on the base context, or null when there is none.
     * addNotificationListener replaces it, and stopJalverex unregisters it and clears it.
     */
    private JalverexNotificationBroadcastReceiver mBroadcastReceiver;
    /**
     * Holds the value execute is about to return. It is an instance field rather than a local, so
     * each call overwrites it before returning and it carries nothing useful between calls.
     */
    private boolean isExecute = false;

    /**
     * Returns true for every action name the switch lists and false for the default case, which
     * Cordova reports as an invalid action. True only means the action was recognised: each
     * handler sends its own success or error through callbackContext, and several do so later from
     * the UI thread or an SDK callback. Cordova calls execute off the UI thread, so handlers that
     * touch views hop with runOnUiThread.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        Log.i(TAG, "action = " + action);
        // The action string is resolved once here. The switch then picks exactly one handler, and
        // a command with no matching case falls to default.
        JSCommand jsCommand = JSCommand.getCommand(action);
        switch (jsCommand) {
            // Only init registers the SDK listeners and the push receiver, and only after
            // Jalverex.start returns true. Agent availability, received messages and presence
            // events reach the page only after this command has succeeded.
            case COMMAND_INIT_JALVEREX:
                // The Activity is fetched now on the Cordova thread and handed to start. start
                // captures it for the Jalverex.start call that runs later on the UI thread.
                this.start(args, callbackContext, cordova.getActivity());
                isExecute = true;
                break;
            case COMMAND_DATA_COLLECTION:
                this.setDataCollection(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_START_CHART:
                this.startChat(callbackContext);
                isExecute = true;
                break;
            case COMMAND_START_VIDEO_CHART:
                this.startVideoChat(callbackContext);
                isExecute = true;
                break;
            case COMMAND_START_WEB_LEAD:
                this.startWebLead(args, callbackContext);
                isExecute = true;
                break;
            // The hide and show side-button commands echo the action name back as their success
            // payload instead of a message.
            case COMMAND_HIDE_CHART_BUTTON:
                this.hideChatButton(action, callbackContext);
                isExecute = true;
                break;
            case COMMAND_CHART_BUTTON:
                this.showChatButton(action, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SET_DEVELOPER_MODE:
                this.setDeveloperMode(action, args, callbackContext);
                isExecute = true;
                break;
            // Two command pairs show or hide the contact view. The *_CHAT_VIEW pair checks that
            // args[0] is present and answers with a specific message. COMMAND_SHOW_VIEW and
            // COMMAND_HIDE_VIEW rely on getBoolean throwing and answer with a JSON error instead.
            case COMMAND_SHOW_CHAT_VIEW:
                this.showChatView(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_HIDE_CHAT_VIEW:
                this.hideChatView(args, callbackContext);
                isExecute = true;
                break;
            // Stopping differs from terminating: stopJalverex ends the SDK session and unregisters
            // the push receiver, while the terminate commands end only the current contact.
            case COMMAND_STOP_JALVEREX:
                this.stopJalverex(callbackContext);
                isExecute = true;
                break;
            case COMMAND_SET_CONTACT_COLOR:
                this.setContactColor(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SET_THEME:
                this.setTheme(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_GET_THEME:
                this.getTheme(callbackContext);
                isExecute = true;
                break;
            case COMMAND_NOTIFY_NEW_PAGE:
                this.notifyNewPage(callbackContext);
                isExecute = true;
                break;
            case COMMAND_GET_CONTACT:
                this.getContact(callbackContext);
                isExecute = true;
                break;
            // Chat, video chat, web lead and callback-now each call a dedicated SDK creation
            // method. This command instead passes a caller-chosen type and parameters object to
            // the API manager.
            case COMMAND_CREATE_CONTACT:
                this.createContact(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_CREATE_CALL_BACK_NOW:
                this.createCallBackNow(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SET_PUSH_TOKEN:
                this.setPushToken(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SET_BLOCK_SIDE_BUTTON:
                this.setBlockSideButton(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SET_CHAT_HEADER_IMAGE:
                this.setChatHeaderImage(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_ADD_LOCALIZATION:
                this.addLocalization(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_GET_VVCU:
                this.getVVCU(callbackContext);
                isExecute = true;
                break;
            case COMMAND_GET_VVCT:
                this.getVVCT(callbackContext);
                isExecute = true;
                break;
            case COMMAND_BIND_ACTION:
                this.bindAction(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_DISABLE_LOCATION_FEATURE:
                this.disableLocationFeature(callbackContext);
                isExecute = true;
                break;
            case COMMAND_DISABLE_SCREENSHOT_FEATURE:
                this.disableScreenshotFeature(callbackContext);
                isExecute = true;
                break;
            case COMMAND_DISABLE_CANNED_QUESTION_FEATURE:
                this.disableCannedQuestionFeature(callbackContext);
                isExecute = true;
                break;
            case COMMAND_DISABLE_AUDIO_VIDEO_FEATURE:
                this.disableAudioVideoFeature(callbackContext);
                isExecute = true;
                break;
            case COMMAND_OVERRIDE_LANGUAGE:
                this.overrideLanguage(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_NOTIFY_CUSTOM_ENGAGEMENT_BUTTON_SHOW:
                this.notifyCustomEngagementButtonShown(callbackContext);
                isExecute = true;
                break;
            case COMMAND_NOTIFY_CUSTOM_ENGAGEMENT_BUTTON_HIDDEN:
                this.notifyCustomEngagementButtonHidden(callbackContext);
                isExecute = true;
                break;
            // connect, sendBackground, sendChatState, sendCustomAction and sendTextMessage act on
            // Jalverex.getContact() at call time. They fail with "No contact in progress." when
            // there is no contact.
            case COMMAND_CONNECT:
                this.connect(action, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SEND_BACKGROUND:
                this.sendBackground(action, callbackContext);
                isExecute = true;
                break;
            case COMMAND_CHART_STATE:
                this.sendChatState(action, args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SEND_CUSTOM_ACTION:
                this.sendCustomAction(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SEND_TEXT_MESSAGE:
                this.sendTextMessage(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_SHOW_VIEW:
                this.showView(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_HIDE_VIEW:
                this.hideView(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_TERMINATE:
                this.terminate(callbackContext);
                isExecute = true;
                break;
            case COMMAND_TERMINATE_HIDING_VIEW:
                this.terminateHidingView(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_GET_EGENT:
                this.getAgent(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_CREATE_JALVEREX_NOTIFICATION:
                this.createJalverexNotification(args, callbackContext);
                isExecute = true;
                break;
            case COMMAND_STORE_SURVEY:
                this.storeSurvey(args, callbackContext);
                isExecute = true;
                break;

            // Unknown actions are left for Cordova to reject, and no callback is sent from here.
            default:
                isExecute = false;
                break;
        }

        return isExecute;
    }

    //==================Jalverex listeners ============================

    void addJalverexListener() {
        // Called from start after each successful Jalverex.start. The SDK reports availability as
        // a boolean plus a JSON payload. The boolean picks setAgentAvailability or
        // setAgentUnavailability, and the field is then set to the reported value.
        Jalverex.manager().setCallbacks(
                new Jalverex.JalverexCallbacks() {
                    @Override
                    public void onNewAgentData(boolean isAgentAvailable, int availableAgent, JSONObject jsonObject) {

                        // The parameter shadows the public field of the same name, so the field is
                        // reached through JalverexPlugin.this.
                        if (isAgentAvailable) {
                            // The helper must run before the field is written. It compares against
                            // the previous value to decide whether to fire, so setting the field
                            // first would suppress every jalverex.agentAvailable event.
                            setAgentAvailability(jsonObject);
                            JalverexPlugin.this.isAgentAvailable = true;
                            Log.d("", "isAgentAvailable: " + JalverexPlugin.this.isAgentAvailable);
                        } else {
                            // Same order as above: the helper sees the old value and fires
                            // jalverex.agentUnavailable only if that value was true.
                            setAgentUnavailability(jsonObject);
                            JalverexPlugin.this.isAgentAvailable = false;
                            Log.d("", "isAgentAvailable: " + JalverexPlugin.this.isAgentAvailable);
                        }
                    }
                }
        );
    }

    /**
     * Forwards contact creation results from the SDK as jalverex.createNewContactDidSucceed /
     * DidFail document events, posted to the UI thread.
     */
    void addJalverexContactCreationCallback() {
        Jalverex.manager().setContactCreationCallback(new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(JalverexContact contact) {
                // The created contact is not passed on, so the document event carries no data.
                // Contact details are available through the getContact command.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createNewContactDidSucceed();
                    }
                });
            }

            @Override
            public void onCreationFailure() {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createNewContactDidFail();
                    }
                });
            }
        });
    }


    /**
     * Installed after a successful start, and again after contact creation in startChat,
     * startVideoChat and createContact. Of the seven callbacks, only onAgentPresence and
     * onTerminate forward anything to the page; the others have empty bodies.
     */
    void addContactEventConnectionCallback() {
        Jalverex.manager().setContactEventCallbacks(new JalverexContact.JalverexContactEventCallbacks() {
            @Override
            public void onCloseFromOtherPeer(String contactId) {

            }

            @Override
            public void onMessageReceived(JalverexMessage message) {
            }

            @Override
            public void onMessageSent(JalverexMessage message) {
            }

            @Override
            public void onAgentPresence(JalverexPresence presence) {
                // Only presence type 2 is forwarded as jalverex.contactTerminatedByOtherPeer. Other
                // presence types are ignored here.
                if (presence.type == JalverexPresence.GONE) {
                    // The id comes from whatever contact the SDK holds when the presence arrives.
                    // With no contact it is null, and contactTerminatedByOtherPeer then sends an
                    // empty object, so the page receives
                    // fireDocumentEvent('jalverex.contactTerminatedByOtherPeer', {}).
                    final String contactId = Jalverex.getContact() != null ? Jalverex.getContact().contactID : null;
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contactTerminatedByOtherPeer(contactId);
                        }
                    });
                }
            }

            @Override
            public void onAgentTyping(boolean isTyping) {
            }

            @Override
            public void onCustomActionSent(JalverexCustomAction action) {
            }

            @Override
            public void onTerminate(final String elementId) {
                // elementId comes from the SDK and becomes the contactId field of
                // jalverex.contactTerminated unchanged. Each callback posts its own runnable, so
                // events reach the page in the order the UI thread runs them.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactTerminated(elementId);
                    }
                });
            }
        });
    }

    /**
     * Installed from start after a successful Jalverex.start. Sent and received messages become
     * jalverex.textMessageSent and jalverex.receivedTextMessage, and presence changes become
     * jalverex.receivedAgentPresence. Typing and attachment callbacks have empty bodies.
     */
    void addMessageListener() {
        Jalverex.manager().setMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
            @Override
            public void onSendMessage(final JalverexMessage message) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the text and direction are forwarded. A message with null text
                        // still produces an event that contains just isOutgoing.
                        textMessageSent(message.messageText, message.isOutgoing);
                    }
                });
            }

            @Override
            public void onNewMessage(final JalverexMessage message) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        receivedTextMessage(message.messageText, message.isOutgoing);
                    }
                });
            }

            // A presence without an agent is still forwarded, with name and avatar left out and
            // is_bot false. presenceType is "ONLINE" only for JalverexPresence.ONLINE and "GONE"
            // for every other type.
            @Override
            public void onNewPresence(final JalverexPresence presence) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String agentName = null;
                        String agentAvatarUrl = null;
                        boolean isBot = false;
                        if (presence.agent != null) {
                            agentName = presence.agent.name;
                            agentAvatarUrl = presence.agent.avatarURL;
                            isBot = presence.agent.isBot;
                        }
                        receivedAgentPresence(agentName, agentAvatarUrl, presence.type == JalverexPresence.ONLINE, isBot);
                    }
                });
            }

            @Override
            public void onIsTypingEvent(boolean isTyping) {

            }

            @Override
            public void onAttachment(JalverexAttachment attachment) {

            }
        });
    }


    /**
     * The receiver is registered on the base context for the push-receive action and unregistered
     * in stopJalverex. Calling start again unregisters the earlier receiver before registering a new one.
     */
    void addNotificationListener() {
        if (mBroadcastReceiver != null) {
            // Unregistering uses the same base context that registration used, as Android
            // requires. Without this step, a second start would leave the earlier receiver
            // registered next to the new one.
            cordova.getActivity().getBaseContext().unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = new JalverexNotificationBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getStringExtra("message");
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        cordova.getActivity().getBaseContext().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    //==================Users methods ============================

    private void start(JSONArray args, CallbackContext callbackContext, final Activity activity) {
        // args[0] must be a JSON object string such as
        // {"devMode":false,"hideButton":true,"servId":"S","acctId":"A","automatic":true}. devMode,
        // hideButton, servId, acctId and automatic are required: getBoolean and getString throw
        // JSONException when a key is missing, which ends in a JSON error reply. server is
        // optional.
        try {
            // isNull is true both when args is empty and when args[0] is JSON null, so a call with
            // no arguments lands here instead of throwing.
            if (args.isNull(0)) {
                callbackContext.error("Parameters must be specified");
                return;
            }
            final String arg = args.getString(0);
            if (TextUtils.isEmpty(arg)) {
                callbackContext.error("Parameters must be specified");
                return;
            }

            // Resetting here makes the first agent-available report after each start fire
            // jalverex.agentAvailable, even if an earlier session had already reported
            // availability.
            isAgentAvailable = false;
            // A string that is not a JSON object, such as "abc", makes this constructor throw, and
            // the catch below answers it.
            JSONObject jsonObject = new JSONObject(arg);
            final boolean devModeParam = jsonObject.getBoolean(PARAM_DEV_MODE);
            final boolean isBlocked = jsonObject.getBoolean(HIDE_BUTTON);
            final String servIdParam = jsonObject.getString(SERV_ID);
            final String acctIdParam = jsonObject.getString(ACC_ID);
            jsonObject.getBoolean(AUTOMATIC);
            // Without a server key, null is passed to Jalverex.start and the success text reads
            // "Jalverex started successfully - server: null".
            String serverParam = jsonObject.has(SERVER_PARAM) ? jsonObject.getString(SERVER_PARAM) : null;

            // Empty strings pass JSON parsing, so emptiness is checked here. An empty servId or
            // acctId gives the account/service error, and nothing is started or hopped to the UI
            // thread.
            if (!TextUtils.isEmpty(servIdParam) && !TextUtils.isEmpty(acctIdParam)) {
                // Developer mode is applied on the calling thread before the UI hop, so it is
                // already set when Jalverex.start runs.
                Jalverex.setDeveloperMode(devModeParam);

                final String serverParamToActivity = serverParam;
                // Jalverex.start runs on the UI thread with the Activity captured before the hop.
                // The SDK listeners are registered only after a successful start, and only then
                // does jalverex.sdkStarted fire.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isStarted = Jalverex.start(activity, acctIdParam, servIdParam, serverParamToActivity);
                        if (isStarted) {
                            addContactEventConnectionCallback();
                            addJalverexContactCreationCallback();
                            addJalverexListener();
                            addNotificationListener();
                            addMessageListener();
                            // The init callback is answered first and jalverex.sdkStarted fires
                            // right after, in the same UI-thread pass, once all five listeners are
                            // in place.
                            callbackContext.success("Jalverex started successfully - server: " + serverParamToActivity);
                            sdkStarted();
                        } else {
                            callbackContext.error("Jalverex failed to start");
                        }
                        // This runs on both branches, so hideButton is applied even when
                        // Jalverex.start returned false. true blocks and hides the side tab; false
                        // unblocks and shows it.
                        if (isBlocked) {
                            Jalverex.setBlockSideButton(true);
                            Jalverex.hideSideTab();
                        } else {
                            Jalverex.setBlockSideButton(false);
                            Jalverex.showSideTab();
                        }
                    }
                });
            } else {
                callbackContext.error("Failed to init jalverex. Verify account id and/or service id");
                return;
            }
        } catch (JSONException e) {
            // Any missing key or malformed JSON above ends here, before the UI hop, so
            // Jalverex.start is not called.
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * The side tab is a view, so it is hidden on the UI thread. The reply echoes the action name
     * rather than a message.
     */
    private void hideChatButton(final String action, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Jalverex.hideSideTab();
                callbackContext.success(action);
            }
        });
    }

    /**
     * Mirror of hideChatButton: shows the side tab on the UI thread and echoes the action name.
     */
    private void showChatButton(final String action, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Jalverex.showSideTab();
                callbackContext.success(action);
            }
        });
    }

    /**
     * args[0] is read with getBoolean, which accepts a JSON boolean or the strings "true" and
     * "false" in any case. Any other value throws and gets the JSON error. On success the reply
     * echoes the action name.
     */
    private void setDeveloperMode(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Parameter onoff  must be specified");
                return;
            }
            Jalverex.setDeveloperMode(args.getBoolean(0));
            callbackContext.success(action);
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Calls showView on the current contact directly from the Cordova thread, with no UI hop.
     * createContact reuses this handler through execute, with animated true, after a contact is
     * created.
     */
    private void showChatView(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Parameter animated  must be specified");
                return;
            }
            boolean animated = args.getBoolean(0);
            JalverexContact contact = Jalverex.getContact();
            if (contact != null) {
                contact.showView(animated);
                callbackContext.success("Chat view shown.");
            } else {
                callbackContext.error("No contact in progress. Unable to show chat view");
            }

        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Counterpart of showChatView: hides the current contact's view, also with no UI hop, and
     * fails with its own message when there is no contact.
     */
    private void hideChatView(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Parameter animated  must be specified");
                return;
            }
            boolean animated = args.getBoolean(0);
            JalverexContact contact = Jalverex.getContact();
            if (contact != null) {
                contact.hideView(animated);
                callbackContext.success("Chat view hidden.");
            } else {
                callbackContext.error("No contact in progress. Unable to hide chat view");
            }

        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    private void setAgentAvailability(JSONObject data) {
        // Fires jalverex.agentAvailable only on an unavailable-to-available transition. Repeated
        // available reports from the SDK produce one event.
        if (!isAgentAvailable) {
            // data is the SDK's JSON passed through unchanged. If it is null, sendEventToCordova
            // fires the event with no payload.
            sendEventToCordova("jalverex.agentAvailable", data);
            isAgentAvailable = true;
        }
    }

    private void setAgentUnavailability(JSONObject data) {
        // Mirrors setAgentAvailability: jalverex.agentUnavailable fires only when the last reported
        // state was available. A first report of unavailable after start sends nothing, because
        // start resets the flag to false.
        if (isAgentAvailable) {
            sendEventToCordova("jalverex.agentUnavailable", data);
            isAgentAvailable = false;
        }
    }

    /**
     * Builds the presence payload. Example: name null, avatar null, online false and isBot false
     * give {"presenceType":"GONE","is_bot":false}. If a put throws, data becomes null and the
     * event fires with no payload instead of a partial one.
     */
    private void receivedAgentPresence(String agentName, String agentAvatarUrl, boolean online, boolean isBot) {
        String presenceType = online ? "ONLINE" : "GONE";

        JSONObject data = new JSONObject();
        try {
            if (agentName != null) {
                data.put("agentName", agentName);
            }
            if (agentAvatarUrl != null) {
                data.put("agentAvatarUrl", agentAvatarUrl);
            }
            data.put("presenceType", presenceType);
            data.put("is_bot", isBot);
        } catch (Exception e) {
            data = null;
        }

        sendEventToCordova("jalverex.receivedAgentPresence", data);
    }

    /**
     * Example: text "hi" on an incoming message yields {"messageText":"hi","isOutgoing":false}. A
     * null text leaves messageText out, and a failed put drops the payload entirely.
     */
    private void receivedTextMessage(String messageText, boolean isOutgoing) {
        JSONObject data = new JSONObject();
        try {
            if (messageText != null) {
                data.put("messageText", messageText);
            }

            data.put("isOutgoing", isOutgoing);

        } catch (Exception e) {
            data = null;
        }

        sendEventToCordova("jalverex.receivedTextMessage", data);
    }

    /**
     * Neither contact-creation event carries data. They are fired from the global creation
     * callback and from every contact-creating handler in this class.
     */
    private void createNewContactDidSucceed() {
        sendEventToCordova("jalverex.createNewContactDidSucceed");
    }

    private void createNewContactDidFail() {
        sendEventToCordova("jalverex.createNewContactDidFail");
    }

    /**
     * Same payload shape as receivedTextMessage, used for messages the SDK reports as sent.
     */
    private void textMessageSent(String messageText, boolean isOutgoing) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            if (messageText != null) {
                data.put("messageText", messageText);
            }

            data.put("isOutgoing", isOutgoing);

        } catch (Exception e) {
            data = null;
        }

        sendEventToCordova("jalverex.textMessageSent", data);
    }

    /**
     * A null contactId still yields an empty object, not null, so the page receives
     * fireDocumentEvent('jalverex.contactTerminated', {}). data becomes null, and the payload is
     * dropped, only if the put throws.
     */
    private void contactTerminated(String contactId) {
        JSONObject data = new JSONObject();

        if (contactId != null) {
            try {
                data.put("contactId", contactId);
            } catch (Exception e) {
                data = null;
            }
        }

        sendEventToCordova("jalverex.contactTerminated", data);
    }

    /**
     * Same shape as contactTerminated, under the jalverex.contactTerminatedByOtherPeer event name.
     */
    private void contactTerminatedByOtherPeer(String contactId) {
        JSONObject data = new JSONObject();

        if (contactId != null) {
            try {
                data.put("contactId", contactId);
            } catch (Exception e) {
                data = null;
            }
        }
        sendEventToCordova("jalverex.contactTerminatedByOtherPeer", data);
    }

    /**
     * sdkStarted fires from start after a successful Jalverex.start, and sdkStopped fires from
     * stopJalverex after a successful stop. Neither carries data.
     */
    private void sdkStarted() {
        sendEventToCordova("jalverex.sdkStarted");
    }

    private void sdkStopped() {
        sendEventToCordova("jalverex.sdkStopped");
    }

    /**
     * Creates a chat contact with the current data collection, which is null if setDataCollection
     * cleared it. On success the contact is connected, its view is shown animated and contact
     * events are re-registered before the reply. A null contact and a creation failure both reply
     * with an error and fire jalverex.createNewContactDidFail.
     */
    private void startChat(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JalverexDataCollection dc = Jalverex.getDataCollection();
                Jalverex.JalverexContactCreationCallback callback = new Jalverex.JalverexContactCreationCallback() {
                    @Override
                    public void onCreationSuccess(JalverexContact contact) {
                        if (contact != null) {
                            // connect, showView and the listener registration run inside the SDK
                            // callback itself. Only the reply and the event are posted to the UI
                            // thread.
                            contact.connect();
                            contact.showView(true);
                            addContactEventConnectionCallback();
                            // The reply and the event are posted together in one runnable, so the
                            // success reply comes before jalverex.createNewContactDidSucceed.
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = String.format("Contact created successfully. Chat created successfully");
                                    callbackContext.success(msg);

                                    createNewContactDidSucceed();
                                }
                            });

                        } else {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callbackContext.error("Failed to create chat. Contact is empty.");

                                    createNewContactDidFail();
                                }
                            });

                        }
                    }

                    @Override
                    public void onCreationFailure() {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.error("Contact creation failed. Failed to create chat.");

                                createNewContactDidFail();
                            }
                        });
                    }
                };
                Jalverex.createChat(dc, callback);
            }
        });
    }

    /**
     * Video chat asks for camera, microphone and storage permissions through JalverexCore first,
     * and only onSuccess creates the contact. Unlike startChat, the contact is neither connected
     * nor shown here, and contact events are re-registered after the reply is posted.
     */
    private void startVideoChat(final CallbackContext callbackContext) {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        JalverexCore.manager().requestPermissions(permissions, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
            @Override
            public void onSuccess() {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JalverexDataCollection dc = Jalverex.getDataCollection();
                        Jalverex.JalverexContactCreationCallback callback = new Jalverex.JalverexContactCreationCallback() {
                            @Override
                            public void onCreationSuccess(JalverexContact contact) {
                                if (contact != null) {
                                    cordova.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String msg = String.format("Contact created successfully. Video chat created successfully ");
                                            callbackContext.success(msg);

                                            createNewContactDidSucceed();
                                        }
                                    });
                                    addContactEventConnectionCallback();

                                } else {
                                    cordova.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callbackContext.error("Contact is empty. Failed to create video chat.");

                                            createNewContactDidFail();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCreationFailure() {
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callbackContext.error("Contact creation failed. Cannot to create video chat.");

                                        createNewContactDidFail();
                                    }
                                });
                            }
                        };
                        Jalverex.createVideoChat(dc, callback);
                    }
                });
            }

            @Override
            public void onFailure() {
                // A permission refusal replies directly, with no UI hop and without firing
                // jalverex.createNewContactDidFail.
                callbackContext.error("Failed to create video chat. Don't have permissions");
            }
        });
    }

    /**
     * args[0] is the email and is checked only for presence and non-emptiness, not format. An
     * empty string gives "An email address must be specified: " with nothing after the colon.
     */
    private void startWebLead(JSONArray args, final CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Parameter email must be specified");
                return;
            }
            final String email = args.getString(0);
            if (TextUtils.isEmpty(email)) {
                callbackContext.error(String.format("An email address must be specified: %s", email));
                return;

            }
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JalverexDataCollection dc = Jalverex.getDataCollection();
                    Jalverex.JalverexContactCreationCallback callback = new Jalverex.JalverexContactCreationCallback() {
                        // Holds the reply text. Each branch sets it just before replying, inside
                        // its posted runnable.
                        private String msg;

                        @Override
                        public void onCreationSuccess(JalverexContact contact) {
                            if (contact != null) {
                                cordova.getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        msg = String.format("Contact created successfully. WebLead created successfully. Email: %s", email);
                                        callbackContext.success(msg);

                                        createNewContactDidSucceed();
                                    }
                                });

                            } else {
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        msg = "Contact is empty. Failed to create WebLead.";
                                        callbackContext.error(msg);

                                        createNewContactDidFail();
                                    }
                                });

                            }
                        }

                        @Override
                        public void onCreationFailure() {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    msg = "Contact creation failed. Failed to create webLead.";
                                    callbackContext.error(msg);

                                    createNewContactDidFail();
                                }
                            });
                        }
                    };
                    // The email goes straight to the SDK together with the current data
                    // collection. The outcome arrives through the callback above.
                    Jalverex.createWeblead(dc, email, callback);
                }
            });
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * A null or empty args[0] clears the SDK data collection and reports success, so an empty
     * string resets it. When parsing yields no form, the SDK value is left as it was and the page
     * gets "malformed DataCollection".
     */
    private void setDataCollection(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                Jalverex.setDataCollection(null);
                callbackContext.success("DataCollection cleared");
                return;
            }
            String dataCollectionJson = args.getString(0);
            if (TextUtils.isEmpty(dataCollectionJson)) {
                Jalverex.setDataCollection(null);
                callbackContext.success("DataCollection cleared");
                return;
            }

            JalverexDataCollection datCol = generateDataCollection(dataCollectionJson);
            if (datCol != null) {
                Jalverex.setDataCollection(datCol);
                callbackContext.success("DataCollection set");
            } else {
                callbackContext.error("malformed DataCollection");
                return;
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Accepts either one form object or an array of form objects. Both parses are tried and at
     * most one can succeed, so items holds one entry per form. Example:
     * {"name":"F","desc":"D","data":[]} gives one form with no fields, and a two-element array
     * gives two. Forms that createDataCollectionForm rejects are skipped, and null is returned
     * only when none are left.
     */
    private JalverexDataCollection generateDataCollection(String dcJson) {
        if (dcJson == null) {
            return null;
        }
        JSONArray items = new JSONArray();
        final ArrayList<JalverexDataCollectionForm> dataCollectionForm = new ArrayList<JalverexDataCollectionForm>();

        try {
            final JSONObject item = new JSONObject(dcJson);
            items.put(item);
        } catch (Exception e) {
            // do nothing
        }

        try {
            // If an array element is not an object, getJSONObject throws and the loop stops.
            // Elements put before it stay in items and are still turned into forms.
            final JSONArray itemList = new JSONArray(dcJson);
            for (int i = 0; i < itemList.length(); i++) {
                items.put(itemList.getJSONObject(i));
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            for (int i = 0; i < items.length(); i++) {
                JalverexDataCollectionForm form = createDataCollectionForm(items.getJSONObject(i));
                if (form != null) {
                    dataCollectionForm.add(form);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        if (dataCollectionForm.size() > 0) {
            return new JalverexDataCollection(dataCollectionForm);
        } else {
            return null;
        }
    }

    /**
     * A form needs name, desc and a data array. Each field needs name, desc, value and type;
     * visible defaults to true and checked to false. getString coerces numbers, so "value":5
     * becomes "5". A missing required key in the form or in any one field makes the whole form
     * null through the catch, not just that field.
     */
    private JalverexDataCollectionForm createDataCollectionForm(JSONObject item) {
        if (item == null) {
            return null;
        }
        try {
            final JalverexDataCollectionForm dataCollectionForm = new JalverexDataCollectionForm();
            String name = item.getString(FORM_NAME);
            String desc = item.getString(FIELD_DESC);
            dataCollectionForm.name = name;
            dataCollectionForm.description = desc;

            JSONArray data = item.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                String fieldName = jsonObject.getString(FIELD_NAME);
                String fieldDesc = jsonObject.getString(FIELD_DESC);
                String fieldValue = jsonObject.getString(FIELD_VALUE);
                boolean fieldVisible = true;
                if (jsonObject.has(FIELD_VISIBLE)) {
                    fieldVisible = jsonObject.getBoolean(FIELD_VISIBLE);
                }
                String fieldType = jsonObject.getString(FIELD_TYPE);
                boolean fieldChecked = false;
                if (jsonObject.has(FIELD_CHECKED)) {
                    fieldChecked = jsonObject.getBoolean(FIELD_CHECKED);
                }
                // The constructor takes name, type, value, desc, visible, checked in that order,
                // which differs from the order the keys are read above.
                JalverexDataCollectionField dataCollectionField = new JalverexDataCollectionField(fieldName, fieldType, fieldValue, fieldDesc, fieldVisible, fieldChecked);
                dataCollectionForm.addField(dataCollectionField);
            }
            return dataCollectionForm;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * args[0] is the contact id and args[1] the survey, in the same single-form or form-array JSON
     * that setDataCollection accepts. A missing, empty or unparseable survey gets the same message
     * as a missing contact id. The SDK answers through onSurveyResult, which replies directly with
     * no UI hop.
     */
    private void storeSurvey(JSONArray args, final CallbackContext callbackContext) {
        try {
            if ((args == null) || (args.isNull(0)) || (args.isNull(1)) || TextUtils.isEmpty(args.getString(0)) || TextUtils.isEmpty(args.getString(1))) {
                callbackContext.error("Survey failed. Contact id or Survey data not provided");
                return;
            }

            String contactId = args.getString(0);
            String dcJson = args.getString(1);
            JalverexDataCollection dc = generateDataCollection(dcJson);
            if (dc == null) {
                callbackContext.error("Survey failed. Contact id or Survey data not provided");
                return;
            }

            Jalverex.JalverexSurveyCallback callback = new Jalverex.JalverexSurveyCallback() {
                @Override
                public void onSurveyResult(String contactId, boolean success) {
                    if (success) {
                        callbackContext.success("Survey set");
                    } else {
                        callbackContext.error("Survey failed. Please check if the survey is enabled for this service or the timeout was reached");
                    }
                }
            };
            Jalverex.storeSurvey(contactId, dc, callback);
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Cleanup (hiding the side tab, unregistering the push receiver) runs only when Jalverex.stop
     * reports success, and the side tab is hidden only if it is showing. jalverex.sdkStopped fires
     * from the UI thread.
     */
    private void stopJalverex(final CallbackContext callbackContext) {
        // Jalverex.stop is called on the Cordova thread. A false result replies with an error and
        // leaves the side tab and the push receiver as they were.
        boolean isStopped = Jalverex.stop();
        if (isStopped) {
            if (Jalverex.manager().isShowingSideTab()) {
                Jalverex.hideSideTab();
            }

            // Null only if start never reached a successful Jalverex.start.
            if (mBroadcastReceiver != null) {
                // Cleared after unregistering, so a later stop or start does not unregister the
                // same receiver a second time, which Android rejects.
                cordova.getActivity().getBaseContext().unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success("Jalverex stopped successfully");

                    sdkStopped();
                }
            });
        } else {
            callbackContext.error("Jalverex failed to stop");
        }
    }

    /**
     * Only the listed JalverexContactColor* names are accepted and are mapped to lowercase SDK
     * color names. Any other non-empty value is an error.
     */
    private void setContactColor(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Parameter color must be specified");
                return;
            }
            final String color = args.getString(0);
            if (TextUtils.isEmpty(color)) {
                callbackContext.error(String.format("A color must be specified: %s", color));
                return;
            }
            // JalverexContactColorDefault also maps to red, so both names reply "Color set
            // successfully: red". Matching is exact and case-sensitive, so a lowercased name falls
            // through to the error.
            if (color.equals("JalverexContactColorRed") || color.equals("JalverexContactColorDefault")) {
                Jalverex.setContactColor("red");
                callbackContext.success(String.format("Color set successfully: %s", "red"));
            } else if (color.equals("JalverexContactColorWhite")) {
                Jalverex.setContactColor("white");
                callbackContext.success(String.format("Color set successfully: %s", "white"));
            } else if (color.equals("JalverexContactColorBlue")) {
                Jalverex.setContactColor("blue");
                callbackContext.success(String.format("Color set successfully: %s", "blue"));

            } else if (color.equals("JalverexContactColorYellow")) {
                Jalverex.setContactColor("yellow");
                callbackContext.success(String.format("Color set successfully: %s", "yellow"));
            } else if (color.equals("JalverexContactColorOrange")) {
                Jalverex.setContactColor("orange");
                callbackContext.success(String.format("Color set successfully: %s", "orange"));
            } else if (color.equals("JalverexContactColorGreen")) {
                Jalverex.setContactColor("green");
                callbackContext.success(String.format("Color set successfully: %s", "green"));
            } else if (color.equals("JalverexContactColorPurple")) {
                Jalverex.setContactColor("purple");
                callbackContext.success(String.format("Color set successfully: %s", "purple"));
            } else {
                // An unrecognised color name gets the same message as a missing one.
                callbackContext.error("Parameter color must be specified");
                return;
            }

        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * args[0] is a JSON object string. Only the keys present are applied, so every other property
     * keeps the default of a fresh JalverexTheme rather than the current theme. Colors are
     * normalised through parseColorString and convertIntToHex before storing.
     */
    private void setTheme(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Parameter theme must be specified");
                return;
            }
            final String theme = args.getString(0);
            if (TextUtils.isEmpty(theme)) {
                callbackContext.error(String.format("An email address must be specified: %s", theme));
                return;

            }

            // Because the theme starts fresh, a call that carries only chatBackgroundColor also
            // sets every side-button and bubble value to the fresh theme's defaults.
            JalverexTheme jalverexTheme = new JalverexTheme();
            try {
                JSONObject jsonObject = new JSONObject(theme);
                if (jsonObject.has("sideButtonBackgroundColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "sideButtonBackgroundColor");
                    jalverexTheme.sideButtonBackgroundColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("sideButtonTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "sideButtonTextColor");
                    jalverexTheme.sideButtonTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }

                // Side, position and corner radius are stored as integers as given, with none of
                // the color conversion.
                if (jsonObject.has("sideButtonSide")) {
                    jalverexTheme.sideButtonSide = JalverexUtils.getJSONInt(jsonObject, "sideButtonSide");
                }

                if (jsonObject.has("sideButtonPosition")) {
                    jalverexTheme.sideButtonPosition = JalverexUtils.getJSONInt(jsonObject, "sideButtonPosition");
                }

                if (jsonObject.has("chatBackgroundColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatBackgroundColor");
                    jalverexTheme.chatBackgroundColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatBubbleCornerRadius")) {
                    jalverexTheme.chatBubbleCornerRadius = JalverexUtils.getJSONInt(jsonObject, "chatBubbleCornerRadius");
                }
                if (jsonObject.has("chatBubbleOutgoingColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatBubbleOutgoingColor");
                    jalverexTheme.chatBubbleOutgoingColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatBubbleIncomingColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatBubbleIncomingColor");
                    jalverexTheme.chatBubbleIncomingColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatBubbleOutgoingTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatBubbleOutgoingTextColor");
                    jalverexTheme.chatBubbleOutgoingTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatBubbleIncomingTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatBubbleIncomingTextColor");
                    jalverexTheme.chatBubbleIncomingTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatStatusTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatStatusTextColor");
                    jalverexTheme.chatStatusTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatSendButtonBackgroundColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatSendButtonBackgroundColor");
                    jalverexTheme.chatSendButtonBackgroundColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatSendButtonTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatSendButtonTextColor");
                    jalverexTheme.chatSendButtonTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatInputViewBackgroundColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatInputViewBackgroundColor");
                    jalverexTheme.chatInputViewBackgroundColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatInputViewTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatInputViewTextColor");
                    jalverexTheme.chatInputViewTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatTopViewBackgroundColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatTopViewBackgroundColor");
                    jalverexTheme.chatTopViewBackgroundColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatTopViewButtonTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatTopViewButtonTextColor");
                    jalverexTheme.chatTopViewButtonTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                // The page-facing keys say Loader while the theme fields say Loading. getTheme
                // writes the same Loader keys, so its output can be passed back to setTheme.
                if (jsonObject.has("chatLoaderSpinnerColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatLoaderSpinnerColor");
                    jalverexTheme.chatLoadingSpinnerColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatLoaderBackgroundColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatLoaderBackgroundColor");
                    jalverexTheme.chatLoadingBackgroundColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                if (jsonObject.has("chatLoaderTextColor")) {
                    String color = JalverexUtils.getJSONString(jsonObject, "chatLoaderTextColor");
                    jalverexTheme.chatLoadingTextColor = JalverexTheme.convertIntToHex(JalverexTheme.parseColorString(color));
                }
                // The theme is applied only after every present key was read. A JSONException from
                // the parse above returns early, with no theme set and no success reply.
                Jalverex.setTheme(jalverexTheme);

            } catch (JSONException e) {
                callbackContext.error("JSON error: " + e.getLocalizedMessage());
                return;
            }

            String msg = "Jalverex theme set.";
            callbackContext.success(msg);
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the SDK's current theme as JSON, built on the Cordova thread, using the keys
     * setTheme reads. chatBubbleCornerRadius is written with putJSONDouble, while setTheme reads
     * it with getJSONInt.
     */
    private void getTheme(CallbackContext callbackContext) {
        JalverexTheme jalverexTheme = Jalverex.getTheme();
        if (jalverexTheme == null) {
            callbackContext.error("Unable to get a theme");
            return;
        }
        JSONObject themeJson = new JSONObject();
        JalverexUtils.putJSONString(themeJson, "sideButtonBackgroundColor", jalverexTheme.sideButtonBackgroundColor);
        JalverexUtils.putJSONString(themeJson, "sideButtonTextColor", jalverexTheme.sideButtonTextColor);
        JalverexUtils.putJSONInt(themeJson, "sideButtonSide", jalverexTheme.sideButtonSide);
        JalverexUtils.putJSONInt(themeJson, "sideButtonPosition", jalverexTheme.sideButtonPosition);
        JalverexUtils.putJSONString(themeJson, "chatBackgroundColor", jalverexTheme.chatBackgroundColor);
        JalverexUtils.putJSONDouble(themeJson, "chatBubbleCornerRadius", jalverexTheme.chatBubbleCornerRadius);
        JalverexUtils.putJSONString(themeJson, "chatBubbleOutgoingColor", jalverexTheme.chatBubbleOutgoingColor);
        JalverexUtils.putJSONString(themeJson, "chatBubbleIncomingColor", jalverexTheme.chatBubbleIncomingColor);
        JalverexUtils.putJSONString(themeJson, "chatBubbleOutgoingTextColor", jalverexTheme.chatBubbleOutgoingTextColor);
        JalverexUtils.putJSONString(themeJson, "chatBubbleIncomingTextColor", jalverexTheme.chatBubbleIncomingTextColor);
        JalverexUtils.putJSONString(themeJson, "chatStatusTextColor", jalverexTheme.chatStatusTextColor);
        JalverexUtils.putJSONString(themeJson, "chatSendButtonBackgroundColor", jalverexTheme.chatSendButtonBackgroundColor);
        JalverexUtils.putJSONString(themeJson, "chatSendButtonTextColor", jalverexTheme.chatSendButtonTextColor);
        JalverexUtils.putJSONString(themeJson, "chatInputViewBackgroundColor", jalverexTheme.chatInputViewBackgroundColor);
        JalverexUtils.putJSONString(themeJson, "chatInputViewTextColor", jalverexTheme.chatInputViewTextColor);
        JalverexUtils.putJSONString(themeJson, "chatTopViewBackgroundColor", jalverexTheme.chatTopViewBackgroundColor);
        JalverexUtils.putJSONString(themeJson, "chatTopViewButtonTextColor", jalverexTheme.chatTopViewButtonTextColor);
        JalverexUtils.putJSONString(themeJson, "chatLoaderSpinnerColor", jalverexTheme.chatLoadingSpinnerColor);
        JalverexUtils.putJSONString(themeJson, "chatLoaderBackgroundColor", jalverexTheme.chatLoadingBackgroundColor);
        JalverexUtils.putJSONString(themeJson, "chatLoaderTextColor", jalverexTheme.chatLoadingTextColor);
        // The whole object is the success payload, so the page's success callback receives it as
        // an object rather than a string.
        callbackContext.success(themeJson);

    }

    /**
     * Runs on the main thread through the SDK's dispatcher, and _takeCurrentPage decides the
     * outcome. A page gives the "New page" success; a null page sends no reply, so neither
     * JavaScript callback runs.
     */
    private void notifyNewPage(final CallbackContext callbackContext) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexPage page = JalverexPage._takeCurrentPage();
                if (page != null) {
                    callbackContext.success("New page");
                }
            }
        });
    }

    /**
     * Reads four status fields of the current contact into JSON and replies from the UI thread.
     * Without a contact it returns an error immediately.
     */
    private void getContact(final CallbackContext callbackContext) {
        JalverexContact contact = Jalverex.getContact();
        if (contact != null) {
            try {
                final JSONObject contactJson = new JSONObject();
                contactJson.put("isShowingChat", contact.isShowingChat);
                contactJson.put("isTerminated", contact.isTerminated);
                contactJson.put("chatEndedByAgent", contact.chatEndedByAgent);
                contactJson.put("startDate", contact.startDate);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success(contactJson);
                    }
                });
            } catch (JSONException e) {
                callbackContext.error("JSON error: " + e.getLocalizedMessage());
            }
        } else {
            callbackContext.error("Unable to get a contact");
        }

    }

    /**
     * args[0] must be a JSON object string with a type string and a parameters object, for example
     * {"type":"T","parameters":{}}. Every failure path, including a missing key caught below,
     * replies with an error and fires jalverex.createNewContactDidFail on the UI thread.
     */
    private void createContact(JSONArray args, final CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.error("Parameters must be specified");

                        createNewContactDidFail();
                    }
                });
                return;
            }
            String json = args.getString(0);
            if (TextUtils.isEmpty(json)) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.error("Parameters must be specified");

                        createNewContactDidFail();
                    }
                });

                return;
            }

            JSONObject jsonObject = new JSONObject(json);
            final String type = jsonObject.getString("type");
            JSONObject parameters = jsonObject.getJSONObject("parameters");

            JalverexDataCollection dc = Jalverex.getDataCollection();
            Jalverex.JalverexContactCreationCallback callback = new Jalverex.JalverexContactCreationCallback() {
                @Override
                public void onCreationSuccess(JalverexContact contact) {
                    // Contact events are re-registered for the new contact before the UI hop.
                    addContactEventConnectionCallback();

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.success("Contact created successfully");

                            createNewContactDidSucceed();

                            // After replying, execute is re-entered with [true]. This runs
                            // showChatView exactly as a COMMAND_SHOW_CHAT_VIEW call with animated
                            // set would, and passes it the same callbackContext.
                            JSONArray params = new JSONArray();
                            params.put(true);
                            execute(JSCommand.COMMAND_SHOW_CHAT_VIEW.getCommandValue(), params, callbackContext);
                        }
                    });
                }

                @Override
                public void onCreationFailure() {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callbackContext.error("Failed to create contact");
                            createNewContactDidFail();

                        }
                    });
                }
            };
            // The API manager is called directly with the caller's type and parameters; the result
            // arrives through the callback above.
            JalverexAPIManager.manager().createNewContact(dc, type, parameters, callback);
        } catch (JSONException e) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("Parameters must be specified");
                    createNewContactDidFail();

                }
            });
        }
    }

    /**
     * args[0] is the phone number and is checked only for non-emptiness. A missing value replies
     * and fires jalverex.createNewContactDidFail on the UI thread, while an empty string replies
     * directly without the event.
     */
    private void createCallBackNow(JSONArray args, final CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.error("Phone number must be specified");

                        createNewContactDidFail();
                    }
                });
                return;
            }
            final String phoneNumber = args.getString(0);
            if (TextUtils.isEmpty(phoneNumber)) {
                callbackContext.error("Phone number must be specified");
                return;
            }
            JalverexDataCollection dc = Jalverex.getDataCollection();
            Jalverex.JalverexContactCreationCallback callback = new Jalverex.JalverexContactCreationCallback() {
                @Override
                public void onCreationSuccess(JalverexContact contact) {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The phone number is echoed in the success text, so "123" produces
                            // "... Phone number: 123".
                            String msgLog = String.format("Contact created successfully. CBN created!. Phone number: %s", phoneNumber);
                            callbackContext.success(msgLog);

                            createNewContactDidSucceed();
                        }
                    });
                }

                @Override
                public void onCreationFailure() {
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msgLog = "Contact creation failed. There was an error creating the callback now!";
                            callbackContext.error(msgLog);

                            createNewContactDidFail();
                        }
                    });
                }
            };
            Jalverex.createCallBackNow(dc, phoneNumber, callback);
        } catch (JSONException e) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("JSON error: " + e.getLocalizedMessage());

                    createNewContactDidFail();
                }
            });
        }
    }

    /**
     * Passes a non-empty registration id to the SDK unchanged. Null and empty values are rejected
     * with the same message.
     */
    private void setPushToken(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("RegID must be specified");
                return;
            }
            String regID = args.getString(0);
            if (TextUtils.isEmpty(regID)) {
                callbackContext.error("RegID must be specified");
                return;
            }
            Jalverex.setPushRegistrationID(regID);
            callbackContext.success("RegID set successfully");
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * args[0] is read as a string and converted by Boolean.valueOf, which is true only for "true"
     * in any case. A JSON true becomes "true" through getString and blocks the button, while "yes"
     * or "1" unblock it. The SDK call runs on the UI thread.
     */
    private void setBlockSideButton(JSONArray args, final CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("IsBlock must be specified");
                return;
            }
            final String isBlock = args.getString(0);
            if (TextUtils.isEmpty(isBlock)) {
                callbackContext.error("IsBlock must be specified");
                return;
            }
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Jalverex.setBlockSideButton(Boolean.valueOf(isBlock));
                    callbackContext.success("Blocking set successfully");
                }
            });

        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Accepts a data URI or bare Base64. For "data:image/png;base64,AAAA", everything after the
     * first comma ("AAAA") is kept; bare input is used whole. Whitespace at either end is trimmed
     * before decoding.
     */
    private void setChatHeaderImage(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Image MUST be specified");
                return;
            }
            String imageDataURI = args.getString(0);

            String base64String = imageDataURI;
            if (imageDataURI.contains("data:image/")) {
                base64String = imageDataURI.substring(imageDataURI.indexOf(",") + 1);
            }

            base64String = base64String.trim();

            byte[] data = null;
            // Base64.decode throws IllegalArgumentException on malformed input. data then stays
            // null and the code falls through to the decode error below.
            try {
                data = Base64.decode(base64String, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                // error handled below
            }

            if (data != null) {
                // decodeByteArray returns null for bytes that are not a supported image. This
                // includes the empty array from an empty string, which also ends in "Couldn't
                // decode image".
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    Jalverex.setChatViewHeaderImage(bitmap);
                    callbackContext.success("Set chat header image");
                    return;
                }
            }

            callbackContext.error("Couldn't decode image");
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * args must hold a language code and an object that maps keys to translated text, for example
     * ["xx", {"k":"v"}]. Every key is copied, with getString coercing non-string values. A second
     * argument that is not an object throws and gets the JSON error.
     */
    private void addLocalization(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args == null || args.length() < 2) {
                callbackContext.error("missing parameters");
                return;
            }
            String language = args.getString(0);
            JSONObject translation = args.getJSONObject(1);

            if (TextUtils.isEmpty(language) || translation == null || translation.keys() == null) {
                callbackContext.error("There was an error adding the localization");
                return;
            }

            JalverexLocalization localization = new JalverexLocalization(language);
            Iterator<String> translationIterator = translation.keys();
            while (translationIterator.hasNext()) {
                String key = translationIterator.next();
                localization.setTranslatedString(key, translation.getString(key));
            }

            Jalverex.addLocalization(localization);

            callbackContext.success("JalverexLocalization created successfully. Language:" + language);
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Replies with the SDK string when it is non-empty; null or empty gives the "not received"
     * error. getVVCT below follows the same rule.
     */
    private void getVVCU(CallbackContext callbackContext) {
        String vvcu = Jalverex.getVVCU();
        if (TextUtils.isEmpty(vvcu)) {
            callbackContext.error("VVCU is not received");
            return;
        }
        callbackContext.success(vvcu);
    }

    private void getVVCT(CallbackContext callbackContext) {
        String vvct = Jalverex.getVVCT();
        if (TextUtils.isEmpty(vvct)) {
            callbackContext.error("VVCT is not received");
            return;
        }
        callbackContext.success(vvct);
    }

    /**
     * Each bound action name forwards the SDK action as the jalverex.receiveCustomAction event.
     * actionData is included only when it is a JSONObject or JSONArray; any other type is left out
     * of the payload.
     */
    private void bindAction(JSONArray args, final CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("actionName must be specified.");
                return;
            }

            String actionName = args.getString(0);
            if (TextUtils.isEmpty(actionName)) {
                callbackContext.error("actionName must be specified.");
                return;
            }
            // Binding replies success immediately. Each later SDK action with this name arrives
            // only as a jalverex.receiveCustomAction document event, never through this
            // callbackContext, for example {"actionID":"1","actionName":"n","actionData":{}}.
            Jalverex.manager().bindCustomAction(actionName, new Jalverex.JalverexCustomActionCallback() {
                @Override
                public void onAction(JalverexCustomAction jalverexCustomAction) {
                    if (jalverexCustomAction != null) {
                        JSONObject result = new JSONObject();
                        if (jalverexCustomAction != null) {
                            JalverexUtils.putJSONString(result, "actionID", jalverexCustomAction.actionID);
                            JalverexUtils.putJSONString(result, "actionName", jalverexCustomAction.actionName);
                            if (jalverexCustomAction.actionData instanceof JSONObject) {
                                JalverexUtils.putJSONObject(result, "actionData", (JSONObject) jalverexCustomAction.actionData);
                            } else if (jalverexCustomAction.actionData instanceof JSONArray) {
                                JalverexUtils.putJSONArray(result, "actionData", (JSONArray) jalverexCustomAction.actionData);
                            }
                            JalverexPlugin.this.sendEventToCordova("jalverex.receiveCustomAction", result);
                        }
                    }
                }
            });

            callbackContext.success("Bound a custom action with the 'jalverex.receiveCustomAction' event");

        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Each of the four disable handlers calls its SDK switch and replies success without reading
     * arguments or checking a result.
     */
    private void disableLocationFeature(CallbackContext callbackContext) {
        Jalverex.disableLocationFeature();
        callbackContext.success("The Location feature is disabled for the app");
    }

    private void disableScreenshotFeature(CallbackContext callbackContext) {
        Jalverex.disableScreenshotFeature();
        callbackContext.success("The Screenshot feature is disabled for the app");
    }

    private void disableCannedQuestionFeature(CallbackContext callbackContext) {
        Jalverex.disableCannedQuestionFeature();
        callbackContext.success("The Canned feature is disabled for the app");
    }

    private void disableAudioVideoFeature(CallbackContext callbackContext) {
        Jalverex.disableAudioVideoFeature();
        callbackContext.success("The Audio Video WebRTC feature is disabled for the app");
    }

    /**
     * A missing args[0] throws and gets the JSON error, and an empty string gets an error. On
     * success the whole args array is echoed back as the payload.
     */
    private void overrideLanguage(JSONArray args, CallbackContext callbackContext) {
        try {
            String language = args.getString(0);

            if (TextUtils.isEmpty(language)) {
                callbackContext.error("Action must be specified.");
                return;
            }
            Jalverex.manager().overrideLanguage(language);
            callbackContext.success(args);
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Both engagement-button notifications forward to the SDK and reply success immediately.
     */
    private void notifyCustomEngagementButtonShown(CallbackContext callbackContext) {
        Jalverex.notifyCustomEngagementButtonShown();
        callbackContext.success("Notified custom engagement button shown");
    }

    private void notifyCustomEngagementButtonHidden(CallbackContext callbackContext) {
        Jalverex.notifyCustomEngagementButtonHidden();
        callbackContext.success("Notified custom engagement button hidden");
    }

    /**
     * Connects the current contact from the Cordova thread, with no UI hop, and echoes the action
     * name.
     */
    private void connect(String action, CallbackContext callbackContext) {
        JalverexContact contact = Jalverex.getContact();
        if (contact != null) {
            contact.connect();
            callbackContext.success(action);
        } else {
            callbackContext.error("No contact in progress.");
        }
    }

    /**
     * Calls sendBackground on the current contact, with no UI hop, and echoes the action name.
     */
    private void sendBackground(String action, CallbackContext callbackContext) {
        JalverexContact contact = Jalverex.getContact();
        if (contact != null) {
            contact.sendBackground();
            callbackContext.success(action);
        } else {
            callbackContext.error("No contact in progress.");
        }
    }

    /**
     * args[0] is the boolean passed to sendChatState. The argument is checked before the contact,
     * so a missing value gets "IsSend must be specified" even when there is no contact.
     */
    private void sendChatState(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if (!args.isNull(0)) {
                boolean isSend = args.getBoolean(0);
                JalverexContact contact = Jalverex.getContact();
                if (contact != null) {
                    contact.sendChatState(isSend);
                    callbackContext.success(action);
                } else {
                    callbackContext.error("No contact in progress.");
                }
            } else {
                callbackContext.error("IsSend must be specified");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * args[0] must be a JSON object string with actionName, id and two object keys, json and data;
     * a missing key throws and gets the JSON error. The action is built from id, actionName and
     * data. The contact is checked before parsing, so with no contact even malformed JSON gets "No
     * contact in progress.".
     */
    private void sendCustomAction(JSONArray args, CallbackContext callbackContext) {
        try {
            if (!args.isNull(0)) {
                String jalverexCustomActionJSON = args.getString(0);
                if (TextUtils.isEmpty(jalverexCustomActionJSON)) {
                    callbackContext.error("Parameters must be specified");
                    return;
                }
                JalverexContact jalverexContact = Jalverex.getContact();
                if (jalverexContact != null) {
                    JSONObject actionJSON = new JSONObject(jalverexCustomActionJSON);
                    actionJSON.getString("actionName");
                    JSONObject jsonAction = actionJSON.getJSONObject("json");
                    if (jsonAction != null) {
                        JalverexCustomAction jalverexCustomAction = new JalverexCustomAction(actionJSON.getString("id"), actionJSON.getString("actionName"), actionJSON.getJSONObject("data"));
                        jalverexContact.sendAction(jalverexCustomAction);
                        callbackContext.success("JalverexContact sent custom action.");
                    }
                } else {
                    callbackContext.error("No contact in progress.");
                }
            } else {
                callbackContext.error("Parameters must be specified");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * args[0] must be a JSON object string with messageText, timestamp and isOutgoing, all
     * required. timestamp is taken as milliseconds since the epoch for new Date. A missing args[0]
     * throws and gets the JSON error. An empty messageText sends nothing and gives neither success
     * nor error.
     */
    private void sendTextMessage(JSONArray args, CallbackContext callbackContext) {
        try {
            String jalverexMessageJSON = args.getString(0);
            if (TextUtils.isEmpty(jalverexMessageJSON)) {
                callbackContext.error("JalverexMessage must be specified.");
                return;

            }
            JalverexContact jalverexContact = Jalverex.getContact();
            if (jalverexContact != null) {
                JSONObject jsonData = new JSONObject(jalverexMessageJSON);
                String text = jsonData.getString(CONTACT_MESSAGE_TEXT);
                long timestamp = jsonData.getLong(CONTACT_TIMESTAMP);
                Date date = new Date(timestamp);
                boolean isOutgoing = jsonData.getBoolean("isOutgoing");
                if (!TextUtils.isEmpty(text)) {
                    JalverexMessage jalverexMessage = new JalverexMessage(text, date, isOutgoing);
                    jalverexContact.sendMessage(jalverexMessage);
                    callbackContext.success("Message send");
                }
            } else {
                callbackContext.error("No contact in progress.");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * args[0] is not checked for presence: getBoolean throws when it is missing, so the page gets
     * a JSON error instead of the message showChatView gives.
     */
    private void showView(JSONArray args, CallbackContext callbackContext) {
        try {
            boolean animated = args.getBoolean(0);

            JalverexContact contact = Jalverex.getContact();
            if (contact != null) {
                contact.showView(animated);
                callbackContext.success("The chat view is visible");
            } else {
                callbackContext.error("No contact in progress");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Same as showView but hides the view. The contact call also runs on the Cordova thread.
     */
    private void hideView(JSONArray args, CallbackContext callbackContext) {
        try {
            boolean animated = args.getBoolean(0);

            JalverexContact contact = Jalverex.getContact();
            if (contact != null) {
                contact.hideView(animated);
                callbackContext.success("The chat view is hidden");
            } else {
                callbackContext.error("No contact in progress");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * The contact id is read before terminate() so the jalverex.contactTerminated event carries it
     * regardless of what terminate does to the contact.
     */
    private void terminate(final CallbackContext callbackContext) {
        // terminate is called on the Cordova thread. The success reply and
        // jalverex.contactTerminated are posted together, with the reply first.
        JalverexContact contact = Jalverex.getContact();
        if (contact != null) {
            final String contactId = contact.contactID;
            contact.terminate();

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success("The contract terminated, the chat view hidden and the communication stream disconnected");
                    contactTerminated(contactId);
                }
            });
        } else {
            callbackContext.error("No contact in progress");
        }
    }

    /**
     * Like terminate, but args[0] is the animated flag for hiding the view. A missing value throws
     * and gets the JSON error before any contact is touched.
     */
    private void terminateHidingView(JSONArray args, final CallbackContext callbackContext) {
        try {
            boolean animated = args.getBoolean(0);

            JalverexContact contact = Jalverex.getContact();
            if (contact != null) {
                final String contactId = contact.contactID;

                contact.terminate(animated);

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callbackContext.success("The contract terminated, the chat view hidden and the communication stream disconnected");

                        contactTerminated(contactId);
                    }
                });

            } else {
                callbackContext.error("No contact in progress");
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Replies with the agent's JSON only when the contact has an agent that produces a non-null
     * object. Either gap gives "The agent has not joined yet.".
     */
    private void getAgent(JSONArray args, CallbackContext callbackContext) {
        JalverexContact contact = Jalverex.getContact();
        if (contact != null) {
            JalverexAgent agent = contact.getAgent();
            if (agent != null) {
                JSONObject agentJson = agent.jsonObject();
                if (agentJson != null) {
                    callbackContext.success(agentJson);
                    return;
                }
            }

            callbackContext.error("The agent has not joined yet.");
            return;
        } else {
            callbackContext.error("No contact in progress");
            return;
        }
    }

    /**
     * args[0] must be a JSON object string with senderId and isShowPlayServicesPopup, both
     * required by getString and getBoolean. The notification manager supplies the reply: onSuccess
     * passes its string through, and onFailure gives "Failed registration", the same text as an
     * empty senderId.
     */
    private void createJalverexNotification(JSONArray args, CallbackContext callbackContext) {
        try {
            if (args.isNull(0)) {
                callbackContext.error("Parameters must be specified");
                return;
            }
            String arg = args.getString(0);
            if (TextUtils.isEmpty(arg)) {
                callbackContext.error("Parameters must be specified");
                return;
            }
            JSONObject jsonObject = new JSONObject(arg);
            String senderId = jsonObject.getString(SENDER_ID);
            final boolean isShowPlayServicesPopup = jsonObject.getBoolean(IS_SHOW_POPUP);

            if (TextUtils.isEmpty(senderId)) {
                callbackContext.error("Failed registration");
                return;
            }

            JalverexNotificationManager.manager().register(senderId, new JalverexNotificationManager.JalverexNotificationManagerCallbacks() {
                @Override
                public void onSuccess(String s) {
                    callbackContext.success(s);
                }

                @Override
                public void onFailure() {
                    callbackContext.error("Failed registration");
                }
            }, isShowPlayServicesPopup);
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getLocalizedMessage());
        }
    }

    //==================== event to cordova ==========================

    private void sendEventToCordova(final String event) {
        // Event with no payload: fireDocumentEvent is called with the name alone.
        _sendEventToCordova(event, null, false);
    }

    private void sendEventToCordova(final String event, final String data) {
        _sendEventToCordova(event, data, false);
    }

    /**
     * A null JSON object falls back to the no-payload form. Otherwise its text is spliced in raw,
     * so {"a":1} reaches the page as an object rather than a string.
     */
    private void sendEventToCordova(final String event, final JSONObject data) {
        if (data == null) {
            sendEventToCordova(event);
        } else {
            _sendEventToCordova(event, data.toString(), true);
        }
    }

    /**
     * isRawJson selects whether data is spliced in as raw JSON text or passed through
     * escapedString.
     */
    private void _sendEventToCordova(final String event, final String data, boolean isRawJson) {
        String jsCommand;
        if (data != null) {
            // Event names go inside single quotes. With isRawJson true, data is JSON text (an
            // object literal) and is spliced in unquoted as the second argument. Example:
            // jalverex.textMessageSent with {"isOutgoing":true} becomes
            // javascript:cordova.fireDocumentEvent('jalverex.textMessageSent',
            // {"isOutgoing":true}).
            jsCommand = String.format("javascript:cordova.fireDocumentEvent('%s', %s)", escapedString(event), isRawJson ? data : escapedString(data));
        } else {
            jsCommand = String.format("javascript:cordova.fireDocumentEvent('%s')", escapedString(event));
        }
        Log.d("", "command: " + jsCommand);
        // Loading a javascript: URL into the Cordova WebView runs the command in the page.
        // fireDocumentEvent then dispatches the named event on document to its listeners.
        webView.loadUrl(jsCommand);
    }

    // Escapes a string for JavaScript by encoding it as a one-element JSON array and stripping the brackets and quotes.
    private static String escapedString(String s) {
        // Null in gives null out.
        if (s == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        array.put(s);
        String encodedResult = array.toString();
        // Example: for the text ab the array text is ["ab"], six characters long, and substring(2,
        // 4) keeps ab. A double quote inside s comes out backslash-escaped.
        return encodedResult != null ? encodedResult.substring(2, encodedResult.length() - 2) : null;
    }

}
