// Stand-in for Google's WebRTC Android library (org.webrtc.AudioSource), not the real library.
package org.webrtc;

/**
 * The microphone source of a local audio track; the stand-in records nothing.
 */
public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
        // Nothing is held; disposing again is harmless.
    }
}
