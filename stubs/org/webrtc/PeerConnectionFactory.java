// Stand-in for Google's WebRTC Android library (org.webrtc.PeerConnectionFactory), not the real library.
package org.webrtc;

import android.content.Context;

/**
 * Makes peer connections, sources, tracks and local streams. Needs no Context and no camera: a null capturer
 * gives a VideoSource without a capture format. Using a disposed factory throws; dispose may be called again.
 */
public class PeerConnectionFactory {

    public static class Options {
    }

    private boolean disposed = false;

    /**
     * The stand-in has no native library or audio device to set up; the context may be null.
     */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration) {
        return true;
    }

    public PeerConnectionFactory(Options options) {
    }

    /**
     * There are no hardware codecs to share the EGL contexts with.
     */
    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        checkNotDisposed();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        checkNotDisposed();

        if (observer == null) {
            return null;
        }

        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(CameraVideoCapturer capturer) {
        checkNotDisposed();

        VideoSource source = new VideoSource();

        if (capturer instanceof CameraCapturer) {
            ((CameraCapturer) capturer).setSource(source);
        }

        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id, source);
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public synchronized void dispose() {
        disposed = true;
    }

    private synchronized void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
