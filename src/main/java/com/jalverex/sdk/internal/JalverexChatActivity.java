/*
 * Shows the support chat for the current contact and, while a WebRTC call is active, its audio
 * banner or video views with their media buttons. onStart binds the activity to the contact and
 * registers connection and message callbacks; onResume adds a bot-action broadcast receiver, media
 * callbacks and a typing watcher; onPause, onStop and hide undo them. Chat objects are appended to
 * the messages list on a background queue, sorted by timestamp and handed to the list adapter on
 * the main thread. One overlay view serves the connecting and waiting texts, red error notices and
 * the green audio-call banner. Attachments come from the camera or gallery through a context menu,
 * permission requests and activity results, and are uploaded through the contact core.
 */
package com.jalverex.sdk.internal;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexActivity;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.image.JalverexImageUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotActionKind;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatInfoMessage;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity works on state held by the JalverexCore, JalverexWebRTCManager,
 * JalverexConfigurationManager and JalverexChatStorageManager singletons. It passes itself as the
 * owner key when adding media and message callbacks, so onPause and onStop can remove them by
 * passing this.
 */
public class JalverexChatActivity extends JalverexActivity {
    /**
     * These codes serve both as context menu item IDs in onCreateContextMenu and as request codes
     * for startActivityForResult, so onActivityResult can switch on the same values;
     * requestAttachment has no case for ActionAttachmentCancel, so choosing it does nothing.
     */
    static final int ActionAttachmentTakePhoto = 1;
    static final int ActionAttachmentGalleryPhoto = 2;
    static final int ActionAttachmentCancel = 3;

    /**
     * Carries a show or hide flag for soft keyboard changes; setupInputArea hands
     * setKeyboardListener an empty implementation.
     */
    public interface KeyboardVisibilityCallback {
        public abstract void onKeyboardVisibilityChanged(boolean show);
    }

    /**
     * Media button backgrounds, green while the local track is on and red while it is off; both
     * are read from the theme once, when the class is loaded.
     */
    private static int BTN_MEDIA_ON = JalverexTheme.jalverexGreen();
    private static int BTN_MEDIA_OFF = JalverexTheme.jalverexRed();
    /**
     * Icon size for the landscape media buttons; the portrait buttons use 20.
     */
    private static int BTN_LND_SIZE = 30;

    private Button buttonMinimize;
    private Button buttonTerminate;
    private RelativeLayout portraitVideoContainerView;
    private RelativeLayout fullScreenVideoContainerView;
    private JalverexVideoView fullscreenLocalView;
    private JalverexVideoView portraitLocalView;
    private JalverexVideoView fullscreenRemoteView;
    private JalverexVideoView portraitRemoteView;
    private Button buttonMikePortrait;
    private Button buttonVideoPortrait;
    private Button buttonSwitchCameraPortrait;
    private Button buttonSwitchCameraLandscape;
    private Button buttonMikeLandscape;
    private Button buttonVideoLandscape;
    private Button buttonMessageLandscape;
    private LinearLayout mediaButtonsContainerPortrait;
    private LinearLayout mediaButtonsContainerLandscape;
    private TextView messageBadgeLandscape;
    private Button buttonSend = null;
    private Button buttonAttachment = null;

    private String TAG = "JalverexChat";
    /**
     * Adapter over messages; onStop and hide set it to null, so every use checks for null first.
     */
    private JalverexChatAdapter dataSource;
    private JalverexListView tableView;
    private TextView textField;
    private ImageView titleView;
    private LinearLayout topView;
    /**
     * Chat objects in display order. Every change goes through messageQueue, and reloadData passes
     * the list to the adapter on the main thread.
     */
    private ArrayList<JalverexChatObject> messages;
    /**
     * Background queue that puts list changes in order; onStart replaces it, and onPause (when no
     * call is active) and onTerminate stop it and set it to null.
     */
    private JalverexBackgroundQueue messageQueue;
    private TextWatcher textWatcher;
    private JalverexContactCore currentContact;
    /**
     * Removes the typing indicator 10 s after the last typing event; cancelled on every setTyping
     * call and in onStop.
     */
    private Timer timerTyping;
    /**
     * Hides the current error notice once its display time is over; each showErrorView replaces
     * it.
     */
    private Timer timerErrorMessageView;
    /**
     * Dialog currently on screen; onStop, onDestroy, hide and the alert builders dismiss or
     * replace it.
     */
    private AlertDialog currentAlert;
    /**
     * A single instance is reused for the typing indicator, so the object removed from messages is
     * the one that was added.
     */
    private JalverexIsTypingMessage typingMessage;
    /**
     * True while an agent is present; handleBroadcast drops bot actions while it is false.
     */
    private boolean chatEnabled = false;
    private View loadingView;
    private TextView loadingViewText;
    private ProgressBar loadingProgressView;

    /**
     * Guards _showVideoView and _hideVideoView, so repeated calls do not rebuild or tear down the
     * video views twice.
     */
    private boolean isShowingVideo = false;
    /**
     * Set by the keyboard listener; hideKeyboard returns at once while it is false.
     */
    private boolean isShowingKeyboard = false;
    /**
     * Set by onMinimize and cleared in onResume; while set, keyboardIsHiding does not bring the
     * media UI back.
     */
    private boolean isMinimizing = false;

    /**
     * Registered in every onResume and unregistered in every onPause.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Its Y position is what setKeyboardListener watches to detect the soft keyboard.
     */
    private View inputView;

