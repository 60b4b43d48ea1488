/*
 * Turns a bot button descriptor into a styled, clickable Button. setButtonDescriptor takes the
 * title and click action from the descriptor, then setupUI builds a square-cornered balloon
 * background in the theme's outgoing-bubble colors and applies margins. setRoundedCorners can run
 * afterward to round chosen corners with the theme radius, and setMargin turns dp margins into
 * RelativeLayout parameters.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

public class JalverexBotButton extends Button {

    private JalverexBotButtonKind buttonDescriptor;

    public JalverexBotButton(Context context) {
        super(context);
    }

    public JalverexBotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexBotButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses a 4 dp margin on every side.
     */
    public void setButtonDescriptor(JalverexBotButtonKind buttonDescriptor, boolean autoWidth ) {
        this.setButtonDescriptor(buttonDescriptor, autoWidth, 4, 4, 4, 4);
    }

    public void setButtonDescriptor(final JalverexBotButtonKind buttonDescriptor, boolean autoWidth, int leftMargin, int topMargin, int rightMargin, int bottomMargin ) {
        this.buttonDescriptor = buttonDescriptor;

        // A null descriptor is still stored, but text, click handling and styling are left as they
        // were.
        if ( null == buttonDescriptor ) return;

        this.setText(buttonDescriptor.title);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the descriptor passed to this call, so a later call
                // installs a new listener instead of redirecting this one.
                buttonDescriptor.action.sendIntentForActionSelected(getContext());
            }
        });
        this.setupUI(autoWidth, leftMargin, topMargin, rightMargin, bottomMargin );
    }

    private void setupUI(boolean autoWidth, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        JalverexBaloonDrawable background = new JalverexBaloonDrawable(-1, 0, 0);

        // Corners start square; setRoundedCorners later applies the theme radius to the chosen
        // corners.
        background.setCornerRadius(0);
        background.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));
        // Full-width buttons get 10 on top and bottom and none at the sides; wrap-content buttons
        // get 5 on the left and 20 on the other sides.
        if (!autoWidth) background.setPadding(5, 20, 20, 20);
        else background.setPadding(0, 10, 0, 10);


        this.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
        this.setTextSize(18);
        this.setTypeface(Typeface.SANS_SERIF);
        this.setBackground(background);
        // autoWidth is passed as the width flag, so autoWidth true means MATCH_PARENT width, while
        // height always wraps content.
        this.setMargin(leftMargin, topMargin, rightMargin, bottomMargin, autoWidth, false);
    }

    public void setRoundedCorners(boolean top, boolean bottom, boolean isLeft, boolean isRight) {
        // Requires an earlier setButtonDescriptor with a non-null descriptor. Until then the
        // background is not a JalverexBaloonDrawable and this cast throws.
        JalverexBaloonDrawable background = (JalverexBaloonDrawable) this.getBackground();

        background.setRoundedCorners(top, bottom, isLeft, isRight);
        background.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);

        this.requestLayout();
    }

    public void setMargin( int leftMargin, int topMargin, int rightMargin, int bottomMargin, boolean width, boolean height ) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT, height ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Each dp value is converted to pixels and cast to int, which truncates, e.g. 10.5 px
        // becomes 10.
        leftMargin = (int) JalverexUtils.getPixelFromDPI(leftMargin);
        rightMargin = (int) JalverexUtils.getPixelFromDPI(rightMargin);
        topMargin = (int) JalverexUtils.getPixelFromDPI(topMargin);
        bottomMargin = (int) JalverexUtils.getPixelFromDPI(bottomMargin);
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        // Fresh parameters replace any existing ones, so RelativeLayout rules set earlier on this
        // button are dropped.
        this.setLayoutParams(layoutParams);
    }
}
