/*
 * Shows a draggable floating call window over the current activity's content. The public show and
 * hide post to the main thread; _show drops any earlier window, inflates a new one, sizes it from
 * the display metrics, adds it to the activity window, shows either a mic icon or the remote
 * video, then places it centered or at its remembered position. Every placement goes through
 * setCurrentPosition, which clamps the point with fixPosition. Touches on the video container
 * count as a tap when the press lasts under 200 ms and as a drag otherwise. currentPosition,
 * _vWidth, _vHeight and currentOrientation outlive a hide, so the next show can restore or rotate
 * the old position.
 */
package com.jalverex.sdk.internal.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.JalverexVideoView;
import com.jalverex.sdk.internal.JalverexWebRTCManager;

public class JalverexFloatingWidget extends View {
    public JalverexFloatingWidget(Context context) {
        super(context);
    }

    public JalverexFloatingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexFloatingWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * -1 means no show has happened yet, so the first show is never treated as a rotation.
     */
    int currentOrientation = -1;

    LayoutInflater inflater;
    View layoutView;
    RelativeLayout videoContainer;
    JalverexVideoView videoView;
    TextView phoneTextView;
    Rect screenSize;
    Button closeButton;

    /**
     * Top-left corner of the window in pixels; null until the first successful show, after which
     * the window reopens at this point.
     */
    PointF currentPosition;

    /**
     * Offset between the finger and the window's top-left corner, taken on ACTION_DOWN so dragging
     * keeps the grabbed point under the finger.
     */
    float moveStartX = 0.f;
    float moveStartY = 0.f;
    /**
     * Last window size from calculateSize, read by fixPosition and by the rotation math in _show.
     */
    float _vWidth = 0.f;
    float _vHeight = 0.f;

