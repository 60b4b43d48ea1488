package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;

/**
 * Icon font helpers. The font is the asset fonts/jalverex_icons.ttf (a copy of DejaVu Sans), and
 * the icons are symbol characters that font holds.
 */
public class JalverexIconFont {

    public static final String FONT_ASSET = "fonts/jalverex_icons.ttf";

    private static Typeface typeface;

    /**
     * The glyphs used as icons. Each one is a character of the font asset.
     */
    public static class JalverexFontValues {
        public static final String IconAgent = "\u263A";          // white smiling face
        public static final String IconAlert = "\u26A0";          // warning sign
        public static final String IconAttachment = "\u271A";     // heavy greek cross
        public static final String IconCamera = "\u25C9";         // fisheye
        public static final String IconCameraReverse = "\u21C4";  // right arrow over left arrow
        public static final String IconChatBaloon = "\u2709";     // envelope
        public static final String IconClose = "\u2715";          // multiplication x
        public static final String IconMike = "\u260E";           // black telephone
        public static final String IconPaperPlane = "\u27A4";     // black rightwards arrowhead
        public static final String IconTyping = "\u2022 \u2022 \u2022"; // three bullets
        public static final String LeftArrow = "\u25C0";          // black left-pointing triangle
        public static final String RightArrow = "\u25B6";         // black right-pointing triangle
    }

    /**
     * Loaded once from the assets of the given context. Falls back to the default typeface when the
     * asset cannot be read.
     */
    private static synchronized Typeface getTypeface(Context context) {
        if (typeface == null && context != null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
            } catch (Exception e) {
                JalverexLog.VELog("Icon font " + FONT_ASSET + " could not be loaded: " + e);
            }
        }
        return (typeface != null) ? typeface : Typeface.DEFAULT;
    }

    public static void setupButton(Button button, int size) {
        setupTextView(button, size);
    }

    /**
     * Sets the glyph, its color and size. With round set, the background is a circle of bgColor;
     * otherwise it is a plain rectangle of bgColor. A null button is ignored.
     */
    public static void setupButton(Button button, int size, int textColor, String glyph, boolean round, int bgColor) {
        setupTextView(button, size, textColor, glyph, round, bgColor);
    }

    public static void setupTextView(TextView textView) {
        if (textView == null) return;
        textView.setTypeface(getTypeface(textView.getContext()));
    }

    /**
     * The size is in scaled pixels, as TextView.setTextSize takes it.
     */
    public static void setupTextView(TextView textView, int size) {
        if (textView == null) return;
        setupTextView(textView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public static void setupTextView(TextView textView, int size, int textColor, String glyph, boolean round, int bgColor) {
        if (textView == null) return;
        setupTextView(textView, size);
        textView.setText(glyph);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 0, 0, 0);

        GradientDrawable background = new GradientDrawable();
        background.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        background.setColor(bgColor);
        JalverexUtils.setBackgroundToView(textView, background);
    }
}
