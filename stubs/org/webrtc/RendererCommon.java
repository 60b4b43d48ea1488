// Stand-in for Google's WebRTC Android library (org.webrtc.RendererCommon), not the real library.
package org.webrtc;

/**
 * Types shared by video renderers.
 */
public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    private RendererCommon() {
    }
}