    public void show(final View.OnClickListener listener, final Runnable callback) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _show(listener, callback);
            }
        });

    }
    private void _show(View.OnClickListener listener, Runnable callback) {
        JalverexLog.VDLog("Showing contact widget");

        // Removing the previous window first keeps repeated shows from stacking several windows on
        // the activity.
        this._hide(null);
        this.initWidget();

        Activity onTopActivity = JalverexCore.manager().getCurrentActivity();

        if (null != onTopActivity) {
            final Window frame = onTopActivity.getWindow();

            if ( frame != null ) {
                // Also refreshes screenSize and _vWidth/_vHeight, which the positioning below
                // depends on.
                final Rect size = this.calculateSize(frame);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.width(), size.height());

                layoutView.setLayoutParams(params);
                frame.addContentView(layoutView, layoutView.getLayoutParams());

                if (JalverexWebRTCManager.manager().isAudioCall()) { // mic icon
                    JalverexIconFont.setupTextView(phoneTextView,70, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, 0);
                    phoneTextView.setVisibility(VISIBLE);
                    videoView.setVisibility(INVISIBLE);
                } else {
                    phoneTextView.setVisibility(GONE);
                    if ( videoView != null ) {
                        videoView.setVisibility(VISIBLE);
                        JalverexWebRTCManager.manager().setRemoteView(videoView);
                    }
                }
                videoContainer.setOnClickListener(listener);
                videoContainer.requestLayout();

                // Vertical room excludes the action bar, so centering happens in the space below
                // it.
                final float y = screenSize.height() - JalverexUtils.getActionBarHeight();
                final int x = screenSize.width();

                float xPos = (float)Math.ceil((x - size.width())/2);
                float yPos = (float)Math.ceil((y - size.height())/2);

                int newOrientation = this.getResources().getConfiguration().orientation;
                // A rotation is only detected when an earlier show recorded a different
                // orientation.
                boolean rotate = this.currentOrientation != -1 && this.currentOrientation != newOrientation;

                this.currentOrientation = newOrientation;

                if ( this.currentPosition != null ) {
                    if ( rotate ) {
                        // Keeps the window center's relative place across a rotation. screenSize
                        // already holds the new dimensions, so the old width equals the new
                        // height. E.g. a center x of 540 on a 1080 wide portrait screen gives
                        // 540/1080 = 0.5, and 0.5 × 1920 puts the new center at x 960 in
                        // landscape.
                        float cl_x = (this.currentPosition.x + this._vWidth/2);
                        float cl_y = (this.currentPosition.y + this._vHeight/2);
                        float cl_x_prop = cl_x / screenSize.height();
                        float cl_y_prop = cl_y / screenSize.width();

                        xPos = cl_x_prop * screenSize.width() - this._vWidth/2;
                        yPos = cl_y_prop * screenSize.height() - this._vHeight/2;
                    } else {
                        xPos = this.currentPosition.x;
                        yPos = this.currentPosition.y;
                    }
                }
                this.setCurrentPosition(xPos, yPos);
            }
        }
        // The callback runs even when there is no top activity or window and nothing was shown.
        if (callback != null)
            callback.run();
    }

    /**
     * Detaches and forgets both views, so initWidget must inflate fresh ones on the next show.
     */
    private void _hide(Runnable callback) {
        if( null != videoView) {
            ViewGroup parent = (ViewGroup)videoView.getParent();
            if( null != parent) {
                parent.removeView(videoView);
            }
            videoView = null;
        }
        if( null != layoutView) {
            ViewGroup parent = (ViewGroup)layoutView.getParent();
            if( null != parent) {
                parent.removeView(layoutView);
            }
            layoutView = null;
        }
        if (callback != null)
            callback.run();
    }
    public void hide(final Runnable callback) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _hide(callback);
            }
        });
    }


    Rect calculateSize(Window frame) {
        // If the display metrics cannot be read, screenSize stays empty and the computed width is
        // 0.
        screenSize = new Rect();
        DisplayMetrics metrics = null;

        if (frame != null &&
                frame.getWindowManager() != null &&
                frame.getWindowManager().getDefaultDisplay() != null){
            metrics = new DisplayMetrics();

            frame.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        if( null != metrics) {
            final int screen_width = metrics.widthPixels;
            final int screen_height = metrics.heightPixels;


            screenSize.left = 0;
            screenSize.right = (int)Math.ceil(screen_width);

            screenSize.top = 0;
            screenSize.bottom = (int)Math.ceil(screen_height);
        }

        boolean isLandscape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // The window takes 35% of the screen width in landscape and 65% in portrait, capped at 500
        // on tablets, with height at a 4:3 ratio. E.g. a 1920 wide landscape screen gives
        // ceil(672) = 672 by 504.
        double percentage = isLandscape ? 0.35 : 0.65;
        int width = (int)Math.ceil(screenSize.width() * percentage), height;
        if (JalverexUtils.isTablet()) width = Math.min(width, 500);
        height = (int)Math.ceil(width / 1.3333334f);


        if (JalverexWebRTCManager.manager().isAudioCall()) {
            // Audio calls use a fixed 500 by 500 square for the mic icon whatever the orientation.
            width = height = 500;
        }

        Rect result = new Rect();

        result.top = 0;
        result.left = 0;
        result.right = width;
        result.bottom = height;

        this._vWidth = width;
        this._vHeight = height;

        return result;
    }

    /**
     * Unlike hide(Runnable), this keeps layoutView and videoView and only removes the window from
     * its parent, so isShowing turns false once the removal runs.
     */
    public void hide() {
        if (this.layoutView != null) {
            final ViewGroup parent = (ViewGroup)this.layoutView.getParent();

            if (parent != null ) {
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(layoutView);
                    }
                });
            }
        }
    }

    PointF fixPosition(float x, float y) {
        int margin = 10;
        PointF result = new PointF(0.f, 0.f);
        // Clamps to a 10 px margin from each edge, and keeps the bottom edge above the top bars
        // height too. E.g. on a 1080 wide screen with a 702 wide window, x 5 becomes 10 and x 400
        // becomes 1080 − 702 − 10 = 368.
        float newX = x < margin ? margin : x;
        float newY = y < margin ? margin : y;
        int width = (int)this._vWidth;
        int height = (int)this._vHeight;
        int screenWidth = screenSize.width();
        int screenHeight = screenSize.height();
        float max_x = screenWidth - width - margin;
        int max_y = (screenHeight - height - margin);

        newX = ( newX > max_x) ? max_x : newX;
        newY = ( newY > max_y - JalverexUtils.getTopBarsHeight()) ? max_y - JalverexUtils.getTopBarsHeight() : newY;

        result.set(newX, newY);

        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        this.fixPosition(this.currentPosition.x, this.currentPosition.y);
    }

    void setCurrentPosition(float x, float y) {
        // Both branches set the same x value; y is applied as the clamped float.
        this.currentPosition = this.fixPosition(x, y);

        if (JalverexUtils.isRTL()) {
            layoutView.setX((int)this.currentPosition.x);
        } else {
            layoutView.setX((int)this.currentPosition.x);
        }
        layoutView.setY(this.currentPosition.y);
    }

    private void initWidget() {
        if( null == this.inflater) {
            this.inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        ViewGroup root = (ViewGroup)findViewById(R.id.floating_container);
        // attachToRoot is false, so the inflated view stays detached until _show adds it to the
        // activity window.
        this.layoutView = inflater.inflate(R.layout.jalverex_floating_view, root, false);

        this.videoContainer = (RelativeLayout) layoutView.findViewById(R.id.floating_video_view_container);

        if(null == this.videoView && null != this.videoContainer) {
            this.videoView = (JalverexVideoView) this.videoContainer.findViewById(R.id.floating_video_view);
        }
        this.phoneTextView = (TextView) layoutView.findViewById(R.id.floating_phone_textview);

        this.closeButton = (Button) this.layoutView.findViewById(R.id.floating_close_btn);

        if (this.closeButton != null) {
            this.closeButton.setText(JalverexIconFont.JalverexFontValues.IconClose);
            JalverexIconFont.setupButton(this.closeButton, 30);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                this.closeButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            } else {
                this.closeButton.setGravity(Gravity.CENTER);
            }

            this.closeButton.setTextColor(JalverexUtils.parseColorString("#deded9"));
            // Ends the current contact, if there is one, before removing the window.
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (JalverexCore.getContact() != null) {
                        JalverexCore.getContact().terminate();
                    }
                    hide();
                }
            });
        }


        this.videoContainer.setOnTouchListener(new View.OnTouchListener() {
            PointF _start = new PointF();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (view == closeButton) {
                    return view.performClick();
                }

                // isClick returns false on ACTION_DOWN, so the down event still reaches handleDrag
                // and records the drag offset.
                if (isClick(view, event)) {
                    return view.performClick();
                }
                return handleDrag(view, event, _start);
            }
        });
    }

    private long _startClickTime = 0;
    /**
     * Presses shorter than this many milliseconds, measured from down to up, count as taps.
     */
    private final int _maxClickTime = 200;

    boolean isClick(View view, MotionEvent event) {
        final int eventaction = event.getAction();

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN: {
                this._startClickTime = System.currentTimeMillis();

                return false;
            }
            case MotionEvent.ACTION_UP: {
                long clickDuration = System.currentTimeMillis() - this._startClickTime;

                return clickDuration < _maxClickTime;
            }
        }

        return false;
    }

    boolean handleDrag(View view, MotionEvent event, PointF _start) {
        // setX/getX need Honeycomb; on older versions touches are consumed but the window does not
        // move.
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            final int eventaction = event.getAction();

            switch (eventaction) {

                //when the user first touches the screen we get x and y coordinate
                case MotionEvent.ACTION_DOWN: {
                    moveStartX = event.getRawX() - layoutView.getX();
                    moveStartY = event.getRawY() - layoutView.getY();

                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    // Subtracting the stored offset gives the new top-left corner, which
                    // setCurrentPosition then clamps to the screen.
                    setCurrentPosition((int) (event.getRawX() - moveStartX), (int) (event.getRawY() - moveStartY));
                    break;

                default:
                    break;
            }
        }

        // Returning true consumes ACTION_DOWN, which Android requires before it delivers the later
        // MOVE and UP events to this listener.
        return true;
    }

    public boolean isShowing() {
        // True only while the inflated window is attached to a parent.
        return this.layoutView != null && this.layoutView.getParent() != null;
    }
}
