/*
 * A Space view used between card buttons, with a minimum height of 2 dp converted to pixels.
 */
package com.jalverex.sdk.model.cellholders.recyclerview.bot;

import android.content.Context;

import androidx.legacy.widget.Space;

import com.jalverex.sdk.JalverexUtils;

class JalverexSpaceView extends Space {

  public JalverexSpaceView(Context context) {
    super(context);
    setMinimumHeight((int)JalverexUtils.getPixelFromDPI(2.0F));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
