// Stand-in for Google's WebRTC Android library (org.webrtc.VideoRenderer, the old renderer API), not the real library.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wraps the Callbacks that frames of a VideoTrack are handed to. A disposed renderer gets no more frames; dispose
 * may be called again.
 */
public class VideoRenderer {

    /**
     * A YUV 4:2:0 frame in three planes (Y, U, V). The stand-in's frames are black.
     */
    public static class I420Frame {

        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public final boolean yuvFrame;
        public int rotationDegree;

        I420Frame(int width, int height, int rotationDegree) {
            int chromaWidth = (width + 1) / 2;
            int chromaHeight = (height + 1) / 2;

            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvFrame = true;
            this.yuvStrides = new int[] { width, chromaWidth, chromaWidth };
            this.yuvPlanes = new ByteBuffer[] {
                    plane(width * height, (byte) 16),
                    plane(chromaWidth * chromaHeight, (byte) 128),
                    plane(chromaWidth * chromaHeight, (byte) 128) };
        }

        private static ByteBuffer plane(int size, byte value) {
            byte[] bytes = new byte[size];
            Arrays.fill(bytes, value);
            return ByteBuffer.wrap(bytes);
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /**
     * A renderer calls this when it is done with a frame; the frame's planes are released.
     */
    public static void renderFrameDone(I420Frame frame) {
        frame.yuvPlanes = null;
    }

    private final Callbacks callbacks;
    private boolean disposed = false;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    void deliver(I420Frame frame) {
        synchronized (this) {
            if (disposed) {
                return;
            }
        }

        callbacks.renderFrame(frame);
    }

    public synchronized void dispose() {
        disposed = true;
    }
}
