/*
 * Draws a bitmap inside an oval that fills the drawable's bounds, by painting that oval with a
 * paint whose shader is the bitmap clamped at its edges. onBoundsChange keeps the oval's rectangle
 * in step with the bounds. The intrinsic size is the bitmap's pixel size, and it stays zero until
 * a bitmap is set. getBitmap renders a new square bitmap holding a circle cut from the centre of
 * the image.
 */
package com.jalverex.sdk.othersource;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedAvatarDrawable extends Drawable {

	private final Paint mPaint;
	private final RectF mRectF;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private Bitmap mBitmap;

	/**
	 * With no bitmap the paint has no shader, so draw paints a plain oval in the paint's default
	 * color until setBitmap is called.
	 */
	public RoundedAvatarDrawable() {
		mRectF = new RectF();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
	}

	public RoundedAvatarDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mRectF = new RectF();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// The bitmap is dereferenced for its size, so it must not be null.
		final BitmapShader shader = new BitmapShader(mBitmap,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(shader);
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mRectF, mPaint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRectF.set(bounds);
	}

	public void setBitmap(Bitmap bitmap) {
		// A null bitmap is ignored, and the previous shader and size are kept.
		if(bitmap == null) {
			return;
		}
		mBitmap = bitmap;
		final BitmapShader shader = new BitmapShader(mBitmap,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(shader);
		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		// An unchanged alpha is skipped, so no needless redraw is requested.
		if (mPaint.getAlpha() != alpha) {
			mPaint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmapHeight;
	}

	public void setAntiAlias(boolean aa) {
		mPaint.setAntiAlias(aa);
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		mPaint.setFilterBitmap(filter);
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither) {
		mPaint.setDither(dither);
		invalidateSelf();
	}

	public Bitmap getBitmap() {
		final int intrinsicWidth = getIntrinsicWidth();
		final int intrinsicHeight = getIntrinsicHeight();

		// A zero width or height, as before any bitmap is set, yields null.
		if (intrinsicWidth == 0 || intrinsicHeight == 0) {
			return null;
		}

		final Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
		int x=0;
		int y=0;
		final int length;
		//cut image and center
		if(intrinsicWidth>=intrinsicHeight) {
			length = intrinsicHeight;
			x = intrinsicWidth/2-length/2;
		} else {
			length = intrinsicWidth;
			y = intrinsicHeight/2-length/2;
		}
		Bitmap b = Bitmap.createBitmap(bitmap, x, y, length, length);
		
		final Canvas canvas = new Canvas(b);
		// Square bounds over the crop make the oval a circle cut from the centre of the image; the
		// drawable's own bounds, which later draw calls use, are put back afterwards.
		final Rect bounds = copyBounds();
		// Translating by -x,-y maps the crop's top-left corner (x,y) onto the canvas origin. The
		// oval drawn over x..x+length then lands inside the cropped bitmap, and the shader samples
		// the matching source pixels.
		canvas.translate(-x, -y);
		setBounds(x, y, x + length, y + length);
		canvas.drawOval(mRectF, mPaint);
		setBounds(bounds);

		return b;
	}
}
