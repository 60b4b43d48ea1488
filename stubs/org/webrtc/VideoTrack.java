// Stand-in for Google's WebRTC Android library (org.webrtc.VideoTrack), not the real library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A local or remote video track. Each renderer added gets one black I420 frame at once, sized from the source's
 * capture format (640x480 when there is no capture format, as for remote tracks).
 */
public class VideoTrack extends MediaStreamTrack {

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private final VideoSource source;
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        checkNotDisposed();

        synchronized (this) {
            if (!renderers.contains(renderer)) {
                renderers.add(renderer);
            }
        }

        int width = source != null ? source.frameWidth() : 0;
        int height = source != null ? source.frameHeight() : 0;

        if (width <= 0 || height <= 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        }

        renderer.deliver(new VideoRenderer.I420Frame(width, height, 0));
    }

    /**
     * Like the real one, removing a renderer also disposes it; an unknown renderer is ignored.
     */
    public void removeRenderer(VideoRenderer renderer) {
        synchronized (this) {
            if (!renderers.remove(renderer)) {
                return;
            }
        }

        renderer.dispose();
    }

    @Override
    public void dispose() {
        List<VideoRenderer> attached;

        synchronized (this) {
            attached = new ArrayList<>(renderers);
            renderers.clear();
        }

        for (VideoRenderer renderer : attached) {
            renderer.dispose();
        }

        super.dispose();
    }
}
