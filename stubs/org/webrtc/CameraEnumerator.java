// Stand-in for Google's WebRTC Android library (org.webrtc.CameraEnumerator), not the real library.
package org.webrtc;

/**
 * Lists the cameras and makes capturers for them.
 */
public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
