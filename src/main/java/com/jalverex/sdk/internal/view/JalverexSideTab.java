/*
 * Builds a clickable tab and attaches it to the current activity's content frame. Every public
 * method posts its work to the main thread through JalverexUtils.dispatch_on_main_thread, and the
 * private underscore methods do the view work there. _show first detaches any earlier placement,
 * checks and clamps side and position, rebuilds all child views, and then adds the tab with
 * gravity and margins before sliding it in. The flags for label animation, loading and badge count
 * outlive a rebuild, because buildViews ends by reapplying them, except that each show reloads the
 * badge count from configuration.
 */
package com.jalverex.sdk.internal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.JalverexTheme;

/**
 * The side tab: a labelled tab added to the content frame (android.R.id.content) of the current
 * activity, on one screen side (JalverexValues' up, down, left or right side, as JalverexUtils.animate
 * reads it) at one position along it (1 start, 2 middle, 3 end). Text and colors come from the merged
 * theme and the "sidetab_text" translation. It carries an unread badge and a loading indicator.
 */
public class JalverexSideTab extends LinearLayout {

    /**
     * Positions run 1 to 3. _show checks against this range, and gravity and the margins use the
     * same values.
     */
    private static final int POSITION_START = 1;
    private static final int POSITION_MIDDLE = 2;
    private static final int POSITION_END = 3;

    private int side = JalverexValues.JalverexPositionSideLeft;
    private int position = POSITION_MIDDLE;
    /**
     * Set by _show after the tab is added. isShowing also requires a parent, so a tab that was
     * removed some other way does not count as showing.
     */
    private boolean showing = false;
    private boolean textAnimated = false;
    private boolean loading = false;
    /**
     * showBadge sets this, but every _show replaces it with the stored "vvc_unread_msg_count"
     * value.
     */
    private int badgeValue = 0;

    /**
     * These are created by buildViews and stay null until the first show, which is why
     * applyIndicators and applyTextAnimation start with null checks.
     */
    private TextView labelView;
    private TextView badgeView;
    private ProgressBar loadingView;

    public JalverexSideTab(Context context) {
        super(context);
    }

    public boolean isShowing() {
        return showing && getParent() != null;
    }

