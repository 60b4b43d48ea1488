/*
 * Wraps a WebRTC video surface, inflated from a layout, with a loading overlay and an optional
 * circular crop. Giving the view a track through setVideoTrack shows a dark overlay with a
 * spinner. The surface's first-rendered-frame callback removes it again, and the isLoading flag
 * keeps the overlay from being added or removed twice. setRoundShape and setBorder build circle
 * paths through onSizeChanged, and dispatchDraw paints the filled border circle and then clips the
 * children to a smaller circle inside it. init releases any earlier renderer before initialising a
 * new one.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

public class JalverexVideoView extends RelativeLayout {
    /**
     * True while the overlay is meant to be attached; showLoading and _hideLoading check it first,
     * so repeated calls do nothing.
     */
    private boolean isLoading = false;
    /**
     * Built once by getProgressBar and reused for every show and hide.
     */
    private RelativeLayout loadingView = null;
    private JalverexVideoSurface mSurface;
    private boolean shouldHaveRoundShape = false;
    private int borderColor = Color.WHITE;
    private Paint borderPaint;
    private int strokeWidth = 0;
    private Path borderPath;
    private Path clippingPath;

    public JalverexVideoView(Context context) {
        super(context);
        initView();
    }

    public JalverexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public JalverexVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflate the view based on the layout and setup the webrtc surface
     */
    private void initView() {
        inflate(getContext(), R.layout.jalverex_video_view, this);
        mSurface = (JalverexVideoSurface) findViewById(R.id.jalverex_view_surface);
        // The overlay comes off as soon as the surface reports its first rendered frame, through
        // _hideLoading directly rather than the main-thread dispatch.
        mSurface.setFirstFrameRenderedCallback(new Runnable() {
            @Override
            public void run() {
                _hideLoading();
            }
        });
    }

    void setIsLocalView(boolean isLocal) {
        if (mSurface != null) {
            mSurface.init(isLocal);
        }
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (mSurface != null) {
            // Releasing first lets init be called again on the same view without the surface
            // keeping its previous renderer setup.
            release();
            JalverexLog.VDLog("JalverexWebRTCViews", "Init surface view " + this);
            mSurface.init(sharedContext, rendererEvents);
        }
    }

    public void release() {
        try{
            if (mSurface != null) {
                JalverexLog.VDLog("JalverexWebRTCViews","release surface view " + this);
                mSurface.release();
            }
        }catch (Exception e){
            // errors on release are ignored
        }
    }


    void setVideoTrack(final VideoTrack videoTrack) {
        setVideoTrack(videoTrack, false);
    }

    void setVideoTrack(final VideoTrack videoTrack, boolean force) {
        JalverexLog.VDLog("JalverexWebRTCViews", "JalverexVideoView (" + this.getId() + ") (force:" + force + ") setVideoTrack " + videoTrack);
        if (mSurface != null) {
            JalverexLog.VDLog("JalverexWebRTCViews", "JalverexVideoView (" + this.getId() + ") (force:" + force + ") setVideoTrack " + videoTrack + " - surface ok");
            // The overlay comes back only when the surface reports the track as taken. Clearing
            // isLoading first lets showLoading's guard pass, so a fresh track shows the spinner
            // until its first frame.
            if (mSurface.setVideoTrack(videoTrack, force)) {
                isLoading = false;
                showLoading();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The surface child follows the container's visibility, so hiding the container also hides
        // its surface.
        if (mSurface != null) {
            mSurface.setVisibility(visibility);
        }
        JalverexLog.VDLog("JalverexWebRTCViews", "JalverexVideoView setVisibility: " + visibility + "   for " + this.getId());
    }

    private RelativeLayout getProgressBar() {
        if (loadingView == null) {
            loadingView = new RelativeLayout(getContext());
            loadingView.setBackgroundColor(Color.DKGRAY);
            ProgressBar pv = new ProgressBar(JalverexCore.getContext());
            pv.setIndeterminate(true);
            Drawable drawLoading = JalverexUtils.getDrawable(getResources(), R.drawable.jalverex_loading_progress);
            if (drawLoading != null) {
                pv.setIndeterminateDrawable(drawLoading);
            }
            // A 60 by 60 spinner in raw pixels, since LayoutParams takes pixels, centred over the
            // dark background.
            LayoutParams pvParam = new LayoutParams(60, 60);
            pvParam.addRule(CENTER_IN_PARENT);
            loadingView.addView(pv, pvParam);
        }
        return loadingView;
    }

    public void showLoading() {
        JalverexLog.VDLog("JalverexWebRTCViews", "showLoading " + this.getId());
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            public void run() {
                // Runs on the main thread, so after a hide only the first queued call adds the
                // overlay.
                if (isLoading) {
                    return;
                }
                isLoading = true;
                JalverexLog.VDLog("JalverexWebRTCViews", "showLoading running");
                RelativeLayout pv = getProgressBar();
                // addView throws if the child already has a parent, so an overlay that is already
                // attached is left as it is.
                if (pv.getParent() == JalverexVideoView.this) {
                    JalverexLog.VDLog("JalverexWebRTCViews", "showLoading running but progress bar is already there");
                    return;
                }
                LayoutParams loadParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                loadParam.addRule(CENTER_IN_PARENT);
                JalverexVideoView.this.addView(pv, loadParam);
                pv.bringToFront();
            }
        });
    }

    public void hideLoading() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _hideLoading();
            }
        });
    }

    /**
     * Unlike hideLoading, this runs on the caller's thread; the first-frame callback calls it
     * directly.
     */
    public void _hideLoading() {
        JalverexLog.VDLog("JalverexWebRTCViews", "hideLoading " + this.getId());
        if (!isLoading) {
            return;
        }
        JalverexLog.VDLog("JalverexWebRTCViews", "hideLoading running " + this.getId());
        isLoading = false;
        RelativeLayout pv = getProgressBar();
        removeView(pv);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (shouldHaveRoundShape) {
            // Paths are rebuilt only when the size differs. setRoundShape and setBorder pass 0 as
            // the old size to force a rebuild, which does nothing while the view is still 0 by 0.
            if (w != oldw || h != oldh) {
                // The clip circle is smaller than the border circle, so the filled border shows as
                // a ring. With w 200, h 100 and strokeWidth 10, the clip radius is min(190, 90) /
                // 2 = 45 and the border radius is 100 / 2 = 50, leaving a 5 pixel ring.
                int radius = (int) (Math.min(w - strokeWidth, h - strokeWidth) / 2);
                clippingPath = new Path();
                clippingPath.addCircle(w / 2, h / 2, radius, Path.Direction.CW);
                borderPath = new Path();
                borderPath.addCircle(w / 2, h / 2, (int) (Math.min(w, h) / 2), Path.Direction.CW);
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int sc = 0;
        if (shouldHaveRoundShape) {
            // save and restoreToCount scope the clip so that it does not carry over into drawing
            // that follows.
            sc = canvas.save();
            if (strokeWidth > 0) {
                // borderPath is drawn filled before the clip, so only its edge outside
                // clippingPath stays visible once the children cover the inside.
                canvas.drawPath(borderPath, borderPaint);
            }
            canvas.clipPath(clippingPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(sc);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public void setRoundShape(boolean val) {
        shouldHaveRoundShape = val;
        if (shouldHaveRoundShape) {
            // A transparent background lets the corners outside the circle show what lies behind.
            setBackgroundColor(Color.TRANSPARENT);
            // Builds the paths for a view already laid out, whose size may not change again.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        } else {
            setBackgroundColor(Color.BLACK);
        }
    }

    public void setBorder(int color, int width) {
        borderColor = color;
        strokeWidth = width;
        borderPaint = new Paint();
        // With FILL style the border is a solid disc behind the children; its visible width comes
        // from the smaller clip radius, not from the stroke width set below.
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(strokeWidth);
        // Rebuilds the paths with the new width for a view already laid out.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        requestLayout();
    }
}
