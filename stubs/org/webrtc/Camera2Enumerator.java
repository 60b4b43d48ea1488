// Stand-in for Google's WebRTC Android library (org.webrtc.Camera2Enumerator), not the real library.
package org.webrtc;

import android.content.Context;
import android.os.Build;

/**
 * Names one back ("0") and one front ("1") camera, the ids the camera2 API uses.
 */
public class Camera2Enumerator implements CameraEnumerator {

    private static final String[] DEVICE_NAMES = { "0", "1" };

    /**
     * The camera2 API exists from Lollipop on; the stand-in has no camera to ask about its hardware level, so the
     * context is not needed and may be null.
     */
    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The context may be null: the stand-in does not reach the CameraManager.
     */
    public Camera2Enumerator(Context context) {
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }
}