    /**
     * Adds the tab to the current activity's content frame. Without a current activity nothing is
     * shown. Unknown sides fall back to left and unknown positions to middle.
     */
    public void show(final int aSide, final int aPosition, final View.OnClickListener listener) {
        // The view tree may only be changed on the main thread, so the whole show runs there.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _show(aSide, aPosition, listener);
            }
        });
    }

    private void _show(int aSide, int aPosition, View.OnClickListener listener) {
        // Detaching first lets a repeated show move the tab instead of adding it twice. Adding a
        // view that already has a parent would throw.
        _hide();

        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity == null || activity.getWindow() == null) {
            JalverexLog.VDLog("JalverexSideTab: no current activity, nothing shown");
            return;
        }
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            JalverexLog.VDLog("JalverexSideTab: no content frame, nothing shown");
            return;
        }

        side = (aSide >= JalverexValues.JalverexPositionSideUp && aSide <= JalverexValues.JalverexPositionSideRight) ? aSide : JalverexValues.JalverexPositionSideLeft;
        position = (aPosition >= POSITION_START && aPosition <= POSITION_END) ? aPosition : POSITION_MIDDLE;
        // A badge count set before show is overwritten here.
        badgeValue = JalverexConfigurationManager.manager().getInt("vvc_unread_msg_count", 0);

        buildViews();
        // buildViews already made the tab clickable. A null listener here still leaves it
        // clickable.
        setOnClickListener(listener);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity());
        // Tabs at the start or end of a side keep a small distance from the corner.
        int margin = dp(16);
        // The margin only applies along the side. A middle tab gets none, so it stays centred.
        if (isVertical()) {
            if (position == POSITION_START) params.topMargin = margin;
            if (position == POSITION_END) params.bottomMargin = margin;
        }
        else {
            if (position == POSITION_START) params.leftMargin = margin;
            if (position == POSITION_END) params.rightMargin = margin;
        }
        ((ViewGroup) content).addView(this, params);
        // Puts the tab above every other child of the content frame.
        bringToFront();
        showing = true;
        JalverexLog.VDLog("JalverexSideTab shown on side " + side + " at position " + position);

        startAnimation(slideIn());
    }

    /**
     * Removes the tab from its window.
     */
    public void hide() {
        // The flag is cleared on the calling thread, so isShowing turns false at once, before the
        // removal runs.
        showing = false;
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _hide();
            }
        });
    }

    private void _hide() {
        showing = false;
        // Stops a slide-in that is still running. textAnimated is left set, so the next buildViews
        // restarts the blink.
        clearAnimation();
        if (labelView != null) labelView.clearAnimation();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * While on, the label slowly fades in and out.
     */
    public void animateSideText(final boolean animate) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // Keeping the flag lets buildViews restore the blink after a later show.
                textAnimated = animate;
                applyTextAnimation();
            }
        });
    }

    /**
     * Shows the unread count; 0 or less hides the badge.
     */
    public void showBadge(final int value) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                badgeValue = value;
                applyIndicators();
            }
        });
    }

    public void showLoadingBadge() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // The flag survives hide and show and is reapplied by buildViews.
                loading = true;
                applyIndicators();
            }
        });
    }

    public void hideLoadingBadge() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                applyIndicators();
            }
        });
    }

    public void removeClickListener() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // This only lasts until the next show, where buildViews calls setClickable(true)
                // again.
                setOnClickListener(null);
                setClickable(false);
            }
        });
    }

    /**
     * Tabs on the left or right edge stack their content top to bottom.
     */
    private boolean isVertical() {
        return side == JalverexValues.JalverexPositionSideLeft || side == JalverexValues.JalverexPositionSideRight;
    }

    /**
     * The edge gravity comes from the side and the along-edge gravity from the position. For
     * example, the right side with position 1 gives RIGHT | TOP.
     */
    private int gravity() {
        int along;
        if (isVertical()) {
            along = (position == POSITION_START) ? Gravity.TOP : (position == POSITION_END) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
        }
        else {
            along = (position == POSITION_START) ? Gravity.LEFT : (position == POSITION_END) ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        }
        switch (side) {
            case JalverexValues.JalverexPositionSideUp:
                return Gravity.TOP | along;
            case JalverexValues.JalverexPositionSideDown:
                return Gravity.BOTTOM | along;
            case JalverexValues.JalverexPositionSideRight:
                return Gravity.RIGHT | along;
            default:
                return Gravity.LEFT | along;
        }
    }

    /**
     * The cast truncates. For example, 16dp at density 1.5 gives 24px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void buildViews() {
        // Every show rebuilds all children, so the old ones are dropped first.
        removeAllViews();
        Context context = getContext();
        JalverexTheme theme = JalverexTheme.getMergedTheme();
        int bgColor = JalverexTheme.parseColorString(theme.sideButtonBackgroundColor);
        int textColor = JalverexTheme.parseColorString(theme.sideButtonTextColor);

        setOrientation(isVertical() ? VERTICAL : HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(dp(4), dp(4), dp(4), dp(4));
        setClickable(true);

        // Corners away from the screen edge are rounded.
        float r = dp(8);
        // GradientDrawable reads x/y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners. On the left side only the right-hand corners get radius r.
        float[] radii;
        switch (side) {
            case JalverexValues.JalverexPositionSideUp:
                radii = new float[]{0, 0, 0, 0, r, r, r, r};
                break;
            case JalverexValues.JalverexPositionSideDown:
                radii = new float[]{r, r, r, r, 0, 0, 0, 0};
                break;
            case JalverexValues.JalverexPositionSideRight:
                radii = new float[]{r, r, 0, 0, 0, 0, r, r};
                break;
            default:
                radii = new float[]{0, 0, r, r, r, r, 0, 0};
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        background.setCornerRadii(radii);
        JalverexUtils.setBackgroundToView(this, background);

        String text = JalverexLocalizationManager.manager().getLocalizedString(JalverexValues.JalverexStringUISideTab);
        labelView = new TextView(context);
        labelView.setText(text != null ? text : "");
        labelView.setTextColor(textColor);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setSingleLine(true);
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(dp(12), dp(6), dp(12), dp(6));

        // With rotation, a label measured at 100x30 px sits centred in a 30x100 holder. It turns
        // about its own centre, so after turning it fills the holder. On the left it is turned -90
        // degrees and reads bottom to top, on the right +90.
        if (isVertical()) {
            // The label is measured unrotated and turned a quarter inside a holder of swapped size.
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            labelView.measure(unspecified, unspecified);
            int w = labelView.getMeasuredWidth();
            int h = labelView.getMeasuredHeight();
            labelView.setRotation(side == JalverexValues.JalverexPositionSideLeft ? -90 : 90);
            FrameLayout holder = new FrameLayout(context);
            holder.addView(labelView, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
            addView(holder, new LinearLayout.LayoutParams(h, w));
        }
        else {
            addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The badge and the loading spinner are both 20dp squares with 2dp margins. The spinner
        // gets a copy of these params.
        int indicatorSize = dp(20);
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
        indicatorParams.setMargins(dp(2), dp(2), dp(2), dp(2));

        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setShape(GradientDrawable.OVAL);
        badgeBackground.setColor(JalverexTheme.jalverexRed());
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setSingleLine(true);
        JalverexUtils.setBackgroundToView(badgeView, badgeBackground);
        addView(badgeView, indicatorParams);

        loadingView = new ProgressBar(context);
        loadingView.setIndeterminate(true);
        Drawable spinner = loadingView.getIndeterminateDrawable();
        if (spinner != null) {
            // mutate gives this spinner its own drawable state, so the text-color tint does not
            // spread to other ProgressBars that share the drawable.
            spinner = spinner.mutate();
            spinner.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            loadingView.setIndeterminateDrawable(spinner);
        }
        addView(loadingView, new LinearLayout.LayoutParams(indicatorParams));

        // Reapplies the loading, badge and blink state to the new views.
        applyIndicators();
        applyTextAnimation();
    }

    /**
     * The loading indicator takes the badge's place while it runs.
     */
    private void applyIndicators() {
        if (badgeView == null || loadingView == null) return;
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        if (!loading && badgeValue > 0) {
            // Counts over 99 are capped in the text. For example, 150 shows as "99+".
            badgeView.setText(badgeValue > 99 ? "99+" : String.valueOf(badgeValue));
            badgeView.setVisibility(VISIBLE);
        }
        else {
            badgeView.setVisibility(GONE);
        }
    }

    private void applyTextAnimation() {
        if (labelView == null) return;
        if (textAnimated) {
            // Fades between full and 30% opacity, 800 ms each way, so one full pulse takes 1.6 s
            // and it repeats until cleared.
            AlphaAnimation blink = new AlphaAnimation(1.0f, 0.3f);
            blink.setDuration(800);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            labelView.startAnimation(blink);
        }
        else {
            labelView.clearAnimation();
        }
    }

    /**
     * Slides in from beyond the screen edge of its side.
     */
    private Animation slideIn() {
        // The offsets are fractions of the tab's own size. A start of -1 on the left side places
        // it one width further left, just past the screen edge, and it slides to its place in 500
        // ms.
        float fromX = 0.0f;
        float fromY = 0.0f;
        switch (side) {
            case JalverexValues.JalverexPositionSideUp:
                fromY = -1.0f;
                break;
            case JalverexValues.JalverexPositionSideDown:
                fromY = 1.0f;
                break;
            case JalverexValues.JalverexPositionSideRight:
                fromX = 1.0f;
                break;
            default:
                fromX = -1.0f;
        }
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(500);
        return anim;
    }
}
