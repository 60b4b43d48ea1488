/*
 * A ListView that keeps its last row in view: every size change jumps to the final item without
 * animation, and scrollToBottom does the same on demand, with an optional smooth scroll.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class JalverexListView extends ListView {

	public JalverexListView(Context context) {
		super(context);
	}
	
	public JalverexListView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public JalverexListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scrollToBottom(false);
	}

	public void scrollToBottom(boolean animated) {
		if (animated) {
			// With no rows, getCount() - 1 gives position -1.
			this.smoothScrollToPosition(this.getCount()-1);
		} else {
			this.setSelection(this.getCount()-1);
		}
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

}
