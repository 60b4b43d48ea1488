// Stand-in for Google's WebRTC Android library (org.webrtc.IceCandidate), not the real library.
package org.webrtc;

/**
 * One ICE candidate line and the media section it belongs to.
 */
public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
