/*
 * Wraps Volley's NetworkImageView so every bitmap it shows first goes through a
 * RoundedAvatarDrawable. Resource images are decoded into bitmaps so they take the same path as
 * loaded images.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.jalverex.sdk.othersource.RoundedAvatarDrawable;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView with rounded corners
 */
public class RoundedNetworkImageView extends NetworkImageView {


	private RoundedAvatarDrawable avatarDrawable;
	
	@Override
	public void setImageResource(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Hands the bitmap to the avatar drawable and then shows the bitmap that the drawable
		// returns, not the one passed in.
		avatarDrawable.setBitmap(bitmap);
		super.setImageBitmap(avatarDrawable.getBitmap());
	}

	
	public RoundedNetworkImageView(Context context) {
		super(context);
		initPath();
	}

	public RoundedNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPath();
	}

	public RoundedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPath();
	}

	/**
	 * Each constructor calls this so the avatar drawable exists before any image is set.
	 */
	private void initPath() {
		avatarDrawable = new RoundedAvatarDrawable();
	}


}
