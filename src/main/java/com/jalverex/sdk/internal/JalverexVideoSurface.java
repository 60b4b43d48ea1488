/*
 * Texture-view renderer that shows one WebRTC video track at a time and reports when its first
 * frame is drawn. setVideoTrack detaches the previous track and disposes its renderer, then
 * attaches the new track through a renderer created lazily on this view. Each frame then arrives
 * through renderFrame. Destroying the surface detaches the track, leaving no track attached.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.jalverex.sdk.JalverexUtils;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class JalverexVideoSurface extends JalverexTextureViewRenderer implements TextureView.SurfaceTextureListener
{
    private VideoTrack   currentVideoTrack;
    private VideoRenderer videoRenderer;
    /**
     * Reset on every track change so the callback fires again for the new track's first frame.
     */
    private boolean      firstFrameRendered = false;
    private Runnable firstFrameRenderedCallback;

    public JalverexVideoSurface(Context context) {
        super(context);
    }

    public JalverexVideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstFrameRenderedCallback(Runnable firstFrameRenderedCallback) {
        this.firstFrameRenderedCallback = firstFrameRenderedCallback;
    }

    /**
     * Mirrored views use aspect-fit scaling; unmirrored views use balanced scaling.
     */
    public void init(boolean mirror) {
        RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
        boolean mirrorEnabled = false;
        if (mirror) {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
            mirrorEnabled = true;
        }
        setMirror(mirrorEnabled);
        setScalingType(scalingType);
    }

    public boolean setVideoTrack(VideoTrack videoTrack)
    {
        return setVideoTrack(videoTrack, false);
    }

    public boolean setVideoTrack(VideoTrack videoTrack, boolean force)
    {
        // Setting the same track again does nothing and returns false unless force is true; force
        // re-attaches the same track with a fresh renderer.
        if (currentVideoTrack == videoTrack && !force) return false;

        JalverexLog.VDLog("JalverexWebRTC", "setVideoTrack: " + videoTrack + " -> " + this);

        if (currentVideoTrack != null) {
            currentVideoTrack.removeRenderer(getVideoRenderer());
            // The old renderer is disposed and dropped so getVideoRenderer builds a new one for
            // the next track.
            resetVideoRenderer();
        }
        currentVideoTrack = videoTrack;
        firstFrameRendered = false;

        if (currentVideoTrack != null) {
            // A null track leaves the view empty, which is how the surface-destroyed handler
            // detaches it.
            currentVideoTrack.setEnabled(true);
            currentVideoTrack.addRenderer(getVideoRenderer());
        }

        return true;
    }

    public boolean hasVideoTrack()
    {
        return currentVideoTrack != null;
    }

    public boolean hasRenderedFirstFrame() {
        return firstFrameRendered;
    }

    private VideoRenderer getVideoRenderer()
    {
        if (videoRenderer == null) {
            videoRenderer = new VideoRenderer(this); // -> videoSurface.renderFrame(frame);
        }
        return videoRenderer;
    }

    private void resetVideoRenderer()
    {
        if (videoRenderer != null) {
            videoRenderer.dispose();
            videoRenderer = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        setVideoTrack(null);
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame)
    {
        super.renderFrame(frame);

        // Only the first frame after a track change triggers the log and callback; later frames
        // only render.
        if (!firstFrameRendered) {
            firstFrameRendered = true;

            JalverexLog.VDLog("JalverexWebRTC", "firstFrameRendered " + this);

            if( firstFrameRenderedCallback != null ) {
                // Posted through dispatch_on_main_thread_delayed so the callback runs on the main
                // thread rather than on the thread delivering frames.
                JalverexUtils.dispatch_on_main_thread_delayed(firstFrameRenderedCallback, 1);
            }
        }
    }
}
