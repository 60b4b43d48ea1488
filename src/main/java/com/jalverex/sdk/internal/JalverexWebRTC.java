/*
 * Drives one WebRTC call leg on Android: it builds a PeerConnection from a JSON ICE configuration,
 * assembles a local media stream from microphone and camera tracks, and renders local and remote
 * video into two view slots. transit is the central step: it reads a media state, stops or
 * rebuilds the local stream, attaches it to the peer connection and, when this side started the
 * change, sends an SDP offer through the contact core's protocol requests. Incoming offers go
 * through processOffer, which applies the remote SDP, answers and replies with the local one,
 * while ICE candidates travel over the same protocol channel. The canOffer, isActive,
 * hasNegotiated and stream-attachment flags are shared by these paths and decide whether an offer
 * may be sent. Speakerphone and a proximity screen-off lock follow the media state and
 * wired-headset broadcasts, and stop or clone dispose the native objects in a fixed order, clone
 * then rebuilding a fresh instance that keeps the views.
 */
package com.jalverex.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Class used internally.
 * Handles WebRTC IceCandidates, SDPs, ICE servers, audio and video streams, local & remote video views.
 * Android-only.
 */

public class JalverexWebRTC {

    /**
     * Reduces the SdpObserver results of setLocalDescription and setRemoteDescription to two
     * outcomes, so the offer and answer chains can continue on success or re-enable offering on
     * failure.
     */
    private interface WebRTCSdpSetCallback {
        void onSuccess();
        void onFailure(String failure);
    }

    /**
     * Single local MediaStream holding the audio and video tracks; getLocalStream creates it
     * lazily, and removeStream and clean set it to null so the next use builds a fresh one.
     */
    MediaStream localStream = null;

    /**
     * Created in setServers or, for a clone, in _clone; clean disposes it and sets it to null.
     */
    PeerConnection peerConnection;
    PeerConnectionFactory factory;
    /**
     * ICE servers parsed from the init JSON; clean clears and drops the list.
     */
    ArrayList<PeerConnection.IceServer> iceServers;

    /**
     * Tracks currently sent and received; _updateViews pushes them into the two views, and the
     * observer's video-track callbacks replace the remote one.
     */
    VideoTrack localVideoTrack = null;
    VideoTrack remoteVideoTrack = null;

    /**
     * Sources behind the local tracks; the video source is disposed together with the capturer
     * when stopCapturer disposes, the audio source in clean.
     */
    AudioSource localAudioSource = null;
    VideoSource localVideoSource = null;

    AudioTrack localAudioTrack = null;
    /**
     * Camera capturer; stays null until _setCameraEnabled finds a matching camera, and is set back
     * to null when stopCapturer disposes it.
     */
    private CameraVideoCapturer capturer;

    /**
     * Two render slots, local preview and remote video; setVideoView swaps them and releases the
     * previous view unless told not to.
     */
    JalverexVideoView localVideoView = null;
    JalverexVideoView remoteVideoView = null;
    /**
     * Cached enumerator; every lookup in this class passes force=true and rebuilds it, and clean
     * resets it.
     */
    CameraEnumerator cameraEnumerator = null;
    /**
     * Non-null only while a headset-plug receiver is registered, which keeps enabling and
     * disabling of notifications paired.
     */
    HeadphonesNotificationReceiver headphonesNotificationReceiver = null;

    /**
     * Set by setServers and _clone; while false, transit only runs its callback.
     */
    boolean didInit = false;

    /**
     * Session id from the top-level "id" key of the init JSON; it goes with every offer and every
     * local ICE candidate request.
     */
    String sessionId = null;
    /**
     * Obtained from the manager when the local stream is built; the track ids are derived from it
     * by suffix.
     */
    String streamId = null;

    /**
     * Whether this side may start an offer; sendOffer clears it before negotiating, enableOffering
     * restores it when a round ends, and maybeSendOffer only offers while it is set.
     */
    boolean canOffer = true;
    /**
     * True from transit until stop or clean; offers, answers, renegotiation and proximity handling
     * are skipped while it is false.
     */
    boolean isActive = false;
    /**
     * Requested camera facing; updated when a capturer is created or a camera switch completes.
     */
    boolean frontCamera = true;
    /**
     * Whether localStream has been added to the peer connection; set by addStream, cleared by
     * removeStream.
     */
    boolean isLocalStreamAttached = false;
    /**
     * Set whenever the local video track is created or removed, so the next transit adds the
     * stream to the peer connection again.
     */
    boolean requestReaddLocalStream = false;

    /**
     * Server-mode instances run transit only for changes that turn media off, munge their offers,
     * and on renegotiation after a completed exchange ask the manager to reInit instead of
     * offering.
     */
    boolean serverMode = false;
    /**
     * Set once a remote answer is applied or a local answer is sent back; only renegotiate reads
     * it.
     */
    boolean hasNegotiated = false;

    /**
     * Latest wired headset state, sampled in enableAudioDeviceNotifications and updated by the
     * plug broadcast; a plugged headset keeps the speakerphone off.
     */
    boolean areHeadphonesConnected = false;

    /**
     * Kept together with pcMediaConstraints so _clone can build an equivalent peer connection on
     * the new instance.
     */
    PeerConnection.RTCConfiguration configuration;
    /**
     * GL context shared by the factory's hardware codecs and every video view; created lazily once
     * per instance and copied by _clone.
     */
    EglBase.Context eglContext = null;
    MediaConstraints pcMediaConstraints;

    public JalverexWebRTC() {
        this(false);
    }

    /**
     * Only records the mode and initialises WebRTC's Android globals; the factory and peer
     * connection are made later, when init reaches setServers.
     */
    public JalverexWebRTC(boolean server) {
        serverMode = server;

        PeerConnectionFactory.initializeAndroidGlobals(JalverexCore.getContext(), true, true, true);
    }


    // region Public methods

