/*
 * Lays out a RecyclerView's items in a line with the same fixed inset on both sides. When attached
 * to a window, it measures the RecyclerView, records its width and then asks for a new layout.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.model.bot.templates.JalverexBotTemplate;

public class JalverexRecyclerLinearHorizontalLayoutManager extends LinearLayoutManager {

    private int parentWidth = 0;
    private final JalverexBotTemplate currentTemplate;

    public JalverexRecyclerLinearHorizontalLayoutManager(Context context, int orientation, int direction, JalverexBotTemplate currentTemplate){
        super(context, orientation, false);
        this.currentTemplate = currentTemplate;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.parentWidth = view.getMeasuredWidth();
        this.requestLayout();
    }

    /**
     * Mirrors the left padding so the inset stays symmetric, and only getPaddingLeft needs editing
     * to change it.
     */
    @Override
    public int getPaddingRight() {
        return this.getPaddingLeft();
    }

    @Override
    public int getPaddingLeft() {
        // 80 px each side, 160 in total; JalverexRecyclerView adds this 160 to its scroll range, so
        // both values must change together.
        return 80;
    }
}
