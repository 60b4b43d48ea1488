// Stand-in for Google's WebRTC Android library (org.webrtc.CameraEnumerator), not the real library.
package org.webrtc;

/**
 * Lists the cameras and makes capturers for them. The stand-in's enumerators name one back and one
 * front camera, in that order.
 */
public interface CameraEnumerator {

    String[] getDeviceNames();

    default boolean isFrontFacing(String deviceName) {
        String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                return i == 1;
            }
        }

        throw new IllegalArgumentException("No such camera: " + deviceName);
    }

    default CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName, eventsHandler);
    }
}
