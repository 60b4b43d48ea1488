/*
 * Draws a filled speech-balloon shape: a rectangle with individually rounded corners and an
 * optional triangular arrow on its left or right edge. Sizes given in dp are converted to pixels
 * when they are set. onBoundsChange records the box size, and draw rebuilds both the rectangle
 * path and the arrow path from that size on every call. The arrow's depth is taken off the
 * rectangle on the arrow side and added to the reported padding, so content stays inside the box.
 */
package com.jalverex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;

public class JalverexBaloonDrawable extends Drawable {

	public static final int POSITION_NONE = -1;
	public static final int POSITION_LEFT = 0;
	public static final int POSITION_CENTER = 1;
	public static final int POSITION_RIGHT = 2;

	
	/**
	 * Corner radius in pixels. It stays 0, giving square corners, until setCornerRadius is called.
	 */
	private float mCornerRad;

	private int mBoxWidth;
	private int mBoxHeight;
	private RectF mBoxRect;
	private Rect mBoxPadding = new Rect();
	private Paint mPaint;
	private Path mArrow;
	private int mColor;

	/**
	 * The arrow width is the length of the triangle's base along the box edge, and the arrow
	 * height is how far the triangle sticks out sideways.
	 */
	private int mArrowPosition;
	private int mArrowWidth;
	private int mArrowHeight;

	private boolean topLeftRoundCorner = true;
	private boolean topRightRoundCorner = true;
	private boolean bottomLeftRoundCorner = true;
	private boolean bottomRightRoundCorner = true;

	public JalverexBaloonDrawable(int arrowPosition, int arrowWidthDp, int arrowHeightDp) {

		mArrowPosition = arrowPosition;
		mArrowWidth = (int) JalverexUtils.getPixelFromDPI(arrowWidthDp);
		mArrowHeight = (int) JalverexUtils.getPixelFromDPI(arrowHeightDp);

		initBubble();
	}

	/**
	 * Replaces all four padding values with the converted dp values, which drops the arrow
	 * allowance that initBubble added.
	 */
	public void setPadding(int left, int top, int right, int bottom) {

		mBoxPadding.left = (int) JalverexUtils.getPixelFromDPI(left);
		mBoxPadding.top = (int) JalverexUtils.getPixelFromDPI(top);
		mBoxPadding.right = (int) JalverexUtils.getPixelFromDPI(right);
		mBoxPadding.bottom = (int) JalverexUtils.getPixelFromDPI(bottom);
	}

	public void setRoundedCorners(boolean topLeftRoundCorner,
			boolean topRightRoundCorner, boolean bottomLeftRoundCorner,
			boolean bottomRightRoundCorner) {
		this.topLeftRoundCorner = topLeftRoundCorner;
		this.topRightRoundCorner = topRightRoundCorner;
		this.bottomLeftRoundCorner = bottomLeftRoundCorner;
		this.bottomRightRoundCorner = bottomRightRoundCorner;
	}

	public void setCornerRadius(float radius) {
		mCornerRad = JalverexUtils.getPixelFromDPI(radius);
	}

	// ///////////////// PRIVATE

	/** method called by the constructor */
	private void initBubble() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		mColor = Color.RED;
		mPaint.setColor(mColor);
		mCornerRad = 0;
		mBoxPadding.left = (int) JalverexUtils.getPixelFromDPI(15);
		mBoxPadding.top = (int) JalverexUtils.getPixelFromDPI(15);
		mBoxPadding.right = (int) JalverexUtils.getPixelFromDPI(15);
		mBoxPadding.bottom = (int) JalverexUtils.getPixelFromDPI(15);

