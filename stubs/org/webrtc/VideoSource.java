// Stand-in for Google's WebRTC Android library (org.webrtc.VideoSource), not the real library.
package org.webrtc;

/**
 * The source of a local video track. It keeps the format its capturer was last started with, which sizes the
 * frames the track hands to renderers.
 */
public class VideoSource {

    private int width = 0;
    private int height = 0;

    VideoSource() {
    }

    synchronized void setCaptureFormat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    synchronized int frameWidth() {
        return width;
    }

    synchronized int frameHeight() {
        return height;
    }

    public void dispose() {
        // Nothing is held; disposing again is harmless.
    }
}
