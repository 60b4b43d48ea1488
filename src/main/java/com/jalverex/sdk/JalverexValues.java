package com.jalverex.sdk;

/**
 * Shared SDK constants: string keys, colour names, field type names and int codes. The int codes
 * are not numbered in the order they are declared. Connection reasons run OK 0, Timeout 1, Error
 * 2. The disconnected states "with timeout" (5) and "with error" (6) are declared the other way
 * round. The media types are distinct powers of two, so OR-ing them gives a unique int: chat plus
 * audio is 1 | 4 = 5, and a new media type would take the next bit, 8. The side tab codes reuse
 * numbers across the two groups: Bottom and SideLeft are both 3, and Top and SideUp are both 1. So
 * an int alone does not say which group it came from.
 */
public class JalverexValues {

    /**
     * Has no trailing slash, so anything appended to it has to supply its own separator.
     */
    public static final String JalverexSDKBaseURL = "https://www.jalverex.com";

    public final static String JalverexSDKName = "Jalverex-Android";
    /**
     * A static final String with a literal value is a compile-time constant. Code compiled against
     * it keeps the version it was built with until it is recompiled.
     */
    public final static String JalverexSDKVersion = "2.5.4";
    public final static String TAG="JalverexSDK";

    //Data collection field types
    public static String JalverexDataCollectionFieldTypeText        = "text";
    public static String JalverexDataCollectionFieldTypeNumber       = "number";
    public static String JalverexDataCollectionFieldTypeCheckbox     = "checkbox";
    public static String JalverexDataCollectionFieldTypeDate         = "date";
    public static String JalverexDataCollectionFieldTypeEmail     = "email";
    public static String JalverexDataCollectionFieldTypeFirstName    = "firstname";
    public static String JalverexDataCollectionFieldTypeLastName     = "lastname";
    public static String JalverexDataCollectionFieldTypeLink         = "link";
    public static String JalverexDataCollectionFieldTypeNickname     = "nickname";
    public static String JalverexDataCollectionFieldTypePhone        = "phone";

    //Contact colours
    public static final String JalverexContactColorDefault = "red";
    /**
     * Same string as the default above, so a colour read back as "red" cannot be told apart from
     * the default.
     */
    public static final String JalverexContactColorRed = "red";
    public static final String JalverexContactColorWhite = "white";
    public static final String JalverexContactColorBlue = "blue";
    public static final String JalverexContactColorYellow = "yellow";
    public static final String JalverexContactColorOrange = "orange";
    public static final String JalverexContactColorGreen = "green";
    public static final String JalverexContactColorPurple = "purple";

    //STRING KEYS
    public static final String JalverexStringUISideTab = "sidetab_text";
    /**
     * These values are lookup keys, not displayed text. Renaming a constant is harmless, but
     * changing a value makes it refer to a different entry. Final String constants are inlined
     * into compiled callers, so a changed value only reaches code that is rebuilt.
     */
    public static final String JalverexStringUIBtnSend = "button_send";
    public static final String JalverexStringUIBtnClose = "button_close";
    public static final String JalverexStringUIBtnMinimize = "button_minimize";

    public static final String JalverexStringUIAlertContactDissuasionTitle = "alert_contact_dissuasion_title";
    public static final String JalverexStringUIAlertContactDissuasionMessage = "alert_contact_dissuasion_message";
    public static final String JalverexStringUIAlertContactCreationFailureMessage = "alert_contact_creation_failure_message";

    //Location settings alert
    public static final String JalverexStringUIAlertLocationSettingsTitle = "alert_location_settings_title";
    public static final String JalverexStringUIAlertLocationSettingsMessage = "alert_location_settings_message";
    public static final String JalverexStringUIAlertLocationSettingsBtnSettings = "alert_location_settings_btn_settings";

    //Agent and chat status
    public static final String JalverexStringAgentOffline = "agent_offline";
    public static final String JalverexStringAgentOnline = "agent_online";
    /**
     * The key ends in "_message" although the constant name does not. Only the key string has to
     * stay stable.
     */
    public static final String JalverexStringAgentWaiting = "agent_waiting_message";
    public static final String JalverexStringAgentWaitingTransfer = "agent_waiting_transfer_message";
    public static final String JalverexStringAgent = "agent";
    public static final String JalverexStringChatConnecting = "chat_connecting";

    //Alert buttons
    public static final String JalverexStringUIAlertBtnOK = "button_ok";
    public static final String JalverexStringUIAlertBtnNO = "button_no";
    public static final String JalverexStringUIAlertBtnCancel = "button_cancel";
    public static final String JalverexStringUIAlertChatClearedMessage = "alert_chat_cleared_message";

    //Streams
    public static final String JalverexStringUIAlertMediaOK = "alert_media_incoming_media_ok";
    public static final String JalverexStringUIAlertMediaNO = "alert_media_incoming_media_no";
    public static final String JalverexStringUIAlertMediaAudioOnly = "alert_media_incoming_media_audio_only";
    public static final String JalverexStringUIAlertMediaIncomingAudioTitle = "alert_media_incoming_audio_title";
    public static final String JalverexStringUIAlertMediaIncomingAudioMessage = "alert_media_incoming_audio_message";
    public static final String JalverexStringUIAlertMediaIncomingVideoTitle = "alert_media_incoming_video_title";
    public static final String JalverexStringUIAlertMediaIncomingVideoMessage = "alert_media_incoming_video_message";




    //Attachments
    public static final String JalverexStringUIAttachmentCancelButtonTitle = "button_attachment_cancel";

