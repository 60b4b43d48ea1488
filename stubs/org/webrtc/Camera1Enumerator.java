// Stand-in for Google's WebRTC Android library (org.webrtc.Camera1Enumerator), not the real library.
package org.webrtc;

/**
 * Names one back and one front camera the way the old camera API enumerator does.
 */
public class Camera1Enumerator implements CameraEnumerator {

    private static final String[] DEVICE_NAMES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270" };

    /**
     * captureToTexture only chooses how the real capturer delivers frames; the stand-in has one way.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }
}
