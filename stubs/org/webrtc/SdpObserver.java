// Stand-in for Google's WebRTC Android library (org.webrtc.SdpObserver), not the real library.
package org.webrtc;

/**
 * Receives the outcome of PeerConnection's createOffer/createAnswer and setLocalDescription/setRemoteDescription.
 */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