    public static final String JalverexStringUIAttachmentCameraRollButtonTitle = "button_attachment_camera_roll";
    /**
     * These title keys carry the "button_attachment_" prefix even though they are not buttons.
     * Keep the strings as they are, whatever the constant names say.
     */
    public static final String JalverexStringUIAttachmentOpenAlertTitle = "button_attachment_open_alert_title";
    public static final String JalverexStringUIAttachmentChoiceTitle = "button_attachment_choice_title";

    public static final String JalverexStringUIAttachmentResendButtonTitle = "button_attachment_resend_button_title";
    public static final String JalverexStringUIAttachmentResendAlertTitle = "button_attachment_resend_alert_title";


    public static final String JalverexStringUIAlertChatUnavailableMessage = "alert_chat_unavailable_message";

    public static final String JalverexStringUIAttachmentCameraTakePhotoButtonTitle = "button_attachment_camera_take";

    public static final String JalverexStringUIAlertLocationAuthMessage = "alert_location_request_message";
    public static final String JalverexStringUIAlertLocationAuthTitle = "alert_location_request_title";


    public static final String JalverexStringUIAlertScreenshotAuthTitle = "alert_screenshot_request_title";
    public static final String JalverexStringUIAlertScreenshotAuthMessage = "alert_screenshot_request_message";

    //chat unavailable
    public static final String JalverexStringUIAlertChatUnavailableBtnOK = "alert_chat_unavailable_button_ok";
    public static final String JalverexStringUIAlertChatUnavailableBtnCancel = "alert_chat_unavailable_button_cancel";


    //Streams
    public static final String JalverexStringUIMediaConnectingMessage = "alert_media_incoming_media_connecting_message";
    public static final String JalverexStringUIMediaWaitingAgentMessage = "alert_media_incoming_media_waitingagent_message";
    public static final String JalverexStringUIMediaAgentRejectMessage = "alert_media_incoming_media_agentrejected_message";
    public static final String JalverexStringUIMediaAudioInProgressMessage = "alert_media_incoming_media_audioinprogress_message";
    public static final String JalverexStringUIMediaErrorMessage = "alert_media_incoming_media_error_message";




    //CONNECTION REASONS
    /**
     * Constant that defines a specific connection reason.<br/>
     * The specified connection request has completed.
     */
    public static final int JalverexConnectionReasonOK = 0;
    /**
     * Constant that defines a specific connection reason.<br/>
     * An error has occurred during the connection request.
     */
    public static final int JalverexConnectionReasonError = 2;
    /**
     * Constant that defines a specific connection reason.<br/>
     * The connection attempt timed out.
     */
    public static final int JalverexConnectionReasonTimeout = 1;
    /**
     * Constant that defines a specific connection reason.<br/>
     * An error has occurred while reconnecting.
     */
    public static final int JalverexConnectionReasonReconnectionError = 3;
    /**
     * Constant that defines a specific connection reason.<br/>
     * A authentication error has occurred during the connection request.
     */
    public static final int JalverexConnectionReasonErrorAuth = 4;

    /**
     * Constant that defines a specific connection reason.<br/>
     * A generic error has occurred.
     */
    public static final int JalverexConnectionReasonGenericError = 5;



    //CONNECTION STATES
    /**
     * Constant that defines a specific connection state.<br/>
     * The SDK failed authentication.
     */
    public static final int JalverexConnectionStateDidFailAuthentication = 1;



    /**
     * Constant that defines a specific connection state.<br/>
     * The SDK is trying to establish a connection.
     */
    public static final int JalverexConnectionStateConnecting = 2;
    /**
     * Constant that defines a specific connection state.<br/>
     * The SDK is connected.
     */
    public static final int JalverexConnectionStateConnected = 3;

    /**
     * Constant that defines a specific connection state.<br/>
     * The SDK is currently trying to disconnect from the jalverex server.
     */
    public static final int JalverexConnectionStateDisconnecting = 4;
    /**
     * Constant that defines a specific connection state.<br/>
     * The SDK has been disconnected because of an error.
     */
    public static final int JalverexConnectionStateDisconnectedWithError = 6;
    /**
     * Constant that defines a specific connection state.<br/>
     * The SDK has been disconnected because of a timeout.
     */
    public static final int JalverexConnectionStateDisconnectedWithTimeout = 5;
    /**
     * Constant that defines a specific connection state.<br/>
     * The SDK is disconnected.
     */
    public static final int JalverexConnectionStateDisconnected = 7;


    //Presence
    public static final int JalverexChatPresenceTypeOnline = 1;
    /**
     * Presence codes run from 1 to 3, with Online as 1, so 0 matches none of them.
     */
    public static final int JalverexChatPresenceTypeGone = 2;
    public static final int JalverexChatPresenceTypeTransfer = 3;

    //MEDIA TYPES
    /**
     * Chat media type.
     */
    public static final int JalverexContactMediaTypeChat = 1;
    /**
     * Video media type.
     */
    public static final int JalverexContactMediaTypeVideo = 2;
    /**
     * Voice media type.
     */
    public static final int JalverexContactMediaTypeAudio = 4;


    //SIDE TAB POSITION
    /**
     * sidetab position to the top of the screen.
     */
    public static final int JalverexPositionTop = 1;
    /**
     * sidetab position to the middle of the screen.
     */
    public static final int JalverexPositionMiddle = 2;
    /**
     * sidetab position to the bottom of the screen.
     */
    public static final int JalverexPositionBottom = 3;

    /**
     * sidetab position on left side of the screen.
     */
    public static final int JalverexPositionSideLeft = 3;

    /**
     * sidetab position on right side of the screen.
     */
    public static final int JalverexPositionSideRight = 4;

    /**
     * sidetab position on top side of the screen.
     */
    public static final int JalverexPositionSideUp = 1;

    /**
     * sidetab position on bottom side of the screen.
     */
    public static final int JalverexPositionSideDown = 2;




}