    /**
     * Messages and attachments received while the landscape video layout is showing; it feeds the
     * fullscreen badge.
     */
    private int internalUnreadMessages = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 28 and later the window loses its title bar and is kept out of display cutout
        // areas. requestWindowFeature has to run before any content view is set, so this block
        // comes before super.onCreate and setContentView.
        if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.P)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                layoutParams.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }

            getWindow().setAttributes(layoutParams);
        }

        super.onCreate(savedInstanceState);

        // With the SDK manager not started no UI is built here; onStart and onResume then finish
        // the activity.
        if (!JalverexCore.manager().isStarted()) return;

        // When launched from a notification with no contact yet, the activity closes itself,
        // stores the open-chat flag and starts the host app's launcher activity instead. If a chat
        // view is already showing for the contact, this new instance closes.
        if (getIntent() != null && getIntent().getExtras() != null)
            if (getIntent().getExtras().getBoolean("jalverex_OpenFromNotif")) {
                if (!JalverexAPIManager._hasContact()) {
                    finish();
                    // commit writes synchronously, so the flag is stored before the launcher
                    // activity starts.
                    SharedPreferences.Editor editor = getSharedPreferences("JalverexSharedPreferences", MODE_PRIVATE).edit();
                    editor.putBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat, true);
                    editor.commit();
                    String packageName = getPackageName();
                    Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(i);
                    return;
                } else {
                    if (JalverexCore.getContactCore().isShowingChat) {
                        finish();
                        return;
                    }
                }
            }

        // Transparent window background, with the chat layout filling the whole window.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.jalverex_chat_layout_new);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        currentContact = JalverexCore.getContact();

        // During an active video call in landscape the video-only layout replaces the chat layout
        // and setup stops here; the table, input area and buttons are built by
        // _restoreChatLayoutWhenInLandscape once the video is hidden.
        if (JalverexWebRTCManager.manager().isActive() && JalverexWebRTCManager.manager().isVideoCall() && isLandscape()) {
            setContentView(R.layout.jalverex_chat_layout_new_videoland);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            return;
        }

        // setupTable runs before anything sets an adapter on tableView, and setupTitleArea relies
        // on currentContact, assigned above.
        setupLoadingView();

        RelativeLayout chatLayout = (RelativeLayout)this.findViewById(R.id.chatLayout);
        if (chatLayout != null)
            if (JalverexTheme.getMergedTheme() != null) {
                chatLayout.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
            }
        setupTable();
        setupTitleArea();
        setupInputArea();
        setupActionButtons();

        // Keeps the soft keyboard closed when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Handles a bot action picked in the chat list. text and postback actions are sent as messages
     * carrying the action's user title and payload, with text mapped to the chat message type;
     * web_url opens its payload in a browser. Other action types are ignored.
     */
    private void handleBroadcast(String action, Intent intent) {
        JalverexLog.VDLog("Broadcast received " + action);

        if (JalverexBotActionKind.BOT_ACTION_SELECTED_BROADCAST.equals(action)) {
            // Bot actions are dropped while no agent is present, the same state in which the input
            // area is disabled.
            if (!chatEnabled) return;
            Bundle extra = intent.getExtras();
            JalverexBotActionKind selAction = null;
            if (extra != null) {
                selAction = (JalverexBotActionKind) extra.getParcelable(JalverexBotActionKind.BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT);
            }
            if (selAction != null) {
                if ("text".equalsIgnoreCase(selAction.type) || "postback".equalsIgnoreCase(selAction.type)) {
                    String type = "text".equalsIgnoreCase(selAction.type) ? "chat" : selAction.type;
                    JalverexMessage newMessage = new JalverexMessage(selAction.userTitle, true, type, selAction.payload);
                    currentContact.sendMessage(newMessage);
                    // A chat state of false follows the send, marking the user as no longer
                    // typing.
                    currentContact.sendChatState(false);
                }
                if ("web_url".equalsIgnoreCase(selAction.type)) {
                    String payload = selAction.payload;
                    Uri webpage = Uri.parse(payload);
                    Intent intentBrowser = new Intent(Intent.ACTION_VIEW, webpage);
                    // EXTRA_APPLICATION_ID lets the browser reuse one window for links coming from
                    // this app instead of opening a new one for each.
                    intentBrowser.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

                    try {
                        startActivity(intentBrowser);
                    }
                    catch (ActivityNotFoundException e) {
                        JalverexLog.VWLog("cannot open url: " + payload);
                    }
                }
            }
        }
    }

    /**
     * Replaces the header logo with the portrait media bar. The mike and camera buttons are
     * visible and enabled only when the remote side reports the matching capability; the
     * switch-camera button's visibility is set by __setMediaButtonStatus from the local video
     * state.
     */
    private void setupPortraitVideoButtons() {
        if (titleView != null) titleView.setVisibility(View.GONE);
        mediaButtonsContainerPortrait = (LinearLayout)this.findViewById(R.id.mediaButtonsContainerPortrait);
        if (mediaButtonsContainerPortrait != null) {
            mediaButtonsContainerPortrait.setVisibility(View.VISIBLE);

            // With the WebRTC feature off the bar is hidden and the method returns before
            // __setMediaButtonStatus, leaving the title view hidden as well.
            if (!JalverexCore.manager()._isWebRTCFeatureEnabled()) {
                mediaButtonsContainerPortrait.setVisibility(View.GONE);
                return;
            }

            buttonMikePortrait = (Button)mediaButtonsContainerPortrait.findViewById(R.id.buttonMikePortrait);
            if (buttonMikePortrait != null) {
                buttonMikePortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doAudio();
                    }
                });
                buttonMikePortrait.setEnabled(currentContact.canRemoteDoAudio());
                if (currentContact.canRemoteDoAudio()) {
                    buttonMikePortrait.setVisibility(View.VISIBLE);
                }
                else {
                    buttonMikePortrait.setVisibility(View.GONE);
                }
            }

            // Unlike the other buttons, this one is looked up in the whole layout rather than
            // inside the media bar.
            buttonSwitchCameraPortrait = (Button)this.findViewById(R.id.buttonSwitchCameraPortrait);
            if (buttonSwitchCameraPortrait != null) {
                JalverexIconFont.setupButton(buttonSwitchCameraPortrait, 30, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCameraReverse, true, Color.TRANSPARENT);
                buttonSwitchCameraPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JalverexWebRTCManager.manager().switchCamera(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                });
            }

            buttonVideoPortrait = (Button)mediaButtonsContainerPortrait.findViewById(R.id.buttonVideoPortrait);
            if (buttonVideoPortrait != null) {
                buttonVideoPortrait.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doVideo();
                        // __setMediaButtonStatus reads the WebRTC manager's state at the moment it
                        // runs, so the colors show whatever state the manager reports then.
                        __setMediaButtonStatus();
                    }
                });
                if (currentContact.canRemoteDoVideo()) {
                    buttonVideoPortrait.setVisibility(View.VISIBLE);
                }
                else {
                    buttonVideoPortrait.setVisibility(View.GONE);
                }
                buttonVideoPortrait.setEnabled(currentContact.canRemoteDoVideo());
            }
        }
        __setMediaButtonStatus();
    }

    /**
     * Sets up the fullscreen media bar of the landscape video layout: mike and camera buttons
     * follow the remote capabilities, switch-camera follows local video, and the message button is
     * a glyph with an unread badge over it.
     */
    private void setupLandscapeVideoButtons() {
        mediaButtonsContainerLandscape = (LinearLayout)this.findViewById(R.id.mediaButtonsContainerLandscape);
        if (mediaButtonsContainerLandscape != null) {
            buttonMikeLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMikeButton);
            JalverexIconFont.setupButton(buttonMikeLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, JalverexTheme.jalverexRed());
            if (buttonMikeLandscape != null) {
                buttonMikeLandscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doAudio();
                    }
                });
                if (currentContact.canRemoteDoAudio()) {
                    buttonMikeLandscape.setVisibility(View.VISIBLE);
                }
                else {
                    buttonMikeLandscape.setVisibility(View.GONE);
                }
                buttonMikeLandscape.setEnabled(currentContact.canRemoteDoAudio());
            }

            buttonVideoLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenCameraButton);
            JalverexIconFont.setupButton(buttonVideoLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, JalverexTheme.jalverexRed());
            if (buttonVideoLandscape != null) {
                buttonVideoLandscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doVideo();
                    }
                });
                if (currentContact.canRemoteDoVideo()) {
                    buttonVideoLandscape.setVisibility(View.VISIBLE);
                }
                else {
                    buttonVideoLandscape.setVisibility(View.GONE);
                }
                buttonVideoLandscape.setEnabled(currentContact.canRemoteDoVideo());
            }

            buttonSwitchCameraLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenSwitchCameraButton);
            JalverexIconFont.setupButton(buttonSwitchCameraLandscape, 30, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCameraReverse, true, JalverexTheme.jalverexWhiteAlpha(0.5f));
            if (buttonSwitchCameraLandscape != null) {
                buttonSwitchCameraLandscape.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JalverexWebRTCManager.manager().switchCamera(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                });

                if (JalverexWebRTCManager.manager().isLocalVideoEnabled()) {
                    buttonSwitchCameraLandscape.setVisibility(View.VISIBLE);
                }
                else {
                    buttonSwitchCameraLandscape.setVisibility(View.GONE);
                }
                buttonSwitchCameraLandscape.setEnabled(currentContact.canRemoteDoVideo());
            }

            buttonMessageLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMessageButton);
            // The chat-balloon button only carries the badge and does not react to taps.
            buttonMessageLandscape.setClickable(false);
            JalverexIconFont.setupButton(buttonMessageLandscape, BTN_LND_SIZE, JalverexTheme.jalverexRed(), JalverexIconFont.JalverexFontValues.IconChatBaloon, true, JalverexTheme.jalverexWhiteAlpha(0.5f));
            RelativeLayout rl = (RelativeLayout)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMessageButtonContainer);
            if (rl != null) {
                // The badge text and its pulse are set by _setFullscreenMessageBadge.
                messageBadgeLandscape = (TextView)rl.findViewById(R.id.fullscreenMessageTextView);
                messageBadgeLandscape.setGravity(Gravity.CENTER);
                messageBadgeLandscape.setTextSize(14.0f);
                messageBadgeLandscape.setTextColor(Color.WHITE);
            }
        }

        __setMediaButtonStatus();
    }

    /**
     * Toggles video. With a call active it works out new remote and local video flags and asks the
     * contact to change media; with none it starts a WebRTC session and drives the overlay and
     * media UI from the session callbacks.
     */
    private void doVideo() {
        if (JalverexWebRTCManager.manager().isActive()) {
            JalverexWebRTCManager.manager().isUsingFrontCamera();
            boolean bc = JalverexWebRTCManager.manager().isUsingBackCamera();
            // Worked cases for an active call: a video call with remote and local video on gives
            // false/false; remote on and local off gives true/true; remote off gives false/false.
            // An audio-only call gives true/true. The back-camera flag is cleared for video calls.
            boolean remote = false, local = false;

            if (JalverexWebRTCManager.manager().isVideoCall()) {
                bc = false;
                if (JalverexWebRTCManager.manager().isRemoteVideoEnabled()) {
                    if (JalverexWebRTCManager.manager().isLocalVideoEnabled()) {
                        remote = false;
                        local = false;
                    } else {
                        remote = true;
                        local = true;
                    }
                }
            }
            else {
                remote = true;
                local = true;
            }

            // The current local audio flag is passed first, followed by the computed remote,
            // back-camera and local flags.
            if (currentContact != null)
            currentContact.changeMedia(JalverexWebRTCManager.manager().isLocalAudioEnabled(), remote, bc, true, local, false);

        } else {
            if (currentContact != null)
            currentContact._startWebRTC(true, true, false, true, true, new JalverexContact.JalverexMediaCallbacks() {
                @Override
                public void onWaiting() {
                    // While the agent has not answered, the overlay shows the waiting-for-agent
                    // text.
                    showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_waitingagent_message"));
                }

                @Override
                public void onMediaStatusChanged(final JalverexMedia media) {
                    // On a media change the overlay is hidden first; then the media UI is shown
                    // or, when every track is off, torn down.
                    hideLoadingView(new Runnable() {
                        @Override
                        public void run() {
                            if (media.isAllOff()) {
                                hideMediaUI(true);
                            }
                            else showMediaUI(false, true);
                        }
                    });
                }

                @Override
                public void onError(boolean isClientSide, String error) {
                    // Client-side errors show the agent-rejected text and all others a generic
                    // media error; each notice stays for 3000 ms.
                    if (isClientSide) {
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_agentrejected_message"), 3000);
                    }
                    else {
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_error_message"), 3000);
                    }
                }

                @Override
                public void onCapabilities(JalverexCapabilities capabilities) {

                }
            });
        }
    }

    /**
     * With a call active, the contact is asked to change media with every flag false; otherwise an
     * audio session is requested, with the same callback handling as doVideo.
     */
    private void doAudio() {
        if (JalverexWebRTCManager.manager().isActive()) {
            currentContact.changeMedia(false, false, false, false, false, false);
        }
        else {
            currentContact._startWebRTC(true, false, false, true, false, new JalverexContact.JalverexMediaCallbacks() {
                @Override
                public void onWaiting() {
                    showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_waitingagent_message"));
                }

                @Override
                public void onMediaStatusChanged(final JalverexMedia media) {
                    hideLoadingView(new Runnable() {
                        @Override
                        public void run() {
                            if (media.isAllOff()) {
                                hideMediaUI(true);
                            }
                            else showMediaUI(false, true);
                        }
                    });
                }

                @Override
                public void onError(boolean isClientSide, String error) {
                    if (isClientSide) {
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_agentrejected_message"), 3000);
                    }
                    else {
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_error_message"), 3000);
                    }
                }

                @Override
                public void onCapabilities(JalverexCapabilities capabilities) {

                }
            });
        }
    }

    /**
     * Posts the reset to the main thread, so it can be called from callback threads.
     */
    private void resetMediaButtonToolbar() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _resetMediaButtonToolbar();
            }
        });
    }

    /**
     * Restores the idle look: portrait icons take the theme's top-view button color, landscape
     * icons are white, all on a transparent background.
     */
    private void _resetMediaButtonToolbar() {
        int colOn = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);

        if (buttonMikePortrait != null) JalverexIconFont.setupButton(buttonMikePortrait, 20, colOn, JalverexIconFont.JalverexFontValues.IconMike, true, Color.TRANSPARENT);
        if (buttonMikeLandscape != null) JalverexIconFont.setupButton(buttonMikeLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, Color.TRANSPARENT);
        if (buttonVideoPortrait != null) JalverexIconFont.setupButton(buttonVideoPortrait, 20, colOn, JalverexIconFont.JalverexFontValues.IconCamera, true, Color.TRANSPARENT);
        if (buttonVideoLandscape != null) JalverexIconFont.setupButton(buttonVideoLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, Color.TRANSPARENT);
    }

    /**
     * Colors the media buttons from the WebRTC manager's live state. With no call the toolbar is
     * reset and the portrait switch-camera button hidden; during a call mike and camera turn green
     * or red, and the switch-camera buttons appear only with local video. The landscape one
     * becomes INVISIBLE rather than GONE, so it keeps its space in the bar.
     */
    private void __setMediaButtonStatus() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                if (JalverexWebRTCManager.manager().isActive() == false) {
                    resetMediaButtonToolbar();
                    if (buttonSwitchCameraPortrait != null) buttonSwitchCameraPortrait.setVisibility(View.GONE);
                }
                else {
                    setMikeButtonState(JalverexWebRTCManager.manager().isLocalAudioEnabled());
                    setVideoButtonState(JalverexWebRTCManager.manager().isLocalVideoEnabled());
                    if (buttonSwitchCameraPortrait != null)
                        buttonSwitchCameraPortrait.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled() ? View.VISIBLE : View.GONE);
                    if (buttonSwitchCameraLandscape != null)
                        buttonSwitchCameraLandscape.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * White glyph on green when on and red when off, at size 20 in portrait and BTN_LND_SIZE in
     * landscape.
     */
    private void setMikeButtonState(boolean on) {
        if (buttonMikePortrait != null) JalverexIconFont.setupButton(buttonMikePortrait, 20, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, (on ? BTN_MEDIA_ON : BTN_MEDIA_OFF));
        if (buttonMikeLandscape != null) JalverexIconFont.setupButton(buttonMikeLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, (on ? BTN_MEDIA_ON : BTN_MEDIA_OFF));
    }

    private void setVideoButtonState(boolean on) {
        if (buttonVideoPortrait != null) JalverexIconFont.setupButton(buttonVideoPortrait, 20, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, (on ? BTN_MEDIA_ON : BTN_MEDIA_OFF));
        if (buttonVideoLandscape != null) JalverexIconFont.setupButton(buttonVideoLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, (on ? BTN_MEDIA_ON : BTN_MEDIA_OFF));
    }

    /**
     * Binds the shared overlay used for connecting and waiting texts, error notices and the audio
     * banner; it starts hidden and takes its colors from the theme.
     */
    void setupLoadingView() {
        this.loadingView = this.findViewById(R.id.loadingView);
        this.loadingView.setVisibility(View.GONE);
        this.loadingViewText = (TextView)this.findViewById(R.id.loadingText);

        loadingProgressView = (ProgressBar)findViewById(R.id.loadingIndicator);
        // The spinner is tinted with a MULTIPLY color filter; any exception while doing so is
        // printed and the default look kept.
        try {
            Drawable progressDrawable = loadingProgressView.getIndeterminateDrawable();
            progressDrawable.setColorFilter(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingSpinnerColor), PorterDuff.Mode.MULTIPLY);
            loadingProgressView.setIndeterminateDrawable(progressDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.loadingView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingBackgroundColor));
        this.loadingViewText.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingTextColor));

        loadingProgressView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Picks the header content. When WebRTC is enabled and the remote side can do audio or video,
     * the portrait media bar replaces the logo; otherwise the bar is hidden and the logo is either
     * the configured custom image or the bundled drawable tinted with the top-view button color.
     * The onCapabilities callback calls this again once capabilities arrive.
     */
    void setupTitleArea() {
        titleView = (ImageView)this.findViewById(R.id.titleImageView);
        mediaButtonsContainerPortrait = (LinearLayout)this.findViewById(R.id.mediaButtonsContainerPortrait);

        topView = (LinearLayout)this.findViewById(R.id.topView);
        if (topView != null) {
            topView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewBackgroundColor));
        }
        // Measuring here gives topView a measured height, which the video slide animations in
        // _showVideoView and _hideVideoView use.
        topView.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (JalverexCore.manager()._isWebRTCFeatureEnabled() &&
                currentContact != null &&
                currentContact.hasRemoteCapabilities() &&
                (currentContact.canRemoteDoAudio() || currentContact.canRemoteDoVideo())) {
            titleView.setVisibility(View.GONE);
            setupPortraitVideoButtons();
        }
        else {
            mediaButtonsContainerPortrait.setVisibility(View.GONE);
            if (JalverexConfigurationManager.manager()._usesCustomChatViewHeaderImage()) {
                titleView.setImageBitmap(JalverexConfigurationManager.manager()._getChatHeaderCustomImage());
            }
            else {
                int colOn = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);
                Drawable d = JalverexUtils.maskResourceWithColor(R.drawable.vivochalogo, colOn);
                titleView.setImageDrawable(d);
            }

            titleView.setVisibility(View.VISIBLE);
        }

    }

    @SuppressLint("NewApi")
    void setupInputArea() {
        textField = (TextView)this.findViewById(R.id.textField);
        textField.setBackgroundColor(Color.TRANSPARENT);
        textField.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatInputViewTextColor));

        buttonSend = (Button)this.findViewById(R.id.buttonSend);
        buttonAttachment = (Button)this.findViewById(R.id.buttonAttachment);

        inputView = this.findViewById(R.id.inputBox);

        JalverexBaloonDrawable drawable = new JalverexBaloonDrawable(JalverexBaloonDrawable.POSITION_RIGHT, 18, 8);
        drawable.setCornerRadius(14.0f);
        drawable.setPadding(5, 0, 10, 0);
        drawable.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatInputViewBackgroundColor));
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) inputView.setBackground(drawable);
        else inputView.setBackgroundDrawable(drawable);

        GradientDrawable grad = new GradientDrawable();
        grad.setCornerRadius(20.0f);
        grad.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor));
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) buttonSend.setBackground(grad);
        else buttonSend.setBackgroundDrawable(grad);
        // The send label is the paper-plane glyph, a space and the localized send text, drawn with
        // the icon font.
        String btnText = JalverexIconFont.JalverexFontValues.IconPaperPlane + " " + JalverexLocalizationManager.manager().getLocalizedString("button_send");
        buttonSend.setText(btnText);
        JalverexIconFont.setupButton(buttonSend, 16);
        buttonSend.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonTextColor));
        buttonSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Whitespace-only input is ignored and left in the field.
                String mess = textField.getText().toString().trim();
                if (mess.length() == 0) return;

                // One fixed command string is not sent: the reply with SDK version, device model,
                // Android release and API level is added only to the local list.
                if (mess.equalsIgnoreCase("/getvivochaversion")) {
                    mess = "Jalverex Android SDK ";
                    mess += "\nVersion: " + JalverexUtils._getJalverexSDKVersion();
                    mess += "\nModel: " + Build.MODEL;
                    mess += "\nVersion: " + "Android " + Build.VERSION.RELEASE;
                    mess += "\nAPI: " + JalverexUtils.getAndroidVersion();
                    JalverexMessage msg = new JalverexMessage(mess, new Date(), true);
                    addChatObjectToMessagesArray(msg);
                }
                else {
                    sendMessage(mess);
                }
                // The field is cleared after either path.
                textField.setText("");
            }
        });

        // The attachment button starts hidden and appears only when the contact core reports file
        // transfer support; the onCapabilities callback repeats this check.
        if (buttonAttachment != null) {
            JalverexIconFont.setupButton(buttonAttachment, 30, JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonTextColor), JalverexIconFont.JalverexFontValues.IconAttachment, true, JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor));
            buttonAttachment.setVisibility(View.GONE);
            buttonAttachment.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button is registered for a context menu on each tap just before opening
                    // it; onCreateContextMenu fills the menu.
                    registerForContextMenu(buttonAttachment);
                    openContextMenu(buttonAttachment);
                }
            });
            boolean shouldHide = !(JalverexCore.getContact() != null && JalverexCore.getContactCore().canRemoteDoFileTransfer());
            buttonAttachment.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
        }

        setKeyboardListener(new KeyboardVisibilityCallback() {
            @Override
            public void onKeyboardVisibilityChanged(boolean show) {
            }
        });
    }

    /**
     * Minimize and close are transparent text buttons in the top-view button color, wired to
     * onMinimize and onTerminate.
     */
    void setupActionButtons() {
        int colOn = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);
        this.buttonMinimize = (Button)this.findViewById(R.id.buttonMinimize);
        this.buttonMinimize.setBackgroundColor(Color.TRANSPARENT);
        this.buttonMinimize.setTextColor(colOn);
        String btnText = JalverexLocalizationManager.manager().getLocalizedString("button_minimize");
        this.buttonMinimize.setText(btnText);
        this.buttonMinimize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMinimize();
            }
        });
        this.buttonTerminate = (Button)this.findViewById(R.id.buttonTerminate);
        this.buttonTerminate.setBackgroundColor(Color.TRANSPARENT);
        this.buttonTerminate.setTextColor(colOn);
        btnText = JalverexLocalizationManager.manager().getLocalizedString("button_close");
        this.buttonTerminate.setText(btnText);
        this.buttonTerminate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onTerminate();
            }
        });
    }

    /**
     * Sets up the message list: theme background image or transparent, no dividers, keyboard
     * closed on scrolling, and taps on attachments handled by upload status.
     */
    void setupTable() {
        tableView = (JalverexListView)this.findViewById(R.id.tableView);
        BitmapDrawable drawable = JalverexTheme.getMergedTheme().chatBackgroundDrawable;
        if (drawable != null) {
            if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) tableView.setBackground(drawable.getCurrent());
            else tableView.setBackgroundDrawable(drawable.getCurrent());
        }
        else {
            tableView.setBackgroundColor(Color.TRANSPARENT);
        }

        tableView.setDivider(null);
        tableView.setDividerHeight(0);
        tableView.setFocusableInTouchMode(true);
        tableView.requestFocus();
        tableView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Every scroll state change, including the return to idle, calls hideKeyboard,
                // which returns at once when the keyboard is not showing.
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        tableView.setFocusable(true);

        tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps on items that are not attachments do nothing.
                if (dataSource == null) return;
                Object o = dataSource.getItem(i);
                if (o != null && (o instanceof JalverexAttachment)) {
                    final JalverexAttachment attachment = (JalverexAttachment)o;
                    // 2: upload failed, 3: upload complete
                    if (attachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusFailed) {
                        showAlertAttachmentRetry(attachment);
                    } else if (attachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusOK) {
                        // Image attachments open directly; other types ask first through
                        // showAlertOpenAttachment. Attachments still uploading ignore taps.
                        if (attachment.attachmentType == JalverexAttachment.JalverexAttachmentTypeImage) {
                            openAttachment(attachment);
                        } else {
                            showAlertOpenAttachment(attachment);
                        }
                    }
                }
            }
        });

        tableView.scrollToBottom(false);
        // With TRANSCRIPT_MODE_NORMAL the list follows new items only while its last row is
        // already visible, so someone reading older messages is not pulled down.
        tableView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
    }

    /**
     * Opens the attachment URL with ACTION_VIEW. It first looks for an app handling both the URL
     * and the mime type; if none matches, the intent is rebuilt from the URL alone so any handler
     * for that scheme can take it. Attachments without a URL are ignored.
     */
    void openAttachment(JalverexAttachment attachment) {
        String mimeType = attachment.mimeType;

        Intent intent = null;
        PackageManager packageManager = getPackageManager();
        if (attachment.url == null) return;

        intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(attachment.url), mimeType);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null || (list != null && list.size() == 0)) {
            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(attachment.url));
            startActivity(intent);
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Asks before opening a non-image attachment; the negative button only closes the dialog. On
     * API 14 and later it uses the light device-default dialog theme.
     */
    void showAlertOpenAttachment(final JalverexAttachment attachment) {
        AlertDialog.Builder builder;
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_open_alert_title"));
        builder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openAttachment(attachment);
            }
        });

        builder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_no"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setCancelable(false);
        final AlertDialog.Builder finalBuilder = builder;
        // The dialog is shown on the UI thread and kept in currentAlert so it can be dismissed
        // later; neither back nor a tap outside cancels it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentAlert = finalBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Offers to upload a failed attachment again through the contact core, passing the same
     * attachment object; cancelling only closes the dialog.
     */
    void showAlertAttachmentRetry(final JalverexAttachment attachment) {
        AlertDialog.Builder builder;
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_resend_alert_title"));
        builder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_resend_button_title"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (JalverexCore.getContactCore() != null) {
                    JalverexCore.getContactCore().uploadAndSendAttachment(attachment);
                }
            }
        });

        builder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setCancelable(false);
        final AlertDialog.Builder finalBuilder = builder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentAlert = finalBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to the foreground clears the minimizing flag, so a closing keyboard restores
        // the media UI again.
        isMinimizing = false;

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(JalverexBotActionKind.BOT_ACTION_SELECTED_BROADCAST);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                handleBroadcast(action, intent);
            }
        };
        // Registered as not exported, so other apps cannot deliver broadcasts to this receiver.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The receiver is already registered here, so the onPause that follows finish still has
        // one to unregister.
        if (!JalverexCore.manager().isStarted()) {
            finish();
            return;
        }

        // Removing the callbacks owned by this activity first keeps repeated resumes from stacking
        // duplicate listeners.
        currentContact.removeMediaCallbacks(this);
        currentContact.addMediaCallbacks(new JalverexContact.JalverexMediaCallbacks() {
            @Override
            public void onWaiting() {
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_connecting_message"));
            }

            @Override
            public void onMediaStatusChanged(JalverexMedia media) {
                // Every media change syncs the UI with the manager: video or audio UI while a call
                // is active, teardown otherwise.
                if (JalverexWebRTCManager.manager().isActive()) {
                    showMediaUI(true, true);
                }
                else {
                    hideMediaUI(true);
                }
            }

            @Override
            public void onCapabilities(JalverexCapabilities capabilities) {
                // Capabilities that arrive with no call active rebuild the header and the
                // attachment button, since both depend on what the remote side supports.
                if (JalverexWebRTCManager.manager().isActive()) return;
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        setupTitleArea();
                        if (buttonAttachment != null) {
                            boolean shouldHide = !(JalverexCore.getContact() != null && JalverexCore.getContactCore().canRemoteDoFileTransfer());
                            buttonAttachment.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
                        }
                    }
                });

            }

            @Override
            public void onError(boolean isClientSide, String error) {

            }
        }, JalverexChatActivity.this);

        // The media bar is restored only when the remote side supports both audio and video,
        // whereas setupTitleArea needs just one of them; the landscape bar is added only during an
        // active call.
        if (JalverexCore.manager()._isWebRTCFeatureEnabled() && currentContact != null)
            if (currentContact.hasRemoteCapabilities() && currentContact.canRemoteDoAudio() && currentContact.canRemoteDoVideo()) {
                setupPortraitVideoButtons();
                if (isLandscape() && JalverexWebRTCManager.manager().isActive()) {
                    setupLandscapeVideoButtons();
                }
            }

        // A call that outlived the pause is resumed and its UI shown without animation.
        if (JalverexWebRTCManager.manager().isActive()) {
            JalverexWebRTCManager.manager().onResume();
            showMediaUI(true, false);
        }

        if (this.textField != null) {
            // The field is disabled while its watcher is replaced and enabled again afterwards.
            this.textField.setEnabled(false);

            // A watcher that onPause did not remove is replaced, not kept beside the new one.
            if (textWatcher != null) {
                this.textField.removeTextChangedListener(textWatcher);
            }
            textWatcher = new TextWatcher() {
                // Sends typing state only on edges. Deleting down to an empty field sends false; a
                // first character (length becomes 1) sends true. Typing 'hi' sends true on 'h' and
                // nothing on 'i'; deleting both sends false only after the second delete. Pasting
                // several characters into an empty field sends nothing.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int len = textField.length();
                    if (count == 0) {
                        if (len == 0) {
                            currentContact.sendChatState(false);
                        }
                        return;
                    }

                    if (len == 1) {
                        currentContact.sendChatState(true);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {

                }
            };

            this.textField.addTextChangedListener(textWatcher);

            this.textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                }
            });
            this.textField.setEnabled(true);
        }

        return;
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the registration done in every onResume.
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
        // During an active call only the media UI is hidden and the method returns, leaving the
        // media callbacks, the text watcher and the message queue in place.
        if (JalverexWebRTCManager.manager().isActive()) {
            hideMediaUI(false);
            return;
        }
        else {
            if (currentContact != null) currentContact.removeMediaCallbacks(this);
        }

        if (this.textField != null) {
            textField.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
        // Stopping the queue ends background list updates until onStart makes a new one.
        if (this.messageQueue != null) {
            messageQueue.requestStop();
            messageQueue = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still on screen is dismissed, so it does not outlive the activity's window.
        if (currentAlert != null)
            if (currentAlert.isShowing()) {
                currentAlert.dismiss();
            }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!JalverexCore.manager().isStarted()) {
            finish();
            return;
        }

        // The contact is read again on every start; with none, the activity closes.
        currentContact = JalverexCore.getContact();
        if (currentContact == null) {
            finish();
            return;
        }
        // Marks the chat as shown, clears the unread count and pushes the zero to the badge;
        // onStop and hide set isShowingChat back to false.
        currentContact.isShowingChat = true;
        currentContact.unreadMessages = 0;
        JalverexCore.manager().setBadgeValue(currentContact.unreadMessages);

        // The side tab is hidden while the chat is in front, and the contact keeps this activity
        // as its chat view.
        JalverexCore.hideSideTab();
        currentContact.chatActivity = this;

        // Stores that the chat is open; onCreate stores the same flag when it hands over to the
        // launcher activity.
        JalverexConfigurationManager.manager().saveBoolean(true, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);

        currentContact.setConnectionStateCallbacks(new JalverexContact.JalverexContactConnectionStateCallbacks() {
            @Override
            public void onDisconnecting() {
                JalverexLog.VDLog("JalverexChatActivity", "onDisconnecting...");
            }

            @Override
            public void onDisconnected(int code, String reason) {
                JalverexLog.VDLog("JalverexChatActivity", "onDisconnected..." + code + reason);
                // Disconnect codes: 4 shows the chat-cleared alert, 0 shows nothing, and any other
                // code shows the unavailable alert, which offers a reconnect or closing the chat.
                if (code == 4 || code == 0) {
                    if (code == 4) showClearedAlertView();
                    return;
                }

                showUnavailableChatAlertView();
            }

            @Override
            public void onConnectionDidFailAuthentication() {
                JalverexLog.VDLog("JalverexChatActivity", "onConnectionDidFailAuthentication...");
                // An authentication failure is shown with the same chat-cleared alert.
                showClearedAlertView();
            }

            @Override
            public void onConnecting() {
                JalverexLog.VDLog("JalverexChatActivity", "onConnecting...");
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
            }

            @Override
            public void onConnected() {
                JalverexLog.VDLog("JalverexChatActivity", "onConnected...");
            }

            @Override
            public void onAuthenticated() {
                JalverexLog.VDLog("JalverexChatActivity", "onAuthenticated...");
                // Once authenticated, no agent means the waiting text; with an agent the overlay
                // is hidden and then the media UI shown, if a call is active.
                if (currentContact._hasAgent() == false) {
                    showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));
                } else {
                    hideLoadingView(new Runnable() {
                        @Override
                        public void run() {
                            showMediaUI(true, true);
                        }
                    });
                }
            }
        });

        // Each start gets a new queue; one that onPause left running is stopped first.
        if (messageQueue != null) {
            messageQueue.requestStop();
        }
        messageQueue = new JalverexBackgroundQueue("Chat Activity Message Queue");

        // A new list on each start; it is filled only through addChatObjectToMessagesArray.
        this.messages = new ArrayList<JalverexChatObject>();

        // The landscape video layout has no message list: only a counting callback is registered,
        // raising internalUnreadMessages for each new message or attachment and refreshing the
        // badge, and the rest of the setup is skipped.
        if (isLandscape() && JalverexWebRTCManager.manager().isActive() && JalverexWebRTCManager.manager().isVideoCall()) {
            JalverexChatStorageManager.manager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
                @Override
                public void onNewMessage(JalverexMessage message) {
                    if (isLandscape()) internalUnreadMessages++;
                    updateFullscreenMessageBadge();
                }

                @Override
                public void onSendMessage(JalverexMessage message) {

                }

                @Override
                public void onNewPresence(JalverexPresence presence) {

                }

                @Override
                public void onIsTypingEvent(boolean isTyping) {

                }

                @Override
                public void onAttachment(JalverexAttachment attachment) {
                    if (isLandscape()) internalUnreadMessages++;
                    updateFullscreenMessageBadge();
                }
            }, JalverexChatActivity.this);
            return;
        }

        // The adapter is built on the new list before any callback can add to it, and the message
        // callbacks are in place before loadHistory runs.
        this.setupDataSource();

        JalverexChatStorageManager manager = JalverexChatStorageManager.manager();

        setupMessageCallbacks();

        manager.loadHistory(currentContact.contactID);
        JalverexLog.VDLog("Chat", "Messages count: " + this.messages.size());

        // Overlay text follows the connection: connecting while disconnected, unless the agent
        // ended the chat; waiting for an agent when connected and authenticated with none
        // assigned.
        if(currentContact.isConnected() == false) {
            if (currentContact.chatEndedByAgent == false) {
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
            }
        }

        if(currentContact.isConnectedAndAuthenticated()) {
            if(currentContact._hasAgent() == false) {
                JalverexLog.VDLog("Chat", "No agent? " + currentContact + currentContact.getAgent() + currentContact._hasAgent());
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));
            }
        }

        // Input and the minimize button are available only while an agent is assigned.
        if(currentContact._hasAgent()) {
            enableChatArea();
            buttonMinimize.setVisibility(View.VISIBLE);
        } else {
            disableChatArea();
            buttonMinimize.setVisibility(View.INVISIBLE);
        }

        // With no connection object at all the input is disabled and a reconnect starts;
        // onConnecting and onAuthenticated then update the overlay.
        if(currentContact._getCurrentConnection() == null) {
            disableChatArea();
            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
            this.currentContact.reconnect();
        }
    }



    /**
     * After a fullscreen video is hidden in landscape, swaps the video layout back to the chat
     * layout and repeats the setup steps of onCreate and onStart. The new adapter wraps the
     * existing messages list, message callbacks are registered again and history is loaded. In
     * portrait it does nothing.
     */
    void _restoreChatLayoutWhenInLandscape() {
        if (isLandscape()) {
            setContentView(R.layout.jalverex_chat_layout_new);
            setupLoadingView();
            RelativeLayout chatLayout = (RelativeLayout) this.findViewById(R.id.chatLayout);
            if (chatLayout != null)
                if (JalverexTheme.getMergedTheme() != null) {
                    chatLayout.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
                }
            setupTable();
            setupTitleArea();
            setupInputArea();
            setupDataSource();
            setupActionButtons();

            setupMessageCallbacks();
            JalverexChatStorageManager manager = JalverexChatStorageManager.manager();
            manager.loadHistory(currentContact.contactID);
        }
    }

    /**
     * Connects storage events to the list: presences and received or sent messages are appended,
     * typing events toggle the indicator, and attachments update an existing entry or are
     * appended. Registered with this activity as owner and removed in onStop.
     */
    void setupMessageCallbacks() {
        final JalverexChatActivity self = this;
        JalverexChatStorageManager.manager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {

            @Override
            public void onNewPresence(JalverexPresence presence) {
                // Every presence hides the overlay (left as is during an audio call) and is shown
                // in the list.
                hideLoadingView(null);
                self.addChatObjectToMessagesArray(presence);

                // When the agent is gone, a chat-cleared info line follows the presence, input and
                // media buttons are disabled, an active call's UI is hidden and the keyboard
                // closed. When the agent comes online, the minimize button appears and input is
                // enabled.
                if (presence.type == JalverexPresence.GONE) {
                    JalverexChatInfoMessage infoMessage = new JalverexChatInfoMessage(
                            JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"),
                            new Date()
                    );
                    self.addChatObjectToMessagesArray(infoMessage);
                }
                else
                if (presence.type == JalverexPresence.ONLINE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonMinimize.setVisibility(View.VISIBLE);
                        }
                    });
                }

                if (presence.type == JalverexPresence.GONE) {
                    disableChatArea();
                    disableMediaArea();

                    if (JalverexWebRTCManager.manager().isActive()) {
                        hideMediaUI(false);
                    }

                    hideKeyboard();

                } else if (presence.type == JalverexPresence.ONLINE) {
                    enableChatArea();
                }
            }

            @Override
            public void onNewMessage(JalverexMessage message) {
                self.addChatObjectToMessagesArray(message);
            }

            @Override
            public void onIsTypingEvent(boolean isTyping) {
                setTyping(isTyping);
            }

            @Override
            public void onSendMessage(JalverexMessage message) {
                self.addChatObjectToMessagesArray(message);
            }

            @Override
            public void onAttachment(final JalverexAttachment attachment) {

                // The search and update run on messageQueue, the same queue through which every
                // change to messages passes.
                JalverexUtils.dispatch_async(new Runnable() {
                    @Override
                    public void run() {
                        JalverexAttachment currentAttachment = null;
                        // An entry with the same referenceId is updated in place with the new
                        // status, URL, timestamp and file path.
                        for (int i = 0; i < messages.size(); i++) {
                            JalverexChatObject o = messages.get(i);
                            if (o instanceof JalverexAttachment) {
                                JalverexAttachment currentObt = (JalverexAttachment)o;
                                if (currentObt.referenceId.equals(attachment.referenceId)) {
                                    currentAttachment = currentObt;
                                    currentAttachment.attachmentStatus = attachment.attachmentStatus;
                                    currentAttachment.url = attachment.url;
                                    currentAttachment.timestamp = attachment.timestamp;
                                    currentAttachment.filepath = attachment.filepath;
                                    break;
                                }
                            }
                        }

                        // 1: uploading
                        if (currentAttachment != null) {
                            // Any status other than uploading ends here with a redraw, so no
                            // second entry is added for that referenceId.
                            if (attachment.attachmentStatus != JalverexAttachment.JalverexAttachmentStatusUploading) {
                                //remove the pending attachment object, the existing entry was updated in place
                                JalverexChatStorageManager.manager().pendingAttachments.remove(currentAttachment);

                                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadData(false);
                                    }
                                });
                                return;
                            }
                        }

                        // An attachment not yet in the list, or an update still uploading, is
                        // stamped with the current time, which sortMessages then uses to place it.
                        if (attachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusUploading) {
                            attachment.timestamp = new Date();
                        }

                        self.addChatObjectToMessagesArray(attachment);
                    }
                }, messageQueue);
            }
        }, this);
    }

    /**
     * Wraps messages in a new adapter using the chat cell layout and balloon text view, creating
     * the table first if it is missing, then scrolls to the end.
     */
    void setupDataSource() {
        dataSource = new JalverexChatAdapter(
                this,
                R.layout.jalverex_chat_cell,
                R.id.baloonTextView,
                messages
        );

        if (tableView == null) {
            this.setupTable();
        }

        tableView.setAdapter(dataSource);
        tableView.scrollToBottom(false);
    }

    /**
     * The badge exists only in the landscape video layout during a call; the change is posted to
     * the main thread 100 ms after the count rose.
     */
    void updateFullscreenMessageBadge() {
        if (isLandscape() && JalverexWebRTCManager.manager().isActive()) {
            JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
                @Override
                public void run() {
                    _setFullscreenMessageBadge();
                }
            }, 100);

        }
    }

    void _setFullscreenMessageBadge() {
        if (messageBadgeLandscape != null) {
            String text = "";
            // Text examples: 0 unread leaves the badge empty, 7 shows '7', and 100 or more shows
            // '99+'.
            if (this.internalUnreadMessages > 0) {
                text += this.internalUnreadMessages;
                if (this.internalUnreadMessages >= 100) text = "99+";
            }
            messageBadgeLandscape.setText(text);

            // Integer division makes the scale a step: values 0 to 999 give 1, 1000 to 1999 give
            // 2, and 2000 gives 1 again, so the badge shows at double size for the second half of
            // the value range during the 200 ms run.
            ValueAnimator animator = ValueAnimator.ofInt(0, 2000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    Integer scale = 1;
                    if (value <= 1000) {
                        scale += value / 1000;
                    }
                    else {
                        scale = 2 - ((value - 1000) / 1000);
                    }

                    messageBadgeLandscape.setScaleX(scale);
                    messageBadgeLandscape.setScaleY(scale);
                }
            });
            animator.setDuration(200);
            animator.start();
        }

    }

    /**
     * Reads the configuration on each call, so it follows rotations that do not recreate the
     * activity; each call is logged.
     */
    boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        boolean isLand = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        JalverexLog.VDLog("JalverexChatActivity - orientation? (" + orientation + ") - landscape? (" + isLand + ")");
        return isLand;
    }

    void __showAudioUI(final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _showAudioUI(animated);
            }
        });
    }

    /**
     * Hiding the audio banner means hiding the shared overlay at once.
     */
    void __hideAudioUI(final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingView(true, null);
            }
        });
    }

    /**
     * Turns the overlay into a green banner with the audio-in-progress text and no spinner; a
     * hidden overlay appears at full opacity, without a fade. Does nothing before setupLoadingView
     * has run.
     */
    void _showAudioUI(final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingViewText == null) return;

                loadingView.setBackgroundColor(JalverexTheme.jalverexGreen());
                loadingViewText.setTextColor(Color.WHITE);
                loadingProgressView.setVisibility(View.INVISIBLE);
                loadingViewText.setText(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_audioinprogress_message"));

                if (loadingView.getVisibility() == View.GONE) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.setAlpha(1.0f);
                }
            }
        });
    }

    /**
     * With checkActive set it does nothing unless a call is active. A video call hides the audio
     * banner and shows video, an audio call hides video and shows the banner, and any other state
     * hides both; the button colors are then refreshed.
     */
    void showMediaUI(boolean checkActive, boolean animated) {
        if (checkActive) {
            if (JalverexWebRTCManager.manager().isActive() == false) return;
        }

        if (JalverexWebRTCManager.manager().isVideoCall()) {
            __hideAudioUI(false);
            __showVideoView(checkActive, animated);
        }
        else
        if (JalverexWebRTCManager.manager().isAudioCall()) {
            __hideVideoView(false);
            __showAudioUI(animated);
        }
        else {
            __hideVideoView(false);
            __hideAudioUI(false);
        }

        __setMediaButtonStatus();
    }

    /**
     * With no active call, both views and the button colors are reset. During a call only the view
     * matching the call type is hidden, and the buttons keep their live colors.
     */
    void hideMediaUI(boolean animated) {
        if (JalverexWebRTCManager.manager().isActive() == false) {
            __hideVideoView(animated);
            __hideAudioUI(animated);
            resetMediaButtonToolbar();
            return;
        }

        if (JalverexWebRTCManager.manager().isVideoCall()) {
            __hideVideoView(animated);
        }
        else {
            __hideAudioUI(animated);
        }

        __setMediaButtonStatus();
    }

    void __showVideoView(final boolean checkActive, final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _showVideoView(checkActive, animated);
            }
        });
    }

    /**
     * Finds the video container for the given orientation, loading the matching layout when the
     * current one lacks it, and stores its local and remote views. The local preview is drawn
     * round with a white border of 12, and the portrait container takes the chat background color.
     */
    void prepareVideoViews(boolean landscape) {
        RelativeLayout container = (RelativeLayout)this.findViewById((landscape) ? R.id.fullScreenContainer : R.id.portraitContainer);

        //The current layout has no video container: load the matching layout
        if (container == null) {
            // setContentView replaces the whole view tree, so views found earlier belong to the
            // old layout.
            setContentView((landscape) ? R.layout.jalverex_chat_layout_new_videoland : R.layout.jalverex_chat_layout_new);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            container = (RelativeLayout)this.findViewById((landscape) ? R.id.fullScreenContainer : R.id.portraitContainer);
        }

        JalverexVideoView localView = null;
        JalverexVideoView remoteView = null;
        if (container != null) {
            localView = (JalverexVideoView)container.findViewById((landscape) ? R.id.fullscreenLocalView : R.id.portraitLocalView);
            remoteView = (JalverexVideoView)container.findViewById((landscape) ? R.id.fullscreenRemoteView : R.id.portraitRemoteView);
        }

        if (landscape) {
            fullScreenVideoContainerView = container;
            fullscreenLocalView = localView;
            fullscreenLocalView.setRoundShape(true);
            fullscreenLocalView.setBorder(Color.WHITE, 12);
            fullscreenRemoteView = remoteView;
        }
        else {
            portraitVideoContainerView = container;
            portraitVideoContainerView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
            portraitLocalView = localView;
            portraitLocalView.setRoundShape(true);
            portraitLocalView.setBorder(Color.WHITE, 12);
            portraitRemoteView = remoteView;
        }
    }

    /**
     * The local preview for the current orientation is visible only while local video is enabled.
     */
    void _changeLocalViewVisibility() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                if (isLandscape() && fullscreenLocalView != null) {
                    fullscreenLocalView.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled() ? View.VISIBLE : View.GONE);
                }

                if (!isLandscape() && portraitLocalView != null) {
                    portraitLocalView.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Shows the video views once per showing: while isShowingVideo is set, only the local preview
     * visibility is refreshed. Otherwise it loads views for the current orientation, sets up the
     * matching media bar, in portrait slides the container in under the header, and then hands the
     * local and remote views to the WebRTC manager.
     */
    void _showVideoView(final boolean checkActive, final boolean animated) {
        if (checkActive) {
            if (JalverexWebRTCManager.manager().isActive() == false) return;
        }

        JalverexLog.VDLog("_showVideoView");

        if (isShowingVideo) {
            _changeLocalViewVisibility();
            return;
        }

        isShowingVideo = true;
        // The keyboard is closed before the video appears.
        hideKeyboard();

        boolean bLand = isLandscape();
        prepareVideoViews(bLand);

        if (isLandscape()) {
            setupLandscapeVideoButtons();
        }
        else {
            topView = (LinearLayout)findViewById(R.id.topView);
            setupPortraitVideoButtons();

            if (buttonSwitchCameraPortrait != null) {
                buttonSwitchCameraPortrait.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled() ? View.VISIBLE : View.GONE);
                buttonSwitchCameraPortrait.setEnabled(currentContact.canRemoteDoVideo());
                buttonSwitchCameraPortrait.bringToFront();
            }

            // An already visible portrait container returns here, before the views are handed to
            // the WebRTC manager.
            if (portraitVideoContainerView.getVisibility() == View.VISIBLE) return;

            portraitRemoteView.setVisibility(View.VISIBLE);
            portraitLocalView.setVisibility(View.VISIBLE);
            // The header is brought to front, so it stays above the sliding container, which moves
            // by the header's measured height.
            topView.bringToFront();

            if (animated) {
                JalverexUtils.slideDown(portraitVideoContainerView, 100, topView.getMeasuredHeight(), null);
            }
            else {
                // Without animation, any translation left from an earlier slide is reset so the
                // container sits in place.
                if (portraitVideoContainerView.getTranslationY() != 0.0f) portraitVideoContainerView.setTranslationY(0.0f);
                portraitVideoContainerView.setVisibility(View.VISIBLE);
            }
        }

        JalverexWebRTCManager.manager().setLocalView(isLandscape() ? fullscreenLocalView : portraitLocalView);
        JalverexWebRTCManager.manager().setRemoteView(isLandscape() ? fullscreenRemoteView : portraitRemoteView);

        _changeLocalViewVisibility();
    }

    void __hideVideoView(final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _hideVideoView(animated);
            }
        });
    }


    /**
     * Undoes _showVideoView. The portrait container slides up or hides at once, and
     * hidePortraitContainerLastStep detaches and hides its views; the fullscreen container is
     * hidden, its views are detached from the WebRTC manager, and in landscape the chat layout is
     * rebuilt.
     */
    void _hideVideoView(boolean animated) {
        JalverexLog.VDLog("hideVideoView");
        if (isShowingVideo == false) return;

        isShowingVideo = false;
        if (portraitVideoContainerView != null) {
            // An already hidden portrait container returns here, before the fullscreen part is
            // reached.
            if (portraitVideoContainerView.getVisibility() == View.GONE) return;

            topView.bringToFront();
            if (animated) {
                JalverexUtils.slideUp(portraitVideoContainerView, 100, topView.getMeasuredHeight(), new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        hidePortraitContainerLastStep();
                    }
                });
            }
            else {
                hidePortraitContainerLastStep();
            }
        }

        if (fullScreenVideoContainerView != null) {
            fullScreenVideoContainerView.setVisibility(View.GONE);
            if (fullscreenLocalView != null) {
                JalverexWebRTCManager.manager().setLocalView(null);
                fullscreenLocalView.setVisibility(View.GONE);
            }
            if (fullscreenRemoteView != null) {
                JalverexWebRTCManager.manager().setRemoteView(null);
                fullscreenRemoteView.setVisibility(View.GONE);
            }

            _restoreChatLayoutWhenInLandscape();
        }
    }

    /**
     * Last step of hiding portrait video, run directly or when the slide ends: hides the
     * container, detaches both views from the WebRTC manager and scrolls the chat to its last
     * message.
     */
    private void hidePortraitContainerLastStep() {
        if (portraitVideoContainerView != null) {
            portraitVideoContainerView.setVisibility(View.GONE);
        }

        if (portraitLocalView != null) {
            JalverexWebRTCManager.manager().setLocalView(null);
            portraitLocalView.setVisibility(View.GONE);
        }

        if (portraitRemoteView != null) {
            JalverexWebRTCManager.manager().setRemoteView(null);
            portraitRemoteView.setVisibility(View.GONE);
        }

        if (tableView != null) {
            tableView.scrollToBottom(false);
        }

        this.portraitVideoContainerView.requestLayout();
        isShowingVideo = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // Camera and gallery items are in group 0 and cancel in group 1; the item IDs are the
        // ActionAttachment codes.
        menu.setHeaderTitle(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_choice_title"));
        menu.add(0, ActionAttachmentTakePhoto, 0, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_take"));
        menu.add(0, ActionAttachmentGalleryPhoto, 1, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_roll"));
        menu.add(1, ActionAttachmentCancel, 2, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_cancel"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item != null) {
            // Every selected item goes to requestAttachment, which has no case for the cancel
            // code.
            requestAttachment(item.getItemId());
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Clears any earlier attachment file and sets disableBackgroundCheckForAttachment before
     * control passes to the camera or gallery app; sendAttachment clears the flag again. The
     * camera needs camera and storage-write permission, the gallery storage-read permission, and a
     * refusal does nothing.
     */
    void requestAttachment(int code) {
        JalverexChatStorageManager.manager().currentAttachmentFile = null;
        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = true;
        switch(code) {
            case ActionAttachmentTakePhoto: {
                String [] permissions = new String[2];
                permissions[0] = Manifest.permission.CAMERA;
                permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                JalverexCore.manager().requestPermissions(permissions, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
                    @Override
                    public void onSuccess() {
                        requestPhoto();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;
            }

            case ActionAttachmentGalleryPhoto: {
                String [] permissions = new String[1];
                permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                JalverexCore.manager().requestPermissions(permissions, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
                    @Override
                    public void onSuccess() {
                        requestGallery();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;
            }
        }
    }

    /**
     * Saves the bitmap from a camera result's 'data' extra in the media store, named after the
     * last path segment of the vvc_filename extra.
     */
    void savePhotoToGallery(Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.getParcelable("data");
            String fname = data.getStringExtra("vvc_filename");
            fname = fname.substring(fname.lastIndexOf("/") + 1);

            if (imageBitmap != null) {
                MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap, (fname != null) ? fname : JalverexUtils.getRandomUUIDNoDashes(), "");
            }
        }
    }

    void sendAttachment(Intent data) {
        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;
        if (data != null) {
            // A gallery result carries a URI whose path becomes the File; a camera result passes
            // null and uses the file requestPhoto created.
            JalverexChatStorageManager.manager().currentAttachmentFile = getFileFromGalleryUri(getPath(data.getData()));
        }
        // Without a file nothing is sent.
        if (JalverexChatStorageManager.manager().currentAttachmentFile == null) return;
        final JalverexAttachment attachment = new JalverexAttachment();
        // status 1: uploading, type 1: image
        attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusUploading;
        attachment.attachmentType = JalverexAttachment.JalverexAttachmentTypeImage;
        // The mime type is set to image/jpeg whatever file was picked.
        attachment.mimeType = "image/jpeg";
        attachment.filepath = JalverexChatStorageManager.manager().currentAttachmentFile.getAbsolutePath();
        if (data != null) {
            attachment.fileUri = data.getData();
            attachment.filename = JalverexImageUtils.getNameForUri(data.getData());
        }
        // Fallback name: the last segment of the path, so '/a/b/photo.jpg' gives 'photo.jpg'.
        if (attachment.filename == null) {
            attachment.filename = attachment.filepath.substring(attachment.filepath.lastIndexOf("/") + 1);
        }
        // Added to the storage manager's pending list, from which onAttachment removes the
        // matching entry once a status other than uploading arrives; the upload itself runs off
        // the main thread.
        JalverexChatStorageManager.manager().pendingAttachments.add(attachment);

        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                if (JalverexCore.getContactCore() != null) {
                    JalverexCore.getContactCore().uploadAndSendAttachment(attachment);
                }
            }
        });
    }

    /**
     * Returns null for a null path.
     */
    File getFileFromGalleryUri(String path) {
        File tempFile = null;
        if (path != null) {
            tempFile = new File(path);
        }
        return tempFile;
    }

    /**
     * Uses the URI's path component as the file path.
     */
    String getPath(Uri uri) {
        return uri.getPath();
    }

    /**
     * Creates an empty JPEG file in the public Pictures directory and asks a camera app to write
     * the photo there. On API 24 and later the file is shared through a FileProvider URI with read
     * and write grants, since file URIs may not be passed to other apps there; older versions pass
     * the file URI directly. If no camera app, file or provider URI is available, nothing is
     * launched.
     */
    void requestPhoto() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name is 'JPEG_', a yyyyMMdd_HHmmss time stamp and '_'; createTempFile adds a
            // unique part before '.jpg'.
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File image = null;
            try {
                storageDir.mkdir();
                image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
            } catch (Exception ex) {
                image = null;
            }

            JalverexChatStorageManager.manager().currentAttachmentFile = image;

            if (JalverexChatStorageManager.manager().currentAttachmentFile != null) {
                if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.N)) {
                    try {
                        // The authority has to match a FileProvider declared in the manifest with
                        // this prefix followed by the app's bundle name.
                        String authority = "com.jalverex.sdk.provider." + JalverexUtils.applicationBundleName();

                        Uri photoURI = FileProvider.getUriForFile(Jalverex.getContext(),
                                authority,
                                JalverexChatStorageManager.manager().currentAttachmentFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                    catch (Exception e) {
                        return;
                    }
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                else takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(JalverexChatStorageManager.manager().currentAttachmentFile));
                startActivityForResult(takePictureIntent, ActionAttachmentTakePhoto);
            }
        }
    }

    /**
     * Opens any app that can pick an image; with none installed nothing happens.
     */
    void requestGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, ActionAttachmentGalleryPhoto);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera result sends the file prepared in requestPhoto, so its intent data is not
        // needed; a gallery result sends the picked URI. Results other than RESULT_OK send
        // nothing.
        switch(requestCode) {
            case ActionAttachmentTakePhoto:
                if (resultCode == RESULT_OK) {
                    sendAttachment(null);
                }
                break;

            case ActionAttachmentGalleryPhoto:
                if (resultCode == RESULT_OK) {
                    sendAttachment(data);
                }
                break;
        }
    }

    /**
     * Shows or removes the single typing indicator. Each call cancels the pending timeout; a true
     * call adds the indicator and schedules setTyping(false) 10000 ms later, so it disappears 10 s
     * after the last typing event unless a false arrives first.
     */
    void setTyping(boolean flag) {
        if (timerTyping != null) {
            timerTyping.cancel();
            timerTyping = null;
        }

        if(flag) {
            if (this.typingMessage == null) this.typingMessage = new JalverexIsTypingMessage();
            addChatObjectToMessagesArray(this.typingMessage);
        }
        else {
            removeIsTypingObject();
        }

        if (flag) {
            //Remove typing status after the timeout
            timerTyping = new Timer();
            // The timeout runs on the Timer's own thread, and the list change it causes goes
            // through messageQueue.
            timerTyping.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        setTyping(false);
                    }
                },
                    new Date(System.currentTimeMillis() + 10000L)
            );
        }
    }

    /**
     * Releases what onStart set up: the adapter is cleared, the contact no longer sees the chat as
     * shown and loses its connection and media callbacks, the dialog and typing timer are dropped,
     * and message callbacks owned by this activity are removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (dataSource != null) {
            dataSource.clear();
            dataSource = null;
        }

        if(this.currentContact != null) {
            this.currentContact.isShowingChat = false;
            this.currentContact.setConnectionStateCallbacks(null);
            this.currentContact.removeMediaCallbacks(this);
        }

        if(this.currentAlert != null) {
            this.currentAlert.dismiss();
            this.currentAlert = null;
        }

        if(this.timerTyping != null) {
            this.timerTyping.cancel();
            this.timerTyping = null;
        }

        JalverexChatStorageManager manager = JalverexChatStorageManager.manager();
        if(manager != null) {
            manager.unregisterMessageCallbacks(this);
        }
    }

    /**
     * Sorts by timestamp, oldest first. The typing indicator counts as the current time in each
     * comparison, which places it after messages with earlier times. Any exception while sorting,
     * such as one from a null timestamp, is swallowed.
     */
    void sortMessages() {
        try {
            Collections.sort(messages, new Comparator<JalverexChatObject>() {
                public int compare(JalverexChatObject p1, JalverexChatObject p2) {
                    Date d1 = p1.timestamp;
                    Date d2 = p2.timestamp;
                    if(p1 instanceof JalverexIsTypingMessage) d1 = new Date();
                    if(p2 instanceof JalverexIsTypingMessage) d2 = new Date();
                    return d1.compareTo(d2);
                }
            });
        }
        catch (Exception ex) {
        }
    }

    /**
     * While isMinimizing is set, keyboardIsHiding skips showing the media UI; the contact then
     * hides the view with animation.
     */
    void onMinimize() {
        isMinimizing = true;
        this.currentContact.hideView(true);
    }

    /**
     * Connection callbacks are removed before terminate, so no further connection events reach
     * this activity; the queue is stopped before the contact is terminated.
     */
    void onTerminate() {
        this.currentContact.setConnectionStateCallbacks(null);

        if (this.messageQueue != null) {
            messageQueue.requestStop();
            messageQueue = null;
        }

        this.currentContact.terminate(true);
    }

    /**
     * Shows the themed overlay text with its spinner. A hidden overlay fades in from alpha 0 to 1
     * over 200 ms (an animated value of 50 gives alpha 0.5); a visible one only changes its text
     * and colors. Does nothing before setupLoadingView.
     */
    void showLoadingView(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingViewText == null) return;

                loadingViewText.setText(message);
                loadingView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingBackgroundColor));
                loadingViewText.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingTextColor));
                loadingProgressView.setVisibility(View.VISIBLE);

                if (loadingView.getVisibility() == View.GONE) {
                    loadingView.setAlpha(0.0f);
                    loadingView.setVisibility(View.VISIBLE);

                    ValueAnimator anima = ValueAnimator.ofInt(0, 100);
                    anima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            loadingView.setAlpha(value / 100f);
                        }
                    });
                    anima.setDuration(200);
                    anima.start();
                }
            }
        });

    }

    /**
     * The same overlay with the given colors and no spinner, fading in over 400 ms when it was
     * hidden.
     */
    void _showErrorView(final String message, final int background, final int textCol) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingViewText == null) return;

                loadingView.setBackgroundColor(background);
                loadingViewText.setTextColor(textCol);
                loadingProgressView.setVisibility(View.INVISIBLE);
                loadingViewText.setText(message);
                if (loadingView.getVisibility() == View.GONE) {
                    loadingView.setAlpha(0.0f);
                    loadingView.setVisibility(View.VISIBLE);

                    ValueAnimator anima = ValueAnimator.ofInt(0, 100);
                    anima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            loadingView.setAlpha(value / 100f);
                        }
                    });
                    anima.setDuration(400);
                    anima.start();
                }
            }
        });
    }

    /**
     * Shows a red notice and hides it after time ms. A newer notice cancels the older timer, so
     * with two 3000 ms notices in a row the second still gets its full 3000 ms.
     */
    void showErrorView(String message, int time) {
        if (timerErrorMessageView != null) {
            timerErrorMessageView.cancel();
            timerErrorMessageView.purge();
            timerErrorMessageView = null;
        }

        timerErrorMessageView = new Timer();

        _showErrorView(message, JalverexTheme.jalverexRed(), Color.WHITE);
        try {
            // The task runs on the timer thread; hideLoadingView moves the work to the UI thread.
            timerErrorMessageView.schedule(new TimerTask() {
                @Override
                public void run() {
                    hideLoadingView(true, null);
                }
            }, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped unless the keyboard listener has seen the keyboard open; hides the soft input
     * through the content view's window token on the UI thread.
     */
    void hideKeyboard() {
        if (!isShowingKeyboard) return;

        JalverexLog.VDLog("hideKeyboard");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textField != null) {
                    InputMethodManager inp = (InputMethodManager)JalverexChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View view = JalverexChatActivity.this.findViewById(android.R.id.content);
                    if (view != null) {
                        inp.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * Sets chatEnabled at once and enables the text field, send and attachment buttons on the UI
     * thread; the minimize button is not touched.
     */
    void enableChatArea() {
        this.chatEnabled = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textField != null) {
                    textField.setEnabled(true);
                }
                if (buttonSend != null) {
                    buttonSend.setEnabled(true);
                }

                if (buttonAttachment != null) {
                    buttonAttachment.setEnabled(true);
                }
            }
        });
    }

    /**
     * Like enableChatArea in reverse, and it also hides the minimize button; the attachment
     * button's visibility is left as is.
     */
    void disableChatArea() {
        this.chatEnabled = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textField != null) {
                    textField.setEnabled(false);
                }
                if (buttonSend != null) {
                    buttonSend.setEnabled(false);
                }
                if (buttonAttachment != null) {
                    buttonAttachment.setEnabled(false);
                }
                if (buttonMinimize != null) {
                    buttonMinimize.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Disables every media button of both layouts without changing visibility.
     */
    void disableMediaArea() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (buttonMessageLandscape != null) buttonMessageLandscape.setEnabled(false);
                if (buttonVideoLandscape != null) buttonVideoLandscape.setEnabled(false);
                if (buttonVideoPortrait != null) buttonVideoPortrait.setEnabled(false);
                if (buttonMikeLandscape != null) buttonMikeLandscape.setEnabled(false);
                if (buttonMikePortrait != null) buttonMikePortrait.setEnabled(false);
            }
        });
    }

    /**
     * During an audio call the overlay is the audio banner, so it stays visible and the completion
     * runs at once on the calling thread; otherwise the overlay is hidden without animation.
     */
    void hideLoadingView(Runnable completion) {
        if (JalverexWebRTCManager.manager().isAudioCall()) {
            if (completion != null) {
                completion.run();
            }
            return;
        }
        else {
            hideLoadingView(false, completion);
        }
    }

    /**
     * Animated: alpha runs from 1 to 0 over 400 ms, and when the value reaches 0 the overlay is
     * set GONE, its text cleared and the completion run. Not animated: the same happens at once.
     * Either way the completion runs on the UI thread.
     */
    void hideLoadingView(final boolean animated, final Runnable completion) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (animated) {
                    ValueAnimator anima = ValueAnimator.ofInt(100, 0);
                    anima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            float alp = value / 100f;
                            if (loadingView != null) loadingView.setAlpha(alp);
                            if (alp == 0.0f) {
                                if (loadingView != null) {
                                    loadingView.setVisibility(View.GONE);
                                    loadingViewText.setText("");
                                }
                                if (completion != null) {
                                    completion.run();
                                }
                            }
                        }
                    });
                    anima.setDuration(400);
                    anima.start();
                }
                else {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                        loadingViewText.setText("");
                    }
                    if (completion != null) {
                        completion.run();
                    }
                }
            }
        });
    }

    void showClearedAlertView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _showClearedAlertView();
            }
        });
    }

    /**
     * Detects the soft keyboard from the input box's Y position on each global layout. A rise of
     * at least 150 px counts as opening and a drop of at least 150 px as closing; smaller moves
     * are ignored and do not update the stored position. If the box moves from 1800 to 1100, a 700
     * px rise, keyboardIsShowing runs once, and wasOpened stops further rises from firing until a
     * close is seen.
     */
    void setKeyboardListener(final KeyboardVisibilityCallback callback) {
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at 0, so the first layout, with the box at least 150 px down, is seen as a
            // drop; wasOpened is false then, so only the position is recorded.
            private float oldInputY = 0.0f;
            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {
                float newInputY = inputView.getY();
                if (newInputY == oldInputY) return;

                if (newInputY < oldInputY) {
                    //INPUT TEXT FIELD IS GOING TOP (KEYBOARD APPEARING)
                    if ((oldInputY - newInputY) < 150.0f) {
                        JalverexLog.VDLog("OnGlobalLayout, small change, (new<old) less than 150 px - ignoring");
                        return;
                    }

                    if (!wasOpened)
                        keyboardIsShowing();

                    wasOpened = true;
                } else if (newInputY > oldInputY) {
                    //INPUT TEXT FIELD IS GOING BOTTOM (KEYBOARD CLOSING)
                    if ((newInputY - oldInputY) < 150.0f) {
                        JalverexLog.VDLog("OnGlobalLayout, small change, (old<new) less than 150 px - ignoring");
                        return;
                    }

                    if (wasOpened)
                        keyboardIsHiding();
                    wasOpened = false;
                }

                oldInputY = newInputY;
            }
        });
    }

    /**
     * Replaces any open dialog with a non-cancellable chat-cleared notice whose OK terminates the
     * contact.
     */
    void _showClearedAlertView() {
        if(this.currentAlert != null) {
            this.currentAlert.hide();
            this.currentAlert = null;
        }

        AlertDialog.Builder builder;
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"));
        builder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (JalverexCore.getContact() != null) JalverexCore.getContact().terminate();
            }
        });
        builder.setCancelable(false);
        final AlertDialog.Builder finalBuilder = builder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentAlert = finalBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);
            }
        });
    }

    void showUnavailableChatAlertView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _showUnavailableChatAlertView();
            }
        });
    }

    /**
     * Non-cancellable dialog offering a reconnect, or closing the chat: the view is hidden with
     * animation, the contact terminated and the side tab shown again.
     */
    void _showUnavailableChatAlertView() {
        if(this.currentAlert != null) {
            this.currentAlert.hide();
            this.currentAlert = null;
        }

        AlertDialog.Builder builder;
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_message"));
        builder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (JalverexCore.getContact() != null) JalverexCore.getContact().reconnect();
            }
        });

        builder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (JalverexCore.getContact() != null) {
                    JalverexCore.getContact().hideView(true);
                    JalverexCore.getContact().terminate();
                    JalverexCore.showSideTab();
                }
            }
        });

        builder.setCancelable(false);
        final AlertDialog.Builder finalBuilder = builder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentAlert = finalBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Hands the current list to the adapter and scrolls to the last row on the UI thread; either
     * may be null after onStop or hide.
     */
    void reloadData(final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSource != null) {
                    dataSource.setMessages(messages);
                }
                if (tableView != null)
                    tableView.scrollToBottom(animated);
            }
        });
    }

    public void hide(boolean animated) {
        this.hide(animated, null);
    }

    /**
     * Hides the chat: isShowingChat is cleared at once, then on the UI thread the keyboard, dialog
     * and media UI are closed and the adapter and table references dropped. The chat layout
     * animates toward the theme's side-button side before finish, and done is dispatched
     * afterwards, or dispatched alone when there is no chat layout.
     */
    public void hide(final boolean animated, final Runnable done) {

        if(this.currentContact != null) {
            this.currentContact.isShowingChat = false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideKeyboard();

                if(currentAlert != null) {
                    if(currentAlert.isShowing()) currentAlert.dismiss();
                }

                hideMediaUI(false);

                dataSource = null;
                tableView = null;

                View view = findViewById(R.id.chatLayout);
                if(view != null) {
                    if(animated) {
                        JalverexUtils.animate(JalverexTheme.getMergedTheme().sideButtonSide, view, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                                JalverexUtils.dispatch_async(done);
                            }
                        }, true);
                    }
                    else {
                        finish();
                        JalverexUtils.dispatch_async(done);
                    }
                }
                else {
                    JalverexUtils.dispatch_async(done);
                }
            }
        });
    }

    /**
     * Marks the chat as shown and runs the same side animation as hide with its last flag false
     * and nothing to do on completion.
     */
    public void show() {
        this.currentContact.isShowingChat = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.chatLayout);
                JalverexUtils.animate(JalverexTheme.getMergedTheme().sideButtonSide, view, new Runnable() {
                    @Override
                    public void run() {

                    }
                }, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back minimizes only while an agent is assigned; otherwise the press has no effect, since
        // the superclass is not called.
        if (this.currentContact != null)
            if (this.currentContact.currentAgent != null)
                 onMinimize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Attaching or detaching a hardware keyboard scrolls to the last message; an undefined
        // keyboard state does nothing.
        if (tableView == null) return;

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            tableView.scrollToBottom(true);
        }
        else
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            tableView.scrollToBottom(true);
        }
    }

    /**
     * Appends on messageQueue, so list changes happen in order off the main thread, then sorts and
     * reloads on the main thread. A bot message is split into a body message and a content
     * message, each added only when present.
     */
    void addChatObjectToMessagesArray(final JalverexChatObject chatObject) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                JalverexLog.VDLog(TAG, "Adding serial message -> " + chatObject.messageText + " " + chatObject);

                //Remove typing object when adding incoming messages
                if(chatObject instanceof JalverexMessage) {
                    // An incoming message takes the place of the typing indicator; outgoing
                    // messages and the indicator itself leave it in place.
                    if (chatObject != typingMessage && !((JalverexMessage)chatObject).isOutgoing) messages.remove(typingMessage);
                }

                if (chatObject instanceof JalverexBotMessage) {
                    JalverexBotMessage botMessage = (JalverexBotMessage) chatObject;
                    JalverexMessage bodyMessage = botMessage.getMessageForBody();
                    JalverexBotContentMessage contentMessage = botMessage.getMessageForContent();
                    if (bodyMessage != null) {
                        messages.add(bodyMessage);
                    }
                    if (contentMessage != null) {
                        messages.add(contentMessage);
                    }
                } else {
                    messages.add(chatObject);
                }

                sortMessages();

                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData(false);
                    }
                });
            }
        }, messageQueue);
    }

    /**
     * Removes the typing indicator through the same queue, then redraws.
     */
    void removeIsTypingObject() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                messages.remove(typingMessage);
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData(false);
                    }
                });
            }
        }, messageQueue);
    }

    /**
     * Marks the message outgoing and sends it; nothing here adds it to the list, which gains sent
     * messages through the onSendMessage callback of setupMessageCallbacks.
     */
    void sendMessage(String text) {
        JalverexLog.VDLog(TAG, "Button Send Pressed -> " + text);

        JalverexMessage message = new JalverexMessage(text, new Date());
        message.isOutgoing = true;
        currentContact.sendMessage(message);
    }

    /**
     * When the keyboard closes, the media UI comes back if a call is active, unless a minimize is
     * in progress.
     */
    private void keyboardIsHiding() {
        isShowingKeyboard = false;
        if (!isMinimizing) {
            showMediaUI(true, true);
            isMinimizing = false;
        }
    }

    /**
     * An opening keyboard hides the video views during a video call; an audio call keeps its
     * banner.
     */
    private void keyboardIsShowing() {
        isShowingKeyboard = true;
        if (JalverexWebRTCManager.manager().isVideoCall()) hideMediaUI(false);
    }
}