    public void init(final JSONObject servers, final @Nullable Runnable done) {

        // Parsing and peer connection creation both happen inside the runnable handed to
        // dispatch_on_main_thread, and done is run at the end of setServers after the peer
        // connection exists.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {

                // The ICE list comes from the "servers" object and the session id from the
                // top-level "id" key of the same JSON.
                setServers(generateIceServerArray(servers), getSessionIdFromJSONConfiguration(servers), done);
            }
        });
    }

    /**
     * Audio is built only after the permission request reports success; on failure no audio track
     * is made and the stream keeps what it had.
     */
    void enableAudio() {

        JalverexCore.manager().requestPermissions(new String[0] , new JalverexPermissionChecker.JalverexPermissionCheckerResult() {

            @Override
            public void onSuccess() {

                _enableAudio();
            }

            @Override
            public void onFailure() {

                // Nothing to do here.
            }
        });
    }

    /**
     * Each call builds a new audio source and track rather than re-enabling an earlier one; the
     * track id is streamId followed by "a0", so a stream id X gives track Xa0.
     */
    void _enableAudio() {

        if (factory == null) {
            JalverexLog.VDLog("JalverexWebRTCMedia", "enableAudio, skipping because factory is null");
            return;
        }

        JalverexLog.VDLog("JalverexWebRTCMedia", "enableAudio");

        localAudioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack(streamId + "a0", localAudioSource);

        // The track joins the stream only if localStream already exists; transit obtains the
        // stream before calling this.
        if (localStream != null && localAudioTrack != null) {
            localStream.addTrack(localAudioTrack);
        }
    }

    /**
     * Only disables the existing track; it stays in the stream, and a later enableAudio creates a
     * new track instead of re-enabling this one.
     */
    void disableAudio() {

        JalverexLog.VDLog("JalverexWebRTCMedia", "disableAudio");

        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);
        }
    }

    /**
     * Public entry that hands the media change to _transitMedia through dispatch_on_main_thread.
     */
    public void transitMedia(final JalverexMedia media, final boolean wasOffered, final Runnable done) {

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
            _transitMedia(media, wasOffered, done);
            }
        });
    }

    /**
     * Chooses how a media change is applied. Normal mode passes every change to transit. In server
     * mode only a change that turns everything or the local side off reaches transit; any other
     * change just runs the callback and, if this side started it (wasOffered false), calls
     * renegotiate.
     */
    public void _transitMedia(JalverexMedia media, boolean wasOffered, @Nullable Runnable runnable) {

        if (serverMode) {
            JalverexLog.VDLog("JalverexWebRTC", "transit media... SERVERMODE");

            if (media.isAllOff() || media.isLocalOff()) {
                transit(media, wasOffered, runnable);
            } else {
                if (runnable != null) {
                    runnable.run();
                }

                if (!wasOffered) {
                    renegotiate();
                }
            }
        } else {
            JalverexLog.VDLog("JalverexWebRTC", "transit media... NORMAL MODE");
            transit(media, wasOffered, runnable);
        }
    }

    /**
     * Applies a media state to this connection. The order matters: flags and audio routing first,
     * then a possible full stop, then a rebuilt stream on upgrade, then the tracks, then attaching
     * the stream, and only then the offer, so the offer describes the final track set.
     */
    public void transit(JalverexMedia media, boolean wasOffered, @Nullable Runnable runnable) {

        JalverexLog.VDLog("JalverexWebRTC", "transit media... media:" + media);

        // Before init there is no factory or peer connection, so the change is dropped but the
        // callback still runs so callers are not left waiting.
        if (!didInit) {
            JalverexLog.VDLog("JalverexWebRTC", "transit media... skipping because rtc is not initialized " + media);

            if (runnable != null) {
                runnable.run();
            }

            return;
        }

        // Marked active first so the offer, renegotiation and sensor checks reached later in this
        // call pass.
        isActive = true;

        // An incoming change (wasOffered true) means the remote side is negotiating, so this side
        // must not send its own offer.
        canOffer = !wasOffered;

        // Speaker and proximity read the contact core's current media, not the media argument.
        computeSpeakerStatus();
        computeProximitySensorStatus();

        JalverexLog.VDLog("JalverexWebRTC", "transit media... can offer? " + canOffer);

        // Turning local media off stops the whole instance through the manager, and the callback
        // is handed to the manager's stop instead of running here.
        if (media.isAllOff() || media.isLocalOff()) {
            JalverexLog.VDLog("JalverexWebRTC", "transit media... media all off, shutting down ");
            JalverexWebRTCManager.manager().stop(runnable);
            return;
        }

        // When the last change upgraded the media, the old stream is detached and dropped so
        // getLocalStream builds a new one with a new stream id.
        boolean needToReneg = media.lastChangeWasAnUpgrade();

        if (needToReneg) {
            removeStream(false);
        }

        localStream = getLocalStream();

        // Audio and video follow the requested flags on every transit; video on starts the camera
        // with the last used facing.
        if (media.isLocalAudioEnabled()) {
            enableAudio();
        } else {
            disableAudio();
        }

        if (media.isLocalVideoEnabled()) {
            setCameraEnabled(frontCamera, null);
        } else {
            removeLocalVideoTrack(null);
        }


        // The stream is added when it was never attached or a track change asked for re-adding;
        // addStream also sets canOffer to !wasOffered.
        if (!isLocalStreamAttached || requestReaddLocalStream) {
            addStream(!wasOffered);

            if (requestReaddLocalStream) requestReaddLocalStream = false;
        }

        JalverexLog.VDLog("JalverexWebRTC", "transit media... trying to send offer " + media);

        // Only the side that started the change offers; the receiving side waits for the remote
        // offer.
        if (!wasOffered) {
            maybeSendOffer();
        }

        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Speakerphone is on when any video is flowing and no wired headset is plugged: remote video
     * on, local video off and no headset gives true, the same with a headset gives false.
     * Audio-only calls stay off the speaker.
     */
    void computeSpeakerStatus() {

        boolean isRemoteVideo = isRemoteVideoEnabled();
        boolean isLocalVideo = isLocalVideoEnabled();
        boolean areHeadphones = areHeadphonesConnected;
        boolean shouldSpeak = (isRemoteVideo || isLocalVideo) && !areHeadphones;

        JalverexLog.VDLog("computeSpeakerStatus r:" + isRemoteVideo + " l:" + isLocalVideo + " h:" + areHeadphones + " res:" + shouldSpeak);

        setSpeaker(shouldSpeak);
    }

    /**
     * On API 23 and above it scans all audio devices and stops at the first wired headphones or
     * wired headset; older versions ask AudioManager.isWiredHeadsetOn. Only wired devices count,
     * and a null AudioManager yields false.
     */
    boolean areHeadphonesPluggedIn() {

        boolean hasHeadphones = false;

        AudioManager audioManager = getAudioService();

        if (audioManager != null) {

            if (Build.VERSION.SDK_INT >= 23) {

                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

                for (AudioDeviceInfo dev : devices) {
                    JalverexLog.VDLog("areHeadphonesPluggedIn dev:" + dev.getType());

                    if (dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || dev.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        hasHeadphones = true;
                        break;
                    }
                }
            }
            else {
                hasHeadphones = audioManager.isWiredHeadsetOn();
            }
        }

        JalverexLog.VDLog("areHeadphonesPluggedIn res:" + hasHeadphones);
        return hasHeadphones;
    }

    /**
     * The proximity sensor runs only for audio-only calls. With no audio or video on either side,
     * or with any video, it is stopped; for example local audio on and both videos off starts it.
     */
    void computeProximitySensorStatus() {

        boolean isRemoteVideo = isRemoteVideoEnabled();
        boolean isLocalVideo = isLocalVideoEnabled();
        boolean isRemoteAudio = isRemoteAudioEnabled();
        boolean isLocalAudio = isLocalAudioEnabled();

        boolean isAvStopped = !isRemoteVideo && !isRemoteAudio && !isLocalVideo && !isLocalAudio;

        if (isAvStopped) {
            _stopProximitySensor();
            return;
        }

        boolean isAudioOnly = !isRemoteVideo && !isLocalVideo;

        if (isAudioOnly) {
            _startProximitySensor();
        } else {
            _stopProximitySensor();
        }
    }

    /**
     * Sensor state shared by start and stop; a non-null proximitySensor means a listener is
     * registered, and mScreenLock holds the latest screen-off wake lock.
     */
    Sensor proximitySensor = null;
    SensorEventListener sensorEventListener = null;
    PowerManager.WakeLock mScreenLock = null;

    /**
     * Registers one proximity listener. It returns early if one is already registered, if the call
     * is not active, or below Lollipop; on a device without a proximity sensor nothing is
     * registered and the field stays null.
     */
    void _startProximitySensor() {

        if (proximitySensor != null) {
            return;
        }

        if (!isActive) {
            return;
        }

        if (JalverexUtils.isApiLevelLowerThan(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }

        final Context context = JalverexCore.getContext();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (proximitySensor != null) {

            // A reading counts as near when it is below the sensor's maximum range: with a maximum
            // of 5, a reading of 0 is near and 5 is far. Near takes a proximity screen-off wake
            // lock, far releases it.
            sensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {

                    if (event.values == null || event.values.length <= 0) return;

                    if (proximitySensor != null && event.values[0] < proximitySensor.getMaximumRange()) {

                        // A held lock is released before a new one is created, so repeated near
                        // readings do not stack locks.
                        if (mScreenLock != null && mScreenLock.isHeld()) {
                            mScreenLock.release();
                        }

                        // If the call ended while the sensor was still registered, the listener
                        // unregisters itself instead of turning the screen off.
                        if (!isActive) {
                            _stopProximitySensor();
                            return;
                        }

                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                        try {
                            mScreenLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "JalverexWebRTCScreenOffLock:");
                        } catch (Exception e) {
                        }

                        if (mScreenLock != null && !mScreenLock.isHeld()) {
                            mScreenLock.acquire();
                        }

                    } else {

                        if (mScreenLock != null && mScreenLock.isHeld()) {
                            mScreenLock.release();
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            // Readings arrive at the SENSOR_DELAY_UI rate until _stopProximitySensor unregisters
            // the listener.
            sensorManager.registerListener(sensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Mirrors _startProximitySensor: the same API-level guard, and nothing to do when no sensor
     * was registered.
     */
    void _stopProximitySensor() {

        if (JalverexUtils.isApiLevelLowerThan(Build.VERSION_CODES.LOLLIPOP)) {
            return;
        }

        if (proximitySensor == null) return;

        SensorManager sensorManager = (SensorManager) JalverexCore.getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(sensorEventListener, proximitySensor);

        // A lock taken while the sensor read near would keep the screen off.
        if (mScreenLock != null && mScreenLock.isHeld()) {
            mScreenLock.release();
        }

        // Clearing both fields lets a later _startProximitySensor register again.
        sensorEventListener = null;
        proximitySensor = null;
    }

    /**
     * Both helpers release the previous view of the same kind and schedule a view refresh
     * afterwards.
     */
    public void setLocalVideoView(JalverexVideoView view) {
        setVideoView(view, true, true);
    }

    public void setRemoteVideoView(JalverexVideoView view) {
        setVideoView(view, false, true);
    }

    public void setVideoView(JalverexVideoView view, boolean isLocal, boolean releasePreviousView) {

        setVideoView(view, isLocal, releasePreviousView, true);
    }

    /**
     * @param updateViews Only set this parameter to false if you have another view to set (e.g. like when setting
     *                    an ending view while creating a new video view). Otherwise you need to call updateViews() yourself.
     */
    public void setVideoView(JalverexVideoView jalverexVideoView, boolean isLocal, boolean releasePreviousView, boolean updateViews) {

        JalverexLog.VDLog("JalverexWebRTC", "Setting video view ("+jalverexVideoView+") - local: " + isLocal + " releasePreviousView: "+releasePreviousView+" updateViews: "+updateViews);

        // Releasing the previous view of the same kind, unless the caller keeps it
        if (releasePreviousView) {
            releaseVideoView(isLocal ? localVideoView : remoteVideoView);
        }

        // Initialize the new view
        if (jalverexVideoView != null) {
            // Each new view is initialised with the instance's shared EGL context, created on
            // first use.
            jalverexVideoView.setIsLocalView(isLocal);
            jalverexVideoView.init(getEglContext(), null);
        }

        // The field is set even when the view is null, which is how clean and _clone empty the
        // slots.
        if (isLocal) localVideoView = jalverexVideoView; else remoteVideoView = jalverexVideoView;

        if (updateViews) {
            updateViews();
        }
    }
    // endregion

    // region Internal private methods

    private void releaseVideoView(JalverexVideoView video) {

        // Detaching the track first stops frames reaching the view before its renderer is
        // released.
        if (video != null) {
            video.setVideoTrack(null); // be sure to unsubscribe from the old track
            video.release();
        }
    }

    /**
     * Lazy, so one EglBase serves the factory's hardware codecs and all views of this instance.
     */
    private EglBase.Context getEglContext() {

        if (eglContext == null) {
            EglBase eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();
        }

        return eglContext;
    }

    /**
     * Prefers the Camera2 API when the device supports it and falls back to Camera1; force
     * rebuilds the enumerator even if one is cached.
     */
    private CameraEnumerator getCameraEnumerator(boolean force) {

        if (cameraEnumerator == null || force) {

            Context context = JalverexCore.getContext();

            if (Camera2Enumerator.isSupported(context)) {
                cameraEnumerator = new Camera2Enumerator(context);
            } else {
                cameraEnumerator = new Camera1Enumerator(false);
            }
        }

        return cameraEnumerator;
    }

    private void resetCameraEnumerator() {

        cameraEnumerator = null;
    }

    /**
     * Camera changes run through dispatch_on_main_thread; completion runs when the new capturer is
     * set up or a switch finished or failed.
     */
    void setCameraEnabled(final boolean front,
                          @Nullable Runnable completion) {

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _setCameraEnabled(front, completion);
            }
        });
    }

    /**
     * Two paths: with a capturer and a different facing it switches in place and keeps the same
     * track; otherwise it tears down any existing track and capturer and builds capturer, source,
     * track and stream membership anew.
     */
    void _setCameraEnabled(final boolean front,
                           @Nullable final Runnable completion) {

        JalverexLog.VDLog("JalverexWebRTCMedia", "setCameraEnabled " + frontCamera + " -> " + front);

        if (capturer != null && frontCamera != front) {
            JalverexLog.VDLog("JalverexWebRTCMedia", "setCameraEnabled switching camera");

            capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {

                    JalverexLog.VDLog("JalverexWebRTCMedia", "Camera switch done");

                    // The facing reported by the switch is stored rather than the requested one,
                    // so frontCamera matches the actual camera.
                    frontCamera = isFrontCamera;

                    if (completion != null) {
                        completion.run();
                    }
                }

                @Override
                public void onCameraSwitchError(String s) {

                    JalverexLog.VELog("JalverexWebRTCMedia", "Camera switch error: " + s);

                    // A failed switch still runs completion so callers are not left waiting;
                    // frontCamera keeps its old value.
                    if (completion != null) {
                        completion.run();
                    }
                }
            });

        } else {

            // Already capturing with that facing: the old track and capturer go before new ones
            // are made.
            if (capturer != null) {
                removeLocalVideoTrack(null);
            }

            String current = null;

            // force=true re-queries the camera list, so cameras that appeared or vanished since
            // the last call are seen.
            CameraEnumerator enumerator = getCameraEnumerator(true);

            // Picks the first device whose facing matches the requested one. If none matches,
            // capturer keeps its previous value.
            for (String camera : enumerator.getDeviceNames()) {
                if (front == enumerator.isFrontFacing(camera)) {
                    current = camera;
                    break;
                }
            }

            if (current != null) {
                capturer = capturerForCamera(current, null);
                frontCamera = front;
            }

            JalverexLog.VDLog("JalverexWebRTCMedia", "setCameraEnabled creating video source");
            // The video source wraps the capturer; startCapturer(false) runs inline because this
            // code already runs inside the dispatched runnable.
            localVideoSource = factory.createVideoSource(capturer);
            startCapturer(false);

            // Video track id is streamId followed by "v0", parallel to the audio track's "a0".
            localVideoTrack = factory.createVideoTrack(streamId + "v0", localVideoSource);
            JalverexLog.VDLog("JalverexWebRTCMedia", "this.localVideoTrack created");

            // The track goes straight into localStream, which transit has already obtained through
            // getLocalStream before enabling video.
            localStream.addTrack(localVideoTrack);
            JalverexLog.VDLog("JalverexWebRTCMedia", "this.localVideoTrack added to stream");

            // The stream's track set changed, so the next transit adds it to the peer connection
            // again.
            requestReaddLocalStream = true;

            updateViews();

            if (completion != null) {
                completion.run();
            }
        }
    }

    /**
     * A stream id is requested from the manager only when a new stream is built, so it stays the
     * same for that stream's life.
     */
    private MediaStream getLocalStream() {

        if (localStream == null) {

            streamId = JalverexWebRTCManager.manager().getValidStreamId();
            localStream = factory.createLocalMediaStream(streamId);
        }

        return localStream;
    }

    private void startCapturer(boolean sync) {
        startCapturer(sync, null);
    }

    /**
     * sync=true hands the start to dispatch_on_main_thread, sync=false starts inline on the
     * calling thread; completion runs after startCapture was called.
     */
    private void startCapturer(boolean sync, @Nullable final Runnable completion) {

        if (sync) {
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    _startCapturer(completion);
                }
            });
        } else {
            _startCapturer(completion);
        }
    }

    private void _startCapturer(@Nullable Runnable completion) {

        if (capturer != null) {
            JalverexLog.VDLog("JalverexWebRTCMedia", "startCapturer");
            // Capture is requested at 1280x720 and 30 frames per second; without a capturer only
            // completion runs.
            capturer.startCapture(1280, 720, 30);
        }

        if (completion != null) {
            completion.run();
        }
    }

    /**
     * dispose=false only pauses capture, as onPause does, so onResume can restart the same
     * capturer; dispose=true also frees the capturer and the video source and nulls both.
     */
    private void stopCapturer(boolean dispose, @Nullable Runnable completion) {

        JalverexLog.VDLog("JalverexWebRTCMedia", "stopping capturer dispose?" + dispose);

        if (capturer != null) {

            try {
                JalverexLog.VDLog("JalverexWebRTCMedia", "stopping capturer - CALLING STOP - dispose?" + dispose);
                capturer.stopCapture();

                if (dispose) {

                    capturer.dispose();
                    capturer = null;

                    if (localVideoSource != null) {
                        localVideoSource.dispose();
                        localVideoSource = null;
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {

                // completion runs in finally, so it fires even when stopCapture is interrupted.
                if (completion != null) {
                    completion.run();
                }
            }

        } else {

            if (completion != null) {
                completion.run();
            }
        }
    }

    /**
     * Returns null for a null camera name; otherwise a freshly built enumerator creates the
     * capturer with the optional events handler.
     */
    private CameraVideoCapturer capturerForCamera(String camera,
                                                  CameraVideoCapturer.CameraEventsHandler listener) {

        CameraVideoCapturer videoCapturer = null;

        if (camera == null) return videoCapturer;

        CameraEnumerator enumerator = getCameraEnumerator(true);
        videoCapturer = enumerator.createCapturer(camera, listener);

        return videoCapturer;
    }

    /**
     * Fully removes local video: the track leaves the stream and is disposed, the local view is
     * detached, and the capturer and video source are disposed.
     */
    private void removeLocalVideoTrack(@Nullable Runnable runnable) {

        JalverexLog.VDLog("JalverexWebRTCMedia", "removeLocalVideoTrack");

        if (localVideoTrack != null) {

            if (localStream != null) {
                localStream.removeTrack(localVideoTrack);
            }

            localVideoTrack.dispose();
            localVideoTrack = null;

            if (localVideoView != null) {
                localVideoView.setVideoTrack(null);
            }
        }

        stopCapturer(true, null);

        // Set even when there was no track, so the next transit adds the stream to the peer
        // connection again.
        requestReaddLocalStream = true;
    }

    /**
     * Toggles the facing. With no capturer there is nothing to switch, so completion runs at once
     * and is cleared to keep it from running twice; setCameraEnabled then starts the camera with
     * the opposite facing.
     */
    public void switchCamera(@Nullable Runnable completion) {

        if (capturer == null && completion != null) {
            completion.run();
            completion = null;
        }

        setCameraEnabled(!frontCamera, completion);
    }

    /**
     * Reports front only while local video is on in the current media, because frontCamera keeps
     * its value after video is turned off.
     */
    public boolean isUsingFrontCamera() {

        return isLocalVideoEnabled() && frontCamera;
    }

    /**
     * Besides attaching, it overwrites canOffer with the given value; transit passes !wasOffered.
     * Without a peer connection nothing is attached and isLocalStreamAttached stays as it was.
     */
    public void addStream(boolean offered) {

        canOffer = offered;

        if (peerConnection != null) {
            isLocalStreamAttached = true;
            JalverexLog.VDLog("JalverexWebRTC", "addStream - (" + localStream + ") peerconnection.addStream... " + this);
            peerConnection.addStream(localStream);

            JalverexLog.VDLog("JalverexWebRTC", "addStream - peerconnection.addStream done");
        }
    }

    /**
     * Detaches localStream and drops the reference so the next getLocalStream creates a new
     * stream; canOffer is overwritten as in addStream, and transit passes false.
     */
    public void removeStream(boolean offered) {

        canOffer = offered;

        if (localStream != null) {

            peerConnection.removeStream(localStream);
            isLocalStreamAttached = false;
            localStream = null;
        }
    }

    /**
     * Builds or rebuilds the connection. A null list returns without running completion. An
     * existing peer connection is cleaned first, which also disposes the factory, so a new factory
     * is created below.
     */
    private void setServers(ArrayList<PeerConnection.IceServer> servers, String sessionId, @Nullable final Runnable completion) {

        if (servers == null) return;

        if (peerConnection != null) {

            clean(null);
        }

        if (factory == null) {

            factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
            // Encoder and decoder hardware acceleration share the instance's EGL context.
            factory.setVideoHwAccelerationOptions(getEglContext(), getEglContext());
        }
        
        didInit = true;

        this.sessionId = sessionId;
        
        JalverexLog.VDLog("JalverexWebRTC", "WebRTC ID: " + this.sessionId);

        this.iceServers = servers;

        JalverexLog.VDLog("JalverexWebRTC", "Creating Peer Connection, id:" + this.sessionId);

        // The RTC configuration is built from the ICE servers alone.
        configuration = new PeerConnection.RTCConfiguration(this.iceServers);

        // Uses the offer constraints, so audio is requested and video only when either side has
        // video.
        this.peerConnection = this.createPeerConnection(this, this.configuration, this.getOfferMediaConstraint(), this.createObserver());

        // Samples the headset state and starts listening for plug events; clean stops listening.
        enableAudioDeviceNotifications();

        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Only renegotiation, remote video track changes and local ICE candidates are acted on; the
     * other callbacks log or do nothing.
     */
    private PeerConnection.Observer createObserver() {

        JalverexLog.VDLog("JalverexWebRTC", "Creating peerconnection observer for " + this);

        return new PeerConnection.Observer() {

            @Override
            public void onDataChannel(DataChannel dataChannel) {

            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {

            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            }

            // Forwarded to renegotiate, which ignores it while inactive.
            @Override
            public void onRenegotiationNeeded() {
                renegotiate();
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {

            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

            }

            @Override
            public void onAudioTrackAdded(AudioTrack audioTrack, MediaStream mediaStream) {

            }

            @Override
            public void onVideoTrackAdded(VideoTrack videoTrack, MediaStream mediaStream) {

                JalverexLog.VDLog("JalverexWebRTC", "(" + JalverexWebRTC.this + ")onVideoTrackAdded: " + videoTrack);

                // The remote track is stored, then a scheduled refresh pushes it into the remote
                // view.
                remoteVideoTrack = videoTrack;

                JalverexWebRTC.this.updateViews();
            }

            @Override
            public void onAudioTrackRemoved(AudioTrack audioTrack, MediaStream mediaStream) {

            }

            @Override
            public void onVideoTrackRemoved(VideoTrack videoTrack, MediaStream mediaStream) {

                JalverexLog.VDLog("JalverexWebRTC", "onVideoTrackRemoved");
                remoteVideoTrack = null;

                JalverexWebRTC.this.updateViews();
            }

            @Override
            public void onRemoveStream(MediaStream videoStream) {

                JalverexLog.VDLog("JalverexWebRTC", "onRemoveStream");

            }

            @Override
            public void onIceCandidate(final IceCandidate candidate) {

                // Each local candidate is sent as its own protocol request with a new random id
                // and the session id, without a response callback.
                JSONObject candidatePayload = JalverexWebRTCManager.jsonObjectFromIceCandidate(candidate, true);

                JalverexProtocolRequest cRequest = JalverexProtocolRequest.request(JalverexUtils.getRandomUUID(), getSessionId(), candidatePayload);
                JalverexCore.getContactCore().sendProtocolRequest(cRequest, null);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {

                JalverexLog.VDLog("JalverexWebRTC", "onAddStream " + mediaStream);
            }
        };
    }

    /**
     * A server-mode instance that already negotiated and may offer asks the manager to reInit;
     * every other case goes to maybeSendOffer, which still checks isActive and canOffer.
     */
    private void renegotiate() {

        if (!isActive) {
            return;
        }

        JalverexLog.VDLog("JalverexWebRTC", "Peerconnection observer - onRenegotiationNeeded " + this);

        if (serverMode && canOffer && hasNegotiated) {
            JalverexLog.VDLog("JalverexWebRTC", "onRenegotiationNeeded - can offer - serverMode");
            JalverexWebRTCManager.manager().reInit();

        } else {
            maybeSendOffer();
        }
    }

    /**
     * Sends an offer only when active and canOffer is set; otherwise it only logs.
     */
    private void maybeSendOffer() {

        JalverexLog.VDLog("JalverexWebRTC", "maybeSendOffer");

        if (!isActive) {
            JalverexLog.VDLog("JalverexWebRTC", "skipping cause not active - maybeSendOffer");
            return;
        }

        if (canOffer) {

            JalverexLog.VDLog("JalverexWebRTC", "maybeSendOffer - can offer - sendoffer");
            sendOffer();

        } else {
            JalverexLog.VDLog("JalverexWebRTC", "maybeSendOffer - can't offer");
        }

        JalverexLog.VDLog("JalverexWebRTC", "maybeSendOffer - done");
    }

    String getSessionId() {

        return sessionId;
    }

    /**
     * Takes the target instance explicitly so _clone can create the connection for the new
     * instance with that instance's factory. It records config and constraints on the target and
     * returns null when the target has no factory.
     */
    PeerConnection createPeerConnection(JalverexWebRTC _self, PeerConnection.RTCConfiguration config, MediaConstraints mediaConstraints, PeerConnection.Observer observer) {

        JalverexWebRTC strongSelf = _self;

        if (strongSelf.factory == null) {

            return null;
        }

        strongSelf.configuration = config;
        strongSelf.pcMediaConstraints = mediaConstraints;

        return strongSelf.factory.createPeerConnection(config, mediaConstraints, observer);
    }


    /**
     * Pushes the current tracks into both views, passing the reset flags through to each view's
     * setVideoTrack; a null track detaches a view.
     */
    void _updateViews(boolean resetRemote, boolean resetLocal) {

        JalverexLog.VDLog("JalverexWebRTCViews","Updating views...");
        
        if (remoteVideoView != null) {

            JalverexLog.VDLog("JalverexWebRTCViews", "Updating views... remote view with videotrack "+remoteVideoTrack);
            remoteVideoView.setVideoTrack(remoteVideoTrack, resetRemote);
        }

        if (localVideoView != null) {

            JalverexLog.VDLog("JalverexWebRTCViews", "Updating views... local view with videotrack "+localVideoTrack);
            localVideoView.setVideoTrack(localVideoTrack, resetLocal);
        }
    }

    void _updateViews() {
        _updateViews(false, false);
    }

    /**
     * Updates the local and remote views with the current video tracks on the main thread.
     */
    void updateViews() {
        
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _updateViews();
            }
        });
    }

    /**
     * The four media queries read the contact core's current media and return false when the
     * contact core or its media is null.
     */
    boolean isLocalVideoEnabled() {

        boolean res = false;

        JalverexContactCore cc = JalverexCore.getContactCore();

        if (cc != null) {

            JalverexMedia media = cc.getMedia();

            if (media != null) {

                res = media.isLocalVideoEnabled();
            }
        }

        return res;
    }

    boolean isLocalAudioEnabled() {

        boolean res = false;

        JalverexContactCore cc = JalverexCore.getContactCore();

        if (cc != null) {

            JalverexMedia media = cc.getMedia();

            if (media != null) {

                res = media.isLocalAudioEnabled();
            }
        }

        return res;
    }

    boolean isRemoteAudioEnabled() {

        boolean res = false;

        JalverexContactCore cc = JalverexCore.getContactCore();

        if (cc != null) {

            JalverexMedia media = cc.getMedia();

            if (media != null) {

                res = media.isRemoteAudioEnabled();
            }
        }

        return res;
    }
    
    boolean isRemoteVideoEnabled() {

        boolean res = false;

        JalverexContactCore cc = JalverexCore.getContactCore();

        if (cc != null) {

            JalverexMedia media = cc.getMedia();

            if (media != null) {

                res = media.isRemoteVideoEnabled();
            }
        }

        return res;
    }

    /**
     * canOffer is cleared before dispatching, so maybeSendOffer calls made in the meantime do not
     * start another offer.
     */
    public void sendOffer() {

        canOffer = false;
        
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
            _sendOffer();
            }
        });
    }

    private void _sendOffer() {

        JalverexLog.VDLog("JalverexWebRTC", "sending offer");

        if (!isActive) {
            return;
        }

        if (peerConnection == null) return ;

        JalverexLog.VDLog("JalverexWebRTC", "sending offer - proceeds..." );

        // Negotiation only starts from STABLE; any other signaling state means an offer or answer
        // is pending, so offering is re-enabled and this attempt is dropped.
        final int STABLE = PeerConnection.SignalingState.STABLE.ordinal();
        final int current = peerConnection.signalingState().ordinal();

        if (current != STABLE) {
            JalverexLog.VDLog("JalverexWebRTC", "Skipping negotiation - already in progress");
            enableOffering();
            return;
        }

        canOffer = false;

        JalverexLog.VDLog("JalverexWebRTC", "sending offer - creating offer..." );
        // Offer chain: create the offer, munge it in server mode, set it locally, send it as a
        // protocol request, then apply the answer from the response as remote description.
        // Failures at creation, local set, the protocol reply and remote set re-enable offering.
        peerConnection.createOffer(new SdpObserver() {

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {

                JalverexLog.VDLog("JalverexWebRTC", "sending offer - creating offer... success");

                // In server mode the manager adjusts the offer from the current media before it is
                // used anywhere.
                if (serverMode) {
                    sessionDescription = JalverexWebRTCManager.mungeOffer(sessionDescription, JalverexCore.getContactCore().getMedia());
                }

                // The JSON is taken from the same, possibly munged, description that is set
                // locally, so what is sent matches the local state.
                final JSONObject dict = JalverexWebRTCManager.jsonObjectFromSDP(sessionDescription, true);

                setLocalDescription(sessionDescription, new WebRTCSdpSetCallback() {

                    @Override
                    public void onSuccess() {

                        JalverexProtocolRequest request = JalverexProtocolRequest.request(JalverexUtils.getRandomUUID(), sessionId, dict);
                        JalverexCore.getContactCore().sendProtocolRequest(request, new JalverexContact.JalverexProtocolCallBack() {

                            @Override
                            public void onProtocolCompleteEvent(JalverexProtocolRequest protocolRequest, JalverexProtocolResponse response) {

                                // A protocol error ends the round without applying any answer.
                                if (response.error != null) {
                                    enableOffering();
                                    return;

                                } else {

                                    // The response payload carries the remote answer in the
                                    // manager's JSON SDP form.
                                    final SessionDescription remoteSdp = JalverexWebRTCManager.sdpFromJSONObject((JSONObject)response.payload);

                                    setRemoteDescription(remoteSdp, new WebRTCSdpSetCallback() {

                                        @Override
                                        public void onSuccess() {

                                            // Marks that a full offer/answer exchange completed,
                                            // which later lets a server-mode renegotiation reInit.
                                            hasNegotiated = true;
                                            enableOffering();
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            enableOffering();
                                        }
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        enableOffering();
                    }
                });
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String s) {

                JalverexLog.VDLog("JalverexWebRTC", "sending offer - creating offer... failed: " + s );
                enableOffering();
            }

            @Override
            public void onSetFailure(String s) {

            }
        }, this.getOfferMediaConstraint());
    }

    /**
     * Audio is always requested; video is requested when either side has video, so local video off
     * and remote video on gives OfferToReceiveVideo "true", both off gives "false". Used for
     * offers, answers and the initial peer connection.
     */
    MediaConstraints getOfferMediaConstraint() {

        MediaConstraints mc = new MediaConstraints();

        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", !wantsToReceiveVideo() ? "false" : "true"));

        return mc;
    }

    private void enableOffering() {

        this.canOffer = true;
    }

    /**
     * Runs setLocalDescription through dispatch_on_main_thread and reports through the callback;
     * if the peer connection is gone by then, neither callback method runs.
     */
    private void setLocalDescription(final SessionDescription sdp, @Nullable final WebRTCSdpSetCallback callback) {

        JalverexLog.VDLog("JalverexWebRTC", "setting local description");

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {

                if (peerConnection != null) {

                    peerConnection.setLocalDescription(new SdpObserver() {

                        @Override
                        public void onSetSuccess() {

                            JalverexLog.VDLog("JalverexWebRTC", "setting local description - done");

                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onSetFailure(String error) {

                            JalverexLog.VDLog("JalverexWebRTC", "setting local description - fail - " + error);
                            JalverexLog.VDLog("JalverexWebRTC", "setting local description - fail - " + sdp);

                            if (callback != null) {
                                callback.onFailure(error);
                            }
                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onCreateFailure(String s) {

                        }
                    }, sdp);
                }
            }
        });
    }

    /**
     * Same shape as setLocalDescription for the remote side; the SDP type and text are logged
     * before dispatch.
     */
    private void setRemoteDescription(final SessionDescription sdp, @Nullable final WebRTCSdpSetCallback callback) {

        JalverexLog.VDLog("JalverexWebRTC", "setting remote description");
        JalverexLog.VDLog("JalverexWebRTC", "remote description (" + sdp.type.canonicalForm() + ") " + sdp.description);

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {

                if (peerConnection != null) {

                    peerConnection.setRemoteDescription(new SdpObserver() {

                        @Override
                        public void onSetSuccess() {

                            JalverexLog.VDLog("JalverexWebRTC", "setting remote description - done");

                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        @Override
                        public void onSetFailure(String error) {

                            JalverexLog.VDLog("JalverexWebRTC", "setting remote description - fail - " + error);

                            if (callback != null) {
                                callback.onFailure(error);
                            }
                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onCreateFailure(String s) {

                        }
                    }, sdp);
                }
            }
        });
    }


    /**
     * Incoming offers are handled inside the runnable given to dispatch_on_main_thread.
     */
    public void processOffer(JalverexProtocolRequest req) {

        final JalverexProtocolRequest request = req;
        
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
            _processOffer(request);
            }
        });
    }

    /**
     * Answers a remote offer: re-enable offering, check state, apply the remote SDP found under
     * "desc" in the payload, create an answer, set it locally and reply to the request id with it.
     */
    void _processOffer(final JalverexProtocolRequest req) {

        JalverexLog.VDLog("JalverexWebRTC", "processing offer");

        // Offering is re-enabled even if this offer is then rejected or ignored.
        enableOffering();

        if (!isActive) {

            return;
        }

        if (peerConnection == null) return;

        // An offer arriving while this side is mid-negotiation is answered with a "bad_state"
        // error reply instead of being applied.
        if (peerConnection.signalingState() != PeerConnection.SignalingState.STABLE) {
            JalverexCore.getContactCore().sendProtocolResponse(JalverexProtocolResponse.response(req.id, "bad_state", null), null);
            return;
        }

        setRemoteDescription(JalverexWebRTCManager.sdpFromJSONObject(JalverexUtils.getJSONObject((JSONObject) req.payload, "desc")), new WebRTCSdpSetCallback() {

            @Override
            public void onSuccess() {

                createAnswer(new SdpObserver() {

                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                        JalverexLog.VDLog("JalverexWebRTC", "remote description created");

                        final SessionDescription localSdp = sessionDescription;

                        setLocalDescription(localSdp, new WebRTCSdpSetCallback() {

                            @Override
                            public void onSuccess() {

                                // The answer goes back as the response to the original request id,
                                // and hasNegotiated is set after sending.
                                JalverexCore.getContactCore().sendProtocolResponse(JalverexProtocolResponse.response(req.id, null, JalverexWebRTCManager.jsonObjectFromSDP(localSdp, false)));
                                hasNegotiated = true;
                            }

                            @Override
                            public void onFailure(String error) {

                                // A failure to set the answer, like a failure to create it, is
                                // returned as the response error for the same request id.
                                JalverexCore.getContactCore().sendProtocolResponse(JalverexProtocolResponse.response(req.id, error, null));
                            }
                        });
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String error) {

                        JalverexLog.VDLog("JalverexWebRTC", "remote description failed to create - " + error);

                        JalverexCore.getContactCore().sendProtocolResponse(JalverexProtocolResponse.response(req.id, error, null));
                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                });
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Pauses the camera without disposing it, and only when local video is on in the current
     * media.
     */
    public void onPause() {

        JalverexLog.VDLog("JalverexWebRTC onPause");

        if (isLocalVideoEnabled()) {

            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    stopCapturer(false, null);
                }
            });
        }
    }

    /**
     * Restarts the same capturer through dispatch_on_main_thread; the empty completion has no
     * effect.
     */
    public void onResume() {

        JalverexLog.VDLog("JalverexWebRTC onResume");

        if (isLocalVideoEnabled()) {

            startCapturer(true, new Runnable() {

                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Answer constraints match the offer ones, so video is received only if either side has video.
     */
    public void createAnswer(final SdpObserver observer) {

        JalverexLog.VDLog("JalverexWebRTC", "createAnswer");

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {

                if (peerConnection != null) {
                    peerConnection.createAnswer(observer, getOfferMediaConstraint());
                }
            }
        });
    }

    /**
     * True when local or remote video is on; without a contact core it is false.
     */
    boolean wantsToReceiveVideo() {

        boolean wants = false;

        JalverexContactCore cc = JalverexCore.getContactCore();

        if (cc != null) {

            JalverexMedia media = cc.getMedia();

            wants = (media.isLocalVideoEnabled() || media.isRemoteVideoEnabled());
        }

        return wants;
    }

    AudioManager getAudioService() {

        return (AudioManager) JalverexCore.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Without an AudioManager the routing is left unchanged.
     */
    void setSpeaker(boolean enabled) {

        AudioManager am = getAudioService();

        if (am != null) {
            am.setSpeakerphoneOn(enabled);
        }
    }

    /**
     * Remote candidates are added in the dispatched runnable and dropped if the peer connection no
     * longer exists.
     */
    public void setNewIceCandidate(final IceCandidate candidate) {
        
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                if (JalverexWebRTC.this.peerConnection != null) {
                    JalverexWebRTC.this.peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * A stop on an inactive instance only runs done. Otherwise isActive is cleared at once, so
     * offer paths and near readings already see it as inactive, and the teardown runs dispatched.
     */
    public void stop(@Nullable final Runnable done) {

        if (!isActive) {
            if (done != null) {
                done.run();
            }

            return;
        }

        isActive = false;

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                clean(done);
            }
        });
    }

    private void clean(@Nullable Runnable runnable) {

        clean(this, true, runnable);
    }

    /**
     * Tears down in dependency order: tracks leave the stream, the stream leaves the peer
     * connection and is disposed, then tracks, views, audio source and capturer are freed, and
     * last the peer connection and the factory that created them. wipeViews=false keeps the old
     * views alive so _clone can hand them on.
     */
    private void clean(JalverexWebRTC rtc, boolean wipeViews, @Nullable Runnable done) {

        JalverexLog.VDLog("JalverexWebRTC","stopping webrtc - " + rtc);

        rtc.isActive = false;
        rtc.streamId = null;

        if (rtc.localStream != null) {

            if (rtc.localVideoTrack != null) {
                rtc.localStream.removeTrack(rtc.localVideoTrack);
            }

            if (rtc.localAudioTrack != null) {
                rtc.localStream.removeTrack(rtc.localAudioTrack);
            }

            if (rtc.peerConnection != null) {
                rtc.peerConnection.removeStream(rtc.localStream);
            }

            rtc.localStream.dispose();
            rtc.localStream = null;
        }

        if (rtc.localVideoTrack != null) {
            rtc.localVideoTrack.dispose();
            rtc.localVideoTrack = null;
        }

        if (rtc.localAudioTrack != null) {
            rtc.localAudioTrack.dispose();
            rtc.localAudioTrack = null;
        }

        if (rtc.remoteVideoTrack != null) {
            rtc.remoteVideoTrack.dispose();
            rtc.remoteVideoTrack = null;
        }

        // Both view slots are emptied and only the second call schedules a refresh; with wipeViews
        // false the views are detached from this instance but not released.
        JalverexWebRTC.this.setVideoView(null, true, wipeViews, false);
        JalverexWebRTC.this.setVideoView(null, false, wipeViews, true);

        if (rtc.localAudioSource != null) {
            rtc.localAudioSource.dispose();
            rtc.localAudioSource = null;
        }

        rtc.stopCapturer(true, null);

        if (rtc.peerConnection != null) {
            rtc.peerConnection.dispose();
            rtc.peerConnection = null;
        }

        if (rtc.factory != null) {
            rtc.factory.dispose();
            rtc.factory = null;
        }

        rtc.resetCameraEnumerator();

        if (rtc.iceServers != null) {
            rtc.iceServers.clear();
            rtc.iceServers = null;
        }

        JalverexLog.VDLog("JalverexWebRTC", "stopping webrtc... (" + rtc + ") done");

        // With isActive false, the speaker still follows the current media, and the proximity
        // sensor cannot start because _startProximitySensor refuses inactive instances; a sensor
        // still registered stops itself on its next near reading.
        rtc.computeSpeakerStatus();
        rtc.computeProximitySensorStatus();

        disableAudioDeviceNotifications();

        if (done != null) {
            done.run();
        }
    }

    /**
     * An existing receiver is unregistered before a new one is made, so at most one stays
     * registered. The headset state is sampled here so speaker decisions are right before any
     * broadcast arrives.
     */
    private void enableAudioDeviceNotifications() {

        final Context context = JalverexCore.getContext();

        JalverexLog.VDLog("enableAudioDeviceNotifications");

        areHeadphonesConnected = areHeadphonesPluggedIn();

        if (context != null) {

            if (headphonesNotificationReceiver != null) disableAudioDeviceNotifications();

            headphonesNotificationReceiver = new HeadphonesNotificationReceiver();
            final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(headphonesNotificationReceiver, filter);
        }
    }

    private void disableAudioDeviceNotifications() {

        final Context context = JalverexCore.getContext();

        JalverexLog.VDLog("disableAudioDeviceNotifications");

        if (context != null && headphonesNotificationReceiver != null) {
            context.unregisterReceiver(headphonesNotificationReceiver);
            headphonesNotificationReceiver = null;
        }
    }
    
    /**
     * Reads the "servers" object: one username and password and a "urls" array, each URL becoming
     * one IceServer with those credentials, so two URLs produce two entries with identical
     * credentials.
     */
    private static ArrayList<PeerConnection.IceServer> generateIceServerArray(JSONObject configuration) {

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

        JSONObject iceServerConfiguration = JalverexUtils.getJSONObject(configuration, "servers");

        String username = JalverexUtils.getJSONString(iceServerConfiguration, "username");
        String password = JalverexUtils.getJSONString(iceServerConfiguration, "password");

        JSONArray urls = JalverexUtils.getJSONArray(iceServerConfiguration, "urls");

        for (int i=0;i<urls.length();i++) {

            String url = (String) JalverexUtils.getObjectFromJSONArray(urls, i);
            
            JalverexLog.VDLog("JalverexWebRTC", "ICE: " + username + "@" + url);

            iceServers.add(new PeerConnection.IceServer(url, username, password));
        }
        
        return iceServers;
    }

    private static String getSessionIdFromJSONConfiguration(JSONObject configuration){
        String sessionId = JalverexUtils.getJSONString(configuration, "id");
        return sessionId;
    }

    /**
     * Replaces this instance by a new one in the given mode; the work runs inside the dispatched
     * runnable and completion receives the new instance.
     */
    public void clone(boolean isServer, @Nullable JalverexWebRTCManager.JalverexWebRTCMakerCallback completion) {

        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {

                _clone(isServer, completion);
            }
        });
    }

    /**
     * Copies configuration, EGL context, constraints, ids, camera facing and headset state to a
     * new instance, tears this one down while keeping its views, then builds a factory and peer
     * connection for the new one and lets transit with the current media rebuild its tracks.
     */
    private void _clone(boolean isServer, @Nullable JalverexWebRTCManager.JalverexWebRTCMakerCallback completion) {

        // Cleared first so this instance stops offering and ignores renegotiation while the clone
        // is prepared.
        isActive = false;

        JalverexWebRTC newRtc = new JalverexWebRTC(isServer);
        newRtc.configuration = configuration;

        JalverexLog.VDLog("JalverexWebRTC", "Cloning... " + this + " ---> " + newRtc);

        newRtc.eglContext = eglContext;
        newRtc.pcMediaConstraints = pcMediaConstraints;
        newRtc.sessionId = sessionId;
        // The clone's localStream starts null, so this copied streamId is replaced when the clone
        // builds its first stream.
        newRtc.streamId = streamId;
        newRtc.frontCamera = frontCamera;
        newRtc.areHeadphonesConnected = areHeadphonesConnected;

        // Keep the current views: clean() below resets this instance's view fields
        final JalverexVideoView localView = localVideoView;
        final JalverexVideoView remoteView = remoteVideoView;

        JalverexLog.VDLog("JalverexWebRTC", "Cloning... localv " + localVideoView + " ---> " + newRtc.localVideoView);
        JalverexLog.VDLog("JalverexWebRTC", "Cloning... remotev " + remoteVideoView + " ---> " + newRtc.remoteVideoView);

        final JalverexWebRTC cloned = newRtc;

        clean(this, false, new Runnable() {
            @Override
            public void run() {

                // clean disposed this instance's factory, so the clone gets its own, using the
                // copied EGL context.
                cloned.factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
                cloned.factory.setVideoHwAccelerationOptions(cloned.eglContext, cloned.eglContext);

                // The clone is passed as target, so config and constraints are stored on it rather
                // than on this instance.
                cloned.peerConnection = createPeerConnection(cloned, cloned.configuration, cloned.pcMediaConstraints, cloned.createObserver());

                cloned.canOffer = true;
                cloned.isActive = true;
                cloned.didInit = true;

                cloned.enableAudioDeviceNotifications();

                // The clone's view fields are still null, so setting the saved views releases
                // nothing and initialises them with the shared EGL context.
                cloned.setLocalVideoView(localView);
                cloned.setRemoteVideoView(remoteView);

                JalverexContactCore c = JalverexCore.getContactCore();

                if (c != null) {
                    final JalverexMedia media = c.getMedia();

                    // With wasOffered false, transit attaches the new stream and, unless the media
                    // is off, the clone sends the offer; afterwards completion gets the clone and
                    // the contact core is told about the media status.
                    cloned.transit(media, false, new Runnable() {
                        @Override
                        public void run() {
                            if (completion != null) {
                                completion.onWebRTCCreated(cloned);
                            }

                            c.notifyMediaStatusChanged(media);
                        }
                    });
                } else if (completion != null) {
                    // Without a contact core there is no media to apply, so completion gets null.
                    completion.onWebRTCCreated(null);
                }
            }
        });
    }

    /**
     * Listens for wired headset plug broadcasts and recomputes speaker routing on each one.
     */
    private class HeadphonesNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {

                // The broadcast's "state" extra is 1 when plugged and 0 when unplugged; a missing
                // extra counts as unplugged.
                int state = intent.getIntExtra("state", 0);
                boolean isPlugged = state == 1;

                JalverexLog.VDLog("Headphones event -> is plugged in ? " + isPlugged);

                areHeadphonesConnected = isPlugged;

                computeSpeakerStatus();
            }
        }
    }
}
