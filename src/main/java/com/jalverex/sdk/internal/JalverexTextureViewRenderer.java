package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.jalverex.sdk.JalverexUtils;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

import java.nio.ByteBuffer;

/**
 * A TextureView that video frames are handed to. Each frame is shown as a plain filled rectangle in
 * the color of the frame's centre pixel, sized by the scaling type and the frame's aspect ratio, on a
 * black surface. Between init and release it reports the first frame and every resolution change to
 * the RendererEvents, as a WebRTC renderer does; outside that span frames are dropped.
 */
public class JalverexTextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener, VideoRenderer.Callbacks {

    // How much of the frame stays visible for each scaling type: all of it when fitting, the
    // view's share when filling, and at least 56.25% when balanced.
    private static final float BALANCED_VISIBLE_FRACTION = 0.5625f;

    private final Object frameLock = new Object();
    private final Paint paint = new Paint();

    private boolean initialized = false;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror = false;

    private boolean surfaceAvailable = false;
    private boolean firstFrameRendered = false;
    private boolean hasFrame = false;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameRotation = 0;
    private int frameColor = Color.BLACK;

    public JalverexTextureViewRenderer(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public JalverexTextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Starts taking frames. A second init starts over: the next frame counts as the first one.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        synchronized (frameLock) {
            initialized = true;
            rendererEvents = events;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    /**
     * Stops taking frames and forgets the events listener; the surface keeps the last frame.
     */
    public void release() {
        synchronized (frameLock) {
            initialized = false;
            rendererEvents = null;
            firstFrameRendered = false;
        }
    }

    public void setMirror(boolean mirror) {
        synchronized (frameLock) {
            this.mirror = mirror;
        }
        // The transform invalidates the view, so it is set on the main thread.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                updateTransform(getWidth(), getHeight());
            }
        });
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        synchronized (frameLock) {
            this.scalingType = (scalingType != null) ? scalingType : RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
            drawLastFrame();
        }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererCommon.RendererEvents events;
        boolean resolutionChanged = false;
        boolean first = false;
        int width;
        int height;
        int rotation;
        synchronized (frameLock) {
            if (!initialized) {
                VideoRenderer.renderFrameDone(frame);
                return;
            }
            events = rendererEvents;
            if (frame.width != frameWidth || frame.height != frameHeight || frame.rotationDegree != frameRotation) {
                frameWidth = frame.width;
                frameHeight = frame.height;
                frameRotation = frame.rotationDegree;
                resolutionChanged = true;
            }
            frameColor = centreColor(frame);
            hasFrame = true;
            VideoRenderer.renderFrameDone(frame);
            drawLastFrame();
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                first = true;
            }
            width = frameWidth;
            height = frameHeight;
            rotation = frameRotation;
        }
        // Reported outside the lock, so a listener may call back into the renderer.
        if (events != null) {
            if (resolutionChanged) events.onFrameResolutionChanged(width, height, rotation);
            if (first) events.onFirstFrameRendered();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        updateTransform(width, height);
        synchronized (frameLock) {
            surfaceAvailable = true;
            drawLastFrame();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTransform(width, height);
        synchronized (frameLock) {
            drawLastFrame();
        }
    }

    /**
     * Returns true so the view releases the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (frameLock) {
            surfaceAvailable = false;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Mirroring flips the content around the vertical centre line.
     */
    private void updateTransform(int width, int height) {
        Matrix matrix = new Matrix();
        if (mirror) {
            matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f);
        }
        setTransform(matrix);
    }

    /**
     * Must hold frameLock. Nothing is drawn before the first frame or without a surface.
     */
    private void drawLastFrame() {
        if (!hasFrame || !surfaceAvailable || !isAvailable()) return;
        Canvas canvas = lockCanvas();
        if (canvas == null) return;
        try {
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
            paint.setColor(frameColor);
            canvas.drawRect(displayRect(canvas.getWidth(), canvas.getHeight()), paint);
        } finally {
            unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The centred rectangle the frame takes in a width x height surface. Example: a 640x480 frame
     * fitted into 1000x500 gives 667x500; filled, it takes the whole surface.
     */
    private Rect displayRect(int width, int height) {
        boolean turned = (frameRotation % 180) != 0;
        int rotatedWidth = turned ? frameHeight : frameWidth;
        int rotatedHeight = turned ? frameWidth : frameHeight;
        float visibleFraction;
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                visibleFraction = 1.0f;
                break;
            case SCALE_ASPECT_FILL:
                visibleFraction = 0.0f;
                break;
            default:
                visibleFraction = BALANCED_VISIBLE_FRACTION;
        }
        int w = width;
        int h = height;
        if (visibleFraction > 0 && rotatedWidth > 0 && rotatedHeight > 0) {
            float aspect = rotatedWidth / (float) rotatedHeight;
            w = Math.min(width, Math.round(height / visibleFraction * aspect));
            h = Math.min(height, Math.round(width / visibleFraction / aspect));
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    /**
     * The frame's centre pixel converted from YUV (BT.601, video range) to RGB. Texture frames and
     * frames without planes give black.
     */
    private static int centreColor(VideoRenderer.I420Frame frame) {
        ByteBuffer[] planes = frame.yuvPlanes;
        int[] strides = frame.yuvStrides;
        if (!frame.yuvFrame || planes == null || strides == null || planes.length < 3 || strides.length < 3
                || frame.width <= 0 || frame.height <= 0) {
            return Color.BLACK;
        }
        int x = frame.width / 2;
        int y = frame.height / 2;
        int yIndex = y * strides[0] + x;
        int cIndex = (y / 2) * strides[1] + (x / 2);
        int vIndex = (y / 2) * strides[2] + (x / 2);
        if (planes[0] == null || planes[1] == null || planes[2] == null
                || yIndex >= planes[0].limit() || cIndex >= planes[1].limit() || vIndex >= planes[2].limit()) {
            return Color.BLACK;
        }
        int c = (planes[0].get(yIndex) & 0xFF) - 16;
        int d = (planes[1].get(cIndex) & 0xFF) - 128;
        int e = (planes[2].get(vIndex) & 0xFF) - 128;
        int r = clamp((298 * c + 409 * e + 128) >> 8);
        int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
        int b = clamp((298 * c + 516 * d + 128) >> 8);
        return Color.rgb(r, g, b);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
