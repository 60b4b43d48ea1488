// Stand-in for Google's WebRTC Android library (org.webrtc.AudioTrack), not the real library.
package org.webrtc;

/**
 * A local (from PeerConnectionFactory) or remote (from PeerConnection) audio track. No sound is played or recorded.
 */
public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