		// Pads the arrow side by the arrow's depth, so content laid out with getPadding does not
		// sit over the triangle.
		if (mArrowPosition == POSITION_LEFT)
			mBoxPadding.left += mArrowHeight;
		else if (mArrowPosition == POSITION_RIGHT)
			mBoxPadding.right += mArrowHeight;
	}

	private void drawArrow() {

		mArrow = new Path();
		mArrow.setFillType(Path.FillType.EVEN_ODD);

		float x2;
		float y2 = (float) ((float) mBoxHeight * 0.5f);
		float d20y;
		float d21x;
		float d21y;
		float d23x;
		float d23y;

		// Left arrow: starts on the box edge at x = arrowHeight and vertical centre, goes down
		// half the width, out to the tip at x = 0 and mid-height, then back to the edge half the
		// width above centre. close() joins this back to the start.
		if (mArrowPosition == POSITION_LEFT) {
			x2 = mArrowHeight;
			d20y = mArrowWidth * 0.5f;
			d21x = -mArrowHeight;
			d21y = -mArrowWidth * 0.5f;
			d23x = mArrowHeight;
			d23y = -mArrowWidth * 0.5f;
		} else {
			// The else branch mirrors the left arrow onto the right edge. It starts at x = width -
			// arrowHeight, goes up half the arrow width, out to the tip at x = width, and back
			// below centre.
			x2 = mBoxWidth - mArrowHeight;
			d20y = -mArrowWidth * 0.5f;
			d21x = mArrowHeight;
			d21y = mArrowWidth * 0.5f;
			d23x = -mArrowHeight;
			d23y = mArrowWidth * 0.5f;
		}

		mArrow.moveTo(x2, y2);
		mArrow.rLineTo(0, d20y);
		mArrow.rLineTo(d21x, d21y);
		mArrow.rLineTo(d23x, d23y);
		mArrow.close();
	}

	@Override
	public void draw(Canvas canvas) {

		// The box is narrowed on the arrow side so the triangle fills the gap. For example, a
		// width of 200 with an arrow height of 12 on the right gives a box from 0 to 188.
		float left = 0;
		float right = mBoxWidth;
		if (mArrowPosition == POSITION_LEFT)
			left = mArrowHeight;
		if (mArrowPosition == POSITION_RIGHT)
			right = mBoxWidth - mArrowHeight;

		// prima disegnamo il box
		mBoxRect = new RectF(left, 0, right, mBoxHeight);
		canvas.drawPath(RoundedRect(mBoxRect.left, mBoxRect.top, mBoxRect.right, mBoxRect.bottom, mCornerRad,
				mCornerRad, topLeftRoundCorner, topRightRoundCorner, bottomRightRoundCorner, bottomLeftRoundCorner),
				mPaint);

		if (mArrowPosition == POSITION_NONE)
			return;

		// poi disegnamo la freccina
		drawArrow();

		canvas.drawPath(mArrow, mPaint);
	}
	
	/**
	 * Negative radii become 0, and radii are capped at half the width or height, so opposite
	 * corners never overlap.
	 */
	public static Path RoundedRect(float left, float top, float right, float bottom, float rx, float ry,
			boolean tlr, boolean trr, boolean brr, boolean blr) {

		Path path = new Path();
		if (rx < 0)
			rx = 0;
		if (ry < 0)
			ry = 0;
		float width = right - left;
		float height = bottom - top;
		if (rx > width / 2)
			rx = width / 2;
		if (ry > height / 2)
			ry = height / 2;
		// For example, a 100 by 40 box with both radii at 30 keeps rx at 30 but caps ry at 20.
		// That leaves 40 pixels of straight top and bottom edge and 0 of straight side.
		float widthMinusCorners = (width - (2 * rx));
		float heightMinusCorners = (height - (2 * ry));

		// The path starts on the right edge just below the top-right corner and runs through the
		// top-right, top-left, bottom-left and bottom-right corners. A corner that is not rounded
		// is drawn as two straight segments meeting at the square corner.
		path.moveTo(right, top + ry);
		if (trr)
			path.rQuadTo(0, -ry, -rx, -ry);// top-right corner
		else {
			path.rLineTo(0, -ry);
			path.rLineTo(-rx, 0);
		}
		path.rLineTo(-widthMinusCorners, 0);
		if (tlr)
			path.rQuadTo(-rx, 0, -rx, ry); // top-left corner
		else {
			path.rLineTo(-rx, 0);
			path.rLineTo(0, ry);
		}
		path.rLineTo(0, heightMinusCorners);
		if (blr)
			path.rQuadTo(0, ry, rx, ry);// bottom-left corner
		else {
			path.rLineTo(0, ry);
			path.rLineTo(rx, 0);
		}
		path.rLineTo(widthMinusCorners, 0);
		if (brr)
			path.rQuadTo(rx, 0, rx, -ry); // bottom-right corner
		else {
			path.rLineTo(rx, 0);
			path.rLineTo(0, -ry);
		}
		path.rLineTo(0, -heightMinusCorners);

		path.close();

		return path;
	}

	@Override
	public boolean getPadding(Rect padding) {

		padding.set(mBoxPadding);
		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {

		// draw lays out the box and arrow from these sizes, starting at coordinates 0,0.
		mBoxWidth = bounds.width();
		mBoxHeight = getBounds().height();
		super.onBoundsChange(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		// not implemented
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// not implemented
	}

	@Override
	public int getOpacity() {

		// Reports the drawable as translucent, because the rounded corners and the gap beside the
		// arrow leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * The one paint fills both the box and the arrow, so a single color applies to the whole
	 * balloon.
	 */
	public void setColor(int color) {
		mColor = color;
		mPaint.setColor(mColor);
	}
}
