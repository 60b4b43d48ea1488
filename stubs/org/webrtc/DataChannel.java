// Stand-in for Google's WebRTC Android library (org.webrtc.DataChannel), not the real library.
package org.webrtc;

/**
 * Only the type: PeerConnection.Observer.onDataChannel names it, and the stand-in never opens data channels.
 */
public class DataChannel {

    private DataChannel() {
    }
}
