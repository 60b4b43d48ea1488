/*
 * RecyclerView that shows optional left and right arrow views while there is more content in
 * either direction. Every scroll event and every attach to the window run showIndicatorsIfNeeded.
 * That method hides both arrows, then compares the horizontal scroll offset, the view width and
 * the scroll range plus the layout manager's 160 px of padding to decide which arrow to show
 * again. Arrows come from setArrowIndicators, which styles them as icon-font TextViews and starts
 * them hidden.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.adapters.BotContentMessageAdapter;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateGeneric;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateQuickReplies;

public class JalverexRecyclerView extends RecyclerView {

    /**
     * Null until setArrowIndicators is called; every use checks for null, so the view works
     * without arrows.
     */
    public View leftArrowIndicator;
    public View rightArrowIndicator;

    public JalverexRecyclerView(Context context)
    {
        super(context);
        setupScrollListener();
    }

    public JalverexRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupScrollListener();
    }

    public JalverexRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupScrollListener();
    }

    /**
     * Each call adds another decoration rather than replacing the earlier one, and every item gets
     * the same offsets.
     */
    public void setItemMargins(final int left, final int top, final int right, final int bottom) {
        this.addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set( left, top, right, bottom );
            }
        });
    }

    /**
     * Called from every constructor so the indicators follow scrolling however the view is
     * created.
     */
    private void setupScrollListener() {
        this.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled( RecyclerView recyclerView, int dx, int dy ) {
                super.onScrolled(recyclerView, dx, dy);
                JalverexRecyclerView.this.didScroll(recyclerView, dx, dy);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        /* Let super prepare Recycler */
        super.onAttachedToWindow();

        // Evaluates the indicators on attach, because no scroll event has arrived yet to do it.
        this.showIndicatorsIfNeeded();
    }

    /**
     * Both views must be TextViews because they are cast to TextView; they start GONE and only
     * become visible at the next indicator check.
     */
    public void setArrowIndicators(View leftArrowIndicator, View rightArrowIndicator) {

        this.leftArrowIndicator = leftArrowIndicator;
        this.rightArrowIndicator = rightArrowIndicator;

        // One drawable instance is set as the background of both arrows.
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor( Color.argb(216, 85, 85, 85) );
        bg.setCornerRadius(10);

        if( this.leftArrowIndicator != null ) {
            this.leftArrowIndicator.setVisibility(GONE);
            JalverexIconFont.setupTextView((TextView) this.leftArrowIndicator);
            ((TextView) this.leftArrowIndicator).setText(JalverexIconFont.JalverexFontValues.LeftArrow);
            this.leftArrowIndicator.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            ((TextView) this.leftArrowIndicator).setGravity(Gravity.CENTER);
            ((TextView) this.leftArrowIndicator).setTextColor(Color.WHITE);
            this.leftArrowIndicator.setBackground(bg);
        }

        if( this.rightArrowIndicator != null ) {
            this.rightArrowIndicator.setVisibility(GONE);
            JalverexIconFont.setupTextView((TextView) this.rightArrowIndicator);
            ((TextView) this.rightArrowIndicator).setText(JalverexIconFont.JalverexFontValues.RightArrow);
            this.rightArrowIndicator.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            ((TextView) this.rightArrowIndicator).setGravity(Gravity.CENTER);
            ((TextView) this.rightArrowIndicator).setTextColor(Color.WHITE);
            this.rightArrowIndicator.setBackground(bg);
        }

    }

    private void didScroll(RecyclerView recyclerView, int dx, int dy) {
        this.showIndicatorsIfNeeded();
    }

    private void showIndicatorsIfNeeded() {

        boolean hasToScrollLeft = false;
        boolean hasToScrollRight = false;

        if( this.leftArrowIndicator != null ) {
            this.leftArrowIndicator.setVisibility(GONE);
        }

        if( this.rightArrowIndicator != null ) {
            this.rightArrowIndicator.setVisibility(GONE);
        }

        // Both arrows stay hidden when there is no adapter or at most one item.
        if( this.getAdapter() == null ) {
            return;
        }

        int nItems = this.getAdapter().getItemCount();

        if(nItems <= 1) {
            return;
        }

        // Offset and range come from the layout manager's scroll computation, while the extent is
        // the view width in pixels.
        float scrollOffset          = this.computeHorizontalScrollOffset();
        float scrollRange           = this.computeHorizontalScrollRange();
        float scrollExtent          = this.getWidth();

        // 80 left + 80 right from JalverexRecyclerLinearHorizontalLayoutManager.
        scrollRange += 160; /* LayoutManager's horizontal padding */

        float lowBoundary = 0;

        // Past the item-count check the adapter must be a BotContentMessageAdapter because of this
        // cast; its message content type sets the start threshold.
        JalverexBotContentMessage currentMessage = ((BotContentMessageAdapter)getAdapter()).contentMessage;
        if( currentMessage != null ) {
            if( currentMessage.getContent() != null ) {
                if( JalverexBotMessageTemplateGeneric.class == currentMessage.getContent().getClass() ) {
                    lowBoundary = 300;
                }

                if( JalverexBotMessageTemplateQuickReplies.class == currentMessage.getContent().getClass() ) {
                    lowBoundary = 150;
                }
            }
        }

        // After scaling, 300 becomes 255 for generic templates and 150 becomes 127.5 for quick
        // replies. Other content keeps 0, so the left arrow then shows unless the content fits.
        lowBoundary *= .85;

        /* if it's at start */
        if( scrollOffset < lowBoundary ) {
            hasToScrollLeft = true;
        }

        /* if offset plus size is greater than maximum range, it has reached the end */
        if( (scrollOffset + scrollExtent) >= (scrollRange) ) {
            hasToScrollRight = true;
        }

        /* Content fits in the view: no scrolling needed, hide both indicators. */
        if( scrollRange <= scrollExtent ) {
            hasToScrollLeft = true;
            hasToScrollRight = true;
        }

        // A true flag hides its arrow. Example: width 1000 and range 2000 plus 160 gives 2160; at
        // offset 1200, 1200 + 1000 reaches 2160, so the right arrow hides, and 1200 is not below
        // 255, so the left arrow shows.
        if(this.leftArrowIndicator != null) {
            this.leftArrowIndicator.setVisibility(hasToScrollLeft ? GONE : VISIBLE);
        }

        if(this.rightArrowIndicator != null) {
            this.rightArrowIndicator.setVisibility(hasToScrollRight ? GONE : VISIBLE);
        }

    }

}
